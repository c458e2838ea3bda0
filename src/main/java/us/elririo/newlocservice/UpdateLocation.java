package us.elririo.newlocservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import us.elririo.AlertUs;
import us.elririo.model.event.LocationEventModel;
import us.elririo.system.API;
import us.elririo.system.Utils;

/**
 * Asks the GPS and network providers for one location, keeps it as the last location and sends
 * it as a location event. Without a fix in time, a newer last known location is used instead.
 */
public class UpdateLocation extends Service {

    private static final String TAG = "AlertUsUpdateLocation";
    private static final long TIMEOUT = Utils.MINUTE;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static Location sLastLocation;

    private LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRequesting;

    public static Location getLastLocation() {
        return sLastLocation;
    }

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            finish(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "No location fix in time");
            finish(getLastKnown());
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mRequesting) {
            return START_NOT_STICKY;
        }
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            try {
                if (mLocationManager.isProviderEnabled(provider)) {
                    mLocationManager.requestSingleUpdate(provider, mListener, Looper.getMainLooper());
                    mRequesting = true;
                }
            } catch (SecurityException e) {
                Log.w(TAG, e);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, e);
            }
        }
        if (mRequesting) {
            mHandler.postDelayed(mTimeout, TIMEOUT);
        } else {
            finish(getLastKnown());
        }
        return START_NOT_STICKY;
    }

    /** The newest last known location of the providers, if newer than the one kept. */
    private Location getLastKnown() {
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location loc = mLocationManager.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                    best = loc;
                }
            } catch (SecurityException e) {
                Log.w(TAG, e);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, e);
            }
        }
        return best != null && (sLastLocation == null || best.getTime() > sLastLocation.getTime()) ? best : null;
    }

    private void finish(Location location) {
        mHandler.removeCallbacks(mTimeout);
        mLocationManager.removeUpdates(mListener);
        mRequesting = false;
        if (location != null) {
            sLastLocation = location;
            AlertUs app = (AlertUs) getApplication();
            LocationEventModel event = new LocationEventModel(app, location.getTime());
            event.setLocation(location);
            API.enqueueEvent(app, event, 0);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (mLocationManager != null) {
            mHandler.removeCallbacks(mTimeout);
            mLocationManager.removeUpdates(mListener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
