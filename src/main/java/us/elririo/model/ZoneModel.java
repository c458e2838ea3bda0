/*
 * Holds a zone's name, id, address, radius and center point, and fills them from server JSON.
 * fromJSON uses each current value as the fallback for a missing key, so the same object can take
 * partial updates; the JSON constructor runs it on a fresh zone.
 */
package us.elririo.model;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Zone" related data interface for client purposes.
 */
public class ZoneModel extends BaseModel {

    private static final String TAG = "AlertUsZoneModel";

    // Zone's name
    private String mName;
    // Zone's center
    private Location mCenter;
    // Zone's radius
    private double mRadius;
    // Zone's address
    private String mAddress;
    private String mID;

    /**
     * The center Location is created once, then changed in place by fromJSON and the coordinate
     * setters.
     */
    public ZoneModel() {
        // Initialize Zone's coordinates
        mCenter = new Location("P.R.D");
    }
    
    public ZoneModel(JSONObject jsZone) throws JSONException {
    	this();
    	fromJSON(jsZone);
    }
    
    @Override
    public String getId() {
        return mID;
    }

    // Parse JSONObject and set zone's values
    @Override
    public ZoneModel fromJSON(JSONObject json) throws JSONException {
        setName(json.optString("name", mName));
        mID = json.optString(OID, mID);
        setRadius(json.optDouble("radius", mRadius));
        // Latitude and longitude are read separately, so a missing key keeps that coordinate's
        // current value.
        mCenter.setLatitude(json.optDouble("latitude", mCenter.getLatitude()));
        mCenter.setLongitude(json.optDouble("longitude", mCenter.getLongitude()));
        setAddress(json.optString("address", mAddress));
        return this;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        this.mRadius = radius;
    }

    public double getLatitude() {
        return mCenter.getLatitude();
    }

    public void setLatitude(double lat) {
        this.mCenter.setLatitude(lat);
    }

    public double getLongitude() {
        return mCenter.getLongitude();
    }

    public void setLongitude(double lng) {
        this.mCenter.setLongitude(lng);
    }

    public Location getCenter() {
        // Returns the live Location, so changing it moves this zone's center.
        return mCenter;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

}
