/*
 * Represents one activity-stream entry or chat message, built either from server JSON by fromJSON
 * or from a locally sent chat event by fromChatEvent. For chat messages the "text" field holds a
 * nested JSON object with recipient, body and temporary id, and the related member is worked out
 * against the current member id from AlertUs. FamilyModel reads the type, temporary id, related
 * member and timestamp to store, filter and sort these items.
 */
package us.elririo.model;

import android.location.Location;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import us.elririo.AlertUs;
import us.elririo.model.event.ChatEventModel;

/**
 * Model of a feed item of the activity stream; also used for chat messages.
 */
public class FeedModel extends BaseModel {
    private static final String TAG = "AlertUsFeedModel";

    /**
     * Integer codes compared against the "type" value read in fromJSON; the numbers do not follow
     * declaration order, so match by constant rather than by position.
     */
    public class FeedEventType {
        public static final char SILENT_LOCATION = 's';

        // Battery event.
        /** A left charge that reaches 15% of value. */
        public static final int BATTERY_UNDER_15    =  0;
        /** A left charge that reaches 10% of value. */
        public static final int BATTERY_UNDER_10    =  1;
        /** A left charge that reaches 5% of value. */
        public static final int BATTERY_UNDER_5     =  2;
        /**  A battery is dead. */
        public static final int BATTERY_DEAD        =  3;

        // Zone event.
        public static final int ZONE_CREATE         =  4;
        public static final int ZONE_EDIT           =  5;
        public static final int ZONE_DELETE         =  6;
        public static final int ZONE_ENTER          =  7;
        public static final int ZONE_EXIT           =  8;

        // Protector zone event
        public static final int PROTECTOR_ADDED     =  9;
        public static final int PROTECTOR_REMOVED   = 10;

        // Account event.
        public static final int PARENT_OR_CHILD_ADDED   = 11;
        public static final int FIRST_LOGIN             = 12;
        public static final int NEW_PHOTO               = 13;
        public static final int PROFILE_UPDATE          = 14;

        // Member event.
        public static final int MEMBER_LOGIN            = 15;
        public static final int CHILD_UNREACHABLE       = 16;
        public static final int CHILD_REACHABLE         = 17;
        public static final int BATTERY_CHARGING        = 18;

        // Application event.
        public static final int CHAT_MESSAGE            = 19;

        // Alert event.
        public static final int ALERT_START             = 20;
        public static final int ALERT_STOP              = 21;
        public static final int ALERT_REASON            = 28;
        public static final int ALERT_INJURY            = 29;

        // Time trial event.
        public static final int TRIAL_PERIOD_END        = 22;

        public static final int MEMBER_REMOVED          = 23;
        public static final int MEMBER_LOGOUT           = 24;

        public static final int TRIAL_TIME_DECREASE     = 25;
        public static final int SERVICE_ACTIVATION     = 26;
        public static final int SERVICE_DEACTIVATION     = 27;


        public static final int UNKNOWN = -1;
        public static final int FEED_START = 31;
        public static final int RECURRING_PAYMENT_CHECK = 30;

    }

    private String mId;
    private String mFromId;
    /** Only for chat messages. */
    private String mTo;
    /**
     * The other party of a chat message, or the sender of any other item; feed and chat lists
     * filter on it.
     */
    private String mRelatedMemberId;
    private Date mTimestamp;
    /** Feed text or chat message. */
    private String mMessage;
    /** Feed event type. */
    private int mType;
    /**
     * Kept only for incoming chat messages whose temporary id has the local prefix; null
     * otherwise.
     */
    private String mTemporaryId;
    /** Location data, if the feed item has one. */
    private Location mLocation;

    /**
     * Creates a new instance filled from the given JSON.
     */
    public static FeedModel getNewInstance(JSONObject js) throws JSONException {
        FeedModel item = new FeedModel();
        item.fromJSON(js);
        return item;
    }

    /**
     * Retrieve an instance identification data.
     */
    @Override
    public String getId() {
        return mId;
    }

    /**
     * Fills {@link FeedModel} fields' data from the feed element which is
     * stored as {@link JSONObject} model.
     */
    @Override
    public FeedModel fromJSON(JSONObject json) throws JSONException {
        // The type is read first because it decides how "text" is parsed; a missing type throws
        // JSONException.
        setType(json.getInt("type"));
        mFromId = json.optString("from");
        if (mType == FeedEventType.CHAT_MESSAGE){
            // For chats, "text" is itself a JSON string; "message" is required inside it, while
            // "to" and "temporary_id" default to empty strings.
            JSONObject jsMessage = new JSONObject(json.getString("text"));
            setTo(jsMessage.optString("to"));
            setMessage(jsMessage.getString("message"));
            mTemporaryId = jsMessage.optString("temporary_id");
            // A missing temporary_id reads as an empty string, which fails the prefix test and
            // becomes null.
            if (!mTemporaryId.startsWith("and_")) { // Keep only temporary ids with the local prefix
                mTemporaryId = null;
            }
            // The related member is the other party: if the current member is the recipient it is
            // the sender, otherwise the recipient. E.g. current "7", from "3", to "7" gives "3",
            // and from "7", to "3" also gives "3". With no current member the sender is used.
            String memberId = AlertUs.getInstance().getMemberID();
            if (memberId == null) {
                mRelatedMemberId = mFromId;
            }
            else{
                mRelatedMemberId = memberId.contentEquals(mTo) ? mFromId : mTo;
            }
        }
        else{
            setMessage(json.optString("text"));
            mRelatedMemberId = mFromId;
        }
        // A location is built only when latitude is present, and then longitude and precision must
        // also be present or getDouble throws.
        if (json.has("latitude")){
            mLocation = new Location("P.R.D");
            mLocation.setLatitude(json.getDouble("latitude"));
            mLocation.setLongitude(json.getDouble("longitude"));
            mLocation.setAccuracy((float) json.getDouble("precision"));
        }
        // A missing timestamp gives null; a malformed one throws JSONException from getTimestamp.
        setTimestamp(getTimestamp(json));
        // The id is an empty string when OID is absent.
        mId = json.optString(OID);
        return this;
    }
    public Location getLocation(){
        return mLocation;
    }

    public void setTimestamp(Date timestamp) {
        mTimestamp = timestamp;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public String getFrom() {
        return mFromId;
    }

    public String getRelatedMemberId(){
        return mRelatedMemberId;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * Builds the local copy of an outgoing message, keyed by its temporary id so
     * FamilyModel.addFeedItem can re-key it when the server echo arrives; a null recipient leaves
     * both the recipient and the related member null.
     */
    public static FeedModel fromChatEvent(ChatEventModel chatEventModel) {
        FeedModel feedModel = new FeedModel();
        feedModel.mFromId = AlertUs.getInstance().getMemberID();
        feedModel.mId = chatEventModel.getTemporaryId();
        feedModel.mTo = chatEventModel.getRecipient() == null ? null : chatEventModel.getRecipient().getId();
        feedModel.mMessage = chatEventModel.getMessage();
        feedModel.mRelatedMemberId = feedModel.mTo;
        feedModel.mTimestamp = chatEventModel.getTimestamp();
        feedModel.mType = FeedEventType.CHAT_MESSAGE;

        return feedModel;
    }
    public String getTemporaryId(){
        return mTemporaryId;
    }
}
