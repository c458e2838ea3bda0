package us.elririo.model.event;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

import us.elririo.AlertUs;
import us.elririo.system.API;

/**
 * The device's location; also sent as an alert start (with the address found for it).
 */
public class LocationEventModel extends BaseEventModel {

    private Location mLocation;
    private String mAddress;

    public LocationEventModel(AlertUs app) {
        super(app, EventType.LOCATION);
    }

    /** @param timeMillis when the location was fixed */
    public LocationEventModel(AlertUs app, long timeMillis) {
        super(app, EventType.LOCATION, timeMillis);
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        if (mLocation != null) {
            json.put(API.P.LATITUDE, mLocation.getLatitude());
            json.put(API.P.LONGITUDE, mLocation.getLongitude());
            json.put(API.P.PRECISION, mLocation.getAccuracy());
        }
        if (mAddress != null) {
            json.put(API.P.ZONE_ADDRESS, mAddress);
        }
        return json;
    }
}
