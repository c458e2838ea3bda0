package us.elririo.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.wildfuse.wilda.controller.AbsAsyncController;
import com.wildfuse.wilda.location.IAddressReceiver;
import com.wildfuse.wilda.network.RequestException;

import java.io.IOException;
import java.util.List;

/**
 * Looks up the address of a location in the background and hands it, with the same Location
 * instance, to the receiver.
 */
public class AddressController extends AbsAsyncController<Context, Location, Address> {

    private static final String TAG = "AlertUsAddressController";

    private final IAddressReceiver mReceiver;
    private Location mLocation;

    public AddressController(Context ctx, IAddressReceiver receiver) {
        super(ctx);
        mReceiver = receiver;
    }

    @Override
    public Address doInBackground(Location... args) throws RequestException {
        mLocation = args.length > 0 ? args[0] : null;
        if (mLocation == null || mContext == null) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(mContext).getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            Log.w(TAG, e);
            return null;
        }
    }

    @Override
    public void onBackgroundJobComplete(Address address) {
        if (address != null) {
            mReceiver.onAddressed(mLocation, address);
        } else {
            mReceiver.onAddressUnavailable(mLocation);
        }
    }

    @Override
    public void onFailure(RequestException e) {
        Log.w(TAG, e);
        mReceiver.onAddressUnavailable(mLocation);
    }
}
