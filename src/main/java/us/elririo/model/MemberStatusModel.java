/*
 * Parses a member status object from the server into state, battery, session flag, timestamp and
 * an optional location, and maps the state to a label string and icon resource for display.
 * MemberModel.updateStatus creates one through getNewInstance and later refreshes it with
 * fromJSON. setState clears the alert-notified flag whenever the state changes, so callers can
 * mark an alert as notified once per change. A logged-out member overrides the state for both
 * label and icon.
 */
package us.elririo.model;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

import us.elririo.R;
import us.elririo.model.MemberModel.MemberState;
import us.elririo.model.event.BaseEventModel.BatteryStatus;

/**
 * Status related to a member.
 * 
 */
public class MemberStatusModel extends BaseModel {
    
    private static final String TAG = "AlertUsMemberStatus";

    /**
     * Sentinel used when bat_level is missing; getBatteryLevel shows it as ?, while
     * getBatteryLevelInt returns it unchanged.
     */
    public static final int BATTERY_LEVEL_UNKNOWN = -1;
    
    private MemberState mState;
    private String mMemberId;
    private Date mTimestamp;
    private Location mLoc;
    private String mAddress;
    private BatteryStatus mBatteryStatus;
    private int mBatteryLevel;
    private boolean mLoggedIn;
    private boolean mAlertNotified;
    /**
     * Each of the seven states maps to {label string id, icon drawable id}; getStateName reads
     * index 0 and getStateIcon reads index 1.
     */
    private Hashtable<MemberState, Integer[]> mStatusNamesMapping = new Hashtable<MemberState, Integer[]>();

    public MemberStatusModel(){
        mStatusNamesMapping.put(MemberState.ALERT_ACTIVE, new Integer[]{R.string.member_state_alert_active,R.drawable.ic_statusbox_alert});
        mStatusNamesMapping.put(MemberState.MOVING, new Integer[]{R.string.member_state_moving,R.drawable.ic_statusbox_safe});
        mStatusNamesMapping.put(MemberState.NOT_MONITORED, new Integer[]{R.string.member_state_not_monitored,R.drawable.ic_statusbox_location_unknown});
        mStatusNamesMapping.put(MemberState.PHONE_OFF, new Integer[]{R.string.member_state_phone_off,R.drawable.ic_statusbox_phone_off});
        mStatusNamesMapping.put(MemberState.SAFE, new Integer[]{R.string.member_state_safe,R.drawable.ic_statusbox_safe});
        mStatusNamesMapping.put(MemberState.SERVICE_DEACTIVATED, new Integer[]{R.string.member_state_service_deactivated,R.drawable.ic_statusbox_logged_out});
        mStatusNamesMapping.put(MemberState.UNREACHABLE, new Integer[]{R.string.member_state_unreachable,R.drawable.ic_statusbox_unreachable});
    }
    
    public static MemberStatusModel getNewInstance(JSONObject js) throws JSONException {
        MemberStatusModel status = new MemberStatusModel();
        status.fromJSON(js);
        return status;
    }

    @Override
    public MemberStatusModel fromJSON(JSONObject js) throws JSONException{
	setBatteryLevel(js.optInt("bat_level", BATTERY_LEVEL_UNKNOWN));
        try {
            // The number is an ordinal; an out-of-range value, negative ones included, is caught
            // and recorded as UNKNOWN so the parse continues.
            setBatteryStatus(BatteryStatus.values()[js.optInt("bat_status",
                    BatteryStatus.UNKNOWN.ordinal())]);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "Unknown battery status", e);
            setBatteryStatus(BatteryStatus.UNKNOWN);
        }
	// OID is required: getString throws when it is absent, and by then the battery fields above
	// are already set.
	setMemberId(js.getString(OID));
	try {
            // A missing status defaults to UNREACHABLE, and an out-of-range one is also recorded
            // as UNREACHABLE.
            setState(MemberState.values()[js.optInt("status", MemberState.UNREACHABLE
                    .ordinal())]);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "Unknown member status", e);
            setState(MemberState.UNREACHABLE);
        }
	setLoggedIn(js.optBoolean("active_session", false));
	setTimestamp(getTimestamp(js));
	// The location is replaced only when latitude is present, and then precision and longitude
	// must be present too; otherwise the previous location is kept.
	if (js.has("latitude")) {
		Location loc = new Location("P.R.D.");
		loc.setAccuracy((float) js.getDouble("precision"));
		loc.setLatitude(js.getDouble("latitude"));
		loc.setLongitude(js.getDouble("longitude"));
		setLocation(loc);
	}
        return this;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.mBatteryLevel = batteryLevel;
    }

    public String getBatteryLevel() {
        return mBatteryLevel == BATTERY_LEVEL_UNKNOWN ? "?" : String.valueOf(mBatteryLevel);
    }

    public int getBatteryLevelInt() {
        return mBatteryLevel;
    }

    public void setTimestamp(Date timestamp){
	mTimestamp = timestamp;
    }

    public Date getTimestamp(){
	return mTimestamp;
    }

    public void setLocation(Location loc){
	mLoc = loc;
    }

    public Location getLocation(){
	return mLoc;
    }

    public void  setBatteryStatus(BatteryStatus batteryStatus){
    this.mBatteryStatus = batteryStatus;
    }

    public BatteryStatus getBatteryStatus(){
    return mBatteryStatus;
    }

    @Override
    public String getId() {
        // A status has no id of its own; the owning member's id is read through getMemberId.
        throw new RuntimeException("Not implemented");
    }

    public void setMemberId(String memberId){
        this.mMemberId = memberId;
    }

    public String getMemberId(){
	return mMemberId;
    }

    /**
     * Example: once ALERT_ACTIVE is marked notified, another ALERT_ACTIVE update keeps the flag
     * true, while an update to SAFE resets it.
     */
    public void setState(MemberState state){
	// If state is updated, mark is as a not notified state
	if (state != mState) {
	    mAlertNotified = false;
	}
	mState = state;
    }

    public MemberState getState(){
        return mState;
    }

    public String getStateName(Context context) {
        
        String s = "";
        
        if (context == null) {
            
            // How the context can be null?
            Log.w(TAG, "How the context can be null?");
            return s;
        }

        if (isLoggedIn()) {
            // The lookup needs a state to have been set, because Hashtable rejects a null key.
            s = context.getString(mStatusNamesMapping.get(getState())[0]);
        }else{
            s = context.getString(R.string.member_state_logged_out);
        }

        return s;
    }
    
    public int getStateIcon(){
        if(isLoggedIn()){
	    return mStatusNamesMapping.get(getState())[1];
    	}else {
    	    return R.drawable.ic_statusbox_logged_out;
    	}
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.mLoggedIn = loggedIn;
    }

    public boolean isAlertNotified() {
        return mAlertNotified;
    }

    public void setAlertNotified(boolean alertNotified) {
        this.mAlertNotified = alertNotified;
    }

    /**
     * Determine if the device should be marked in the map or not
     * 
     * @return TRUE if the device has a location, is logged in and is in a
     *         state where it should have a marker on the map, FALSE elsewhere.
     */
    public boolean toShowOnMap() {
        // True only for SAFE, MOVING or ALERT_ACTIVE, and only with a location and an active
        // session.
        return (mLoc != null)
        //@formatter:off
                && (getState() != MemberModel.MemberState.UNREACHABLE) 
                && (getState() != MemberModel.MemberState.NOT_MONITORED) 
                && (getState() != MemberModel.MemberState.PHONE_OFF) 
                && (getState() != MemberModel.MemberState.SERVICE_DEACTIVATED) 
                //@formatter:on
                && mLoggedIn;
    }

}
