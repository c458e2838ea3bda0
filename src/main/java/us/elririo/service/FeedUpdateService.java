package us.elririo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.wildfuse.wilda.network.RequestException;

import us.elririo.AlertUs;
import us.elririo.system.API;
import us.elririo.system.Broadcaster;

/**
 * While bound, refreshes the family feed at once and then every 30 seconds, and tells the
 * screens with a feed update broadcast.
 */
public class FeedUpdateService extends Service {

    private static final String TAG = "AlertUsFeedUpdateService";
    private static final long PERIOD = 30 * 1000;

    private final IBinder mBinder = new FeedUpdateBinder();
    private HandlerThread mThread;
    private Handler mHandler;

    public class FeedUpdateBinder extends Binder {
        public FeedUpdateService getService() {
            return FeedUpdateService.this;
        }
    }

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            try {
                API.updateFeed();
                AlertUs.getInstance().broadcast(Broadcaster.FEED_UPDATE);
            } catch (RequestException e) {
                Log.w(TAG, e);
            }
            mHandler.postDelayed(this, PERIOD);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (mThread == null) {
            mThread = new HandlerThread(TAG);
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
            mHandler.post(mUpdate);
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopUpdates();
        return false;
    }

    @Override
    public void onDestroy() {
        stopUpdates();
        super.onDestroy();
    }

    private void stopUpdates() {
        if (mThread != null) {
            mHandler.removeCallbacks(mUpdate);
            mThread.quit();
            mThread = null;
        }
    }
}
