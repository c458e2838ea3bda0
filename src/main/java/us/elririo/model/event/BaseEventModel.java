package us.elririo.model.event;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import us.elririo.AlertUs;
import us.elririo.model.FeedModel;
import us.elririo.model.MemberStatusModel;
import us.elririo.system.API;
import us.elririo.system.Utils;

/**
 * An event the device sends to the server: its type, time and the battery state when it was built.
 */
public abstract class BaseEventModel {

    /** Event types; the code sent is the matching FeedModel.FeedEventType value. */
    public static enum EventType {
        LOCATION(FeedModel.FeedEventType.SILENT_LOCATION),
        CHAT_MESSAGE(FeedModel.FeedEventType.CHAT_MESSAGE),
        ALERT_START(FeedModel.FeedEventType.ALERT_START),
        ALERT_STOP(FeedModel.FeedEventType.ALERT_STOP);

        private final int mCode;

        EventType(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    /**
     * Sent and read as the ordinal. The order follows BatteryManager's BATTERY_STATUS_* values
     * (1 unknown to 5 full), so the ordinal is that value minus one.
     */
    public static enum BatteryStatus {
        UNKNOWN, CHARGING, DISCHARGING, NOT_CHARGING, FULL;

        public static BatteryStatus fromBatteryManager(int status) {
            return status >= 1 && status <= values().length ? values()[status - 1] : UNKNOWN;
        }
    }

    private EventType mType;
    private Date mTimestamp;
    private int mBatteryLevel = MemberStatusModel.BATTERY_LEVEL_UNKNOWN;
    private BatteryStatus mBatteryStatus = BatteryStatus.UNKNOWN;

    protected BaseEventModel(AlertUs app, EventType type) {
        this(app, type, System.currentTimeMillis());
    }

    protected BaseEventModel(AlertUs app, EventType type, long timeMillis) {
        mType = type;
        mTimestamp = new Date(timeMillis);
        // The battery broadcast is sticky: registering no receiver returns its last value.
        Intent battery = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                mBatteryLevel = level * 100 / scale;
            }
            mBatteryStatus = BatteryStatus.fromBatteryManager(battery.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN));
        }
    }

    public void setType(EventType type) {
        mType = type;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(API.P.EVENT_TYPE, mType.getCode());
        json.put(API.P.TIMESTAMP, Utils.timeFormatFormat(mTimestamp));
        json.put(API.P.BATTERY_LEVEL, mBatteryLevel);
        json.put(API.P.BATTERY_STATUS, mBatteryStatus.ordinal());
        return json;
    }

    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            return mType + " " + mTimestamp;
        }
    }
}
