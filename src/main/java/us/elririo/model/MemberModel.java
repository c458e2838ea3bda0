/*
 * Holds one family member's profile, picture, status and notification settings, and converts them
 * to and from server JSON. The family constructor builds the picture and a two-level settings tree
 * with six notification kinds, each having email, SMS and status-bar channels. fromJSON then fills
 * the fields and switches those channels on or off from the push_email, push_mobile and push_sms
 * bitmasks, and getNotificationSettingsFlag packs a channel back into one bitmask. A separate JSON
 * constructor and getMemberJSON read and write a smaller key set that carries the picture's local
 * Uri. Status arrives later through updateStatus, which creates or refreshes a MemberStatusModel.
 */
package us.elririo.model;

import android.content.Context;
import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.preference.TreePreference;
import us.elririo.system.Preferences;

/**
 * General interface to manage data belonging to a family member
 * 
 */
public class MemberModel extends SessionModel implements Serializable {

    private static final String TAG = "AlertUsMemberModel";

    // version ID for serialization
    private static final long serialVersionUID = -4090751275340594321L;

    public static enum MemberType {
        CHILD,
        PARENT,
        PROTECTOR,
        UNKNOWN;

        /**
         * Numbers follow declaration order, CHILD 0 through UNKNOWN 3, so MemberType.values()[n]
         * in the JSON readers turns them back into the same constant; for example, PARENT is
         * written as 1 and read back as values()[1].
         */
        public int convertToInt() {
            return this == CHILD ? 0 : this == PARENT ? 1 : this == PROTECTOR ? 2 : this == UNKNOWN ? 3
                    : -1;
        }
    }

    /**
     * States of a member device user should review in order to understand what
     * it going on with other device.
     */
    public static enum MemberState {
        SAFE,
        UNREACHABLE,
        PHONE_OFF,
        MOVING,
        NOT_MONITORED,
        ALERT_ACTIVE,
        SERVICE_DEACTIVATED,
    }

    /**
     * What kinds of notifications there's?
     */
    public static enum PushKind {
        /**
         * Each mask is a distinct power of two, so a set of kinds fits in one int: ALERT plus
         * MESSAGING is 1 | 8 = 9, and testing (mask & flag) == mask picks each kind out again.
         */
        ALERT(1), BATTERY(2), FAMILY_MANAGEMENT(4), MESSAGING(8), ZONES(16), UPDATES(32);

        /** Value of binary mask */
        private final int mMask;

        PushKind(int mask) {
            mMask = mask;
        }

        public int getMask() {
            return mMask;
        }
    }

    /**
     * Which channel support push notifications?
     */
    public static enum PushChannel {
        EMAIL, SMS, MOBILE
    }

    // *************************************************
    // Member data
    // *************************************************

    private FamilyModel mFamily;

    /**
     * Mutable Attributes
     */
    private boolean mIsCurrentUser;

    private String id;

    private String base64Pic;

    private String mPhoneNumber;

    private String mPhonePrefix;

    private String mEmail;

    private String mName;

    private Picture mPicture;

    private MemberType mType;

    private MemberStatusModel mStatus;

    private List<FeedModel> maFeed;

    /**
     * Root of the settings tree, keyed by PushKind; each child is itself a tree keyed by
     * PushChannel, which is why extractSettings and getNotificationSettingsFlag cast children back
     * to that type.
     */
    private TreePreference<PushKind> mNotificationSettings;

    private int mTrialUsed;

    private boolean mIsLoggedIn;

    private FeedModel[] mPath;

    

    /**
     * By default, create a MemberModel with no feed content
     * 
     * @param family
     *            the Family this member belongs to
     */
    public MemberModel(FamilyModel family) {
        // While sign-up is in progress the picture is a placeholder, which Picture.refresh shows
        // without a progress bar.
        if (Preferences.readBoolean(AlertUs.getInstance().getBaseContext(), Preferences.ISSIGNUPSTARTED)) {
            // Placeholder picture while signing up
            mPicture = new Picture(true);
        } else {
            mPicture = new Picture();
        }
        mFamily = family;
        maFeed = new ArrayList<FeedModel>();

        AlertUs c = AlertUs.getInstance();
        // Every PushKind value is registered below, because extractSettings and
        // getNotificationSettingsFlag look up an entry for each value.
        mNotificationSettings = new TreePreference<PushKind>(
                c.getString(R.string.notifications_notifications));
        addNotificationKindPreference(PushKind.ALERT, R.string.notifications_alert, c);
        addNotificationKindPreference(PushKind.BATTERY, R.string.notifications_battery, c);
        addNotificationKindPreference(PushKind.FAMILY_MANAGEMENT,
                R.string.notifications_family_management, c);
        addNotificationKindPreference(PushKind.MESSAGING, R.string.notifications_messaging, c);
        addNotificationKindPreference(PushKind.UPDATES, R.string.notifications_updates, c);
        addNotificationKindPreference(PushKind.ZONES, R.string.notifications_zones, c);
    }

    public MemberModel(JSONObject json) throws JSONException {
        // The fields are still null here, so a missing key leaves its field null. This constructor
        // builds no settings tree, which fromJSON and the settings methods rely on, and it sets no
        // family for getFamilyId.
        mPhoneNumber = json.optString("phone_number", mPhoneNumber);
        mEmail = json.optString("email", mEmail);
        mName = json.optString("name", mName);
        mPhonePrefix = json.optString("phone_prefix", mPhonePrefix);
        mIsCurrentUser = json.optBoolean("current_user");
        // Here thumb_url is the local Uri that getMemberJSON wrote, so it becomes offline data on
        // a placeholder picture; any exception while parsing or attaching it is ignored and the
        // member still loads.
        mPicture = new Picture(true);
        try {
            String imageUri = json.optString("thumb_url");
            Uri uri = Uri.parse(imageUri);
            mPicture.setOfflineData(uri);
        } catch (Exception e) {
        }
        if (json.has("type")) {
            // The number is used as an ordinal, the inverse of convertToInt; a value outside 0..3
            // throws out of this constructor.
            mType = MemberType.values()[json.getInt("type")];
        }
    }

    /**
     * Null fields are left out, so the reading constructor keeps them null, while current_user is
     * always written; thumb_url carries the picture's local Uri, not its remote URL.
     */
    public JSONObject getMemberJSON() throws JSONException {
        JSONObject js = new JSONObject();
        if (mPhoneNumber != null) {
            js.put("phone_number", mPhoneNumber);
        }
        if (mEmail != null) {
            js.put("email", mEmail);
        }
        if (mName != null) {
            js.put("name", mName);
        }
        if (mPhonePrefix != null) {
            js.put("phone_prefix", mPhonePrefix);
        }
        if (mPicture != null) {
            js.put("thumb_url", mPicture.getLocalUri());
        }
        if (mType != null) {
            js.put("type", mType.convertToInt());
        }
        js.put("current_user", mIsCurrentUser);
        return js;
    }

    private void addNotificationKindPreference(PushKind kind, int titleResId, Context c) {
        // Builds one kind's subtree of three channel entries, the same three channels that
        // extractSettings and getNotificationSettingsFlag expect for every kind.
        TreePreference<PushChannel> pref = new TreePreference<PushChannel>(c.getString(titleResId));
        pref.addPreference(PushChannel.EMAIL, new TreePreference<PushChannel>(
                c.getString(R.string.notifications_email), true));
        pref.addPreference(PushChannel.SMS, new TreePreference<PushChannel>(
                c.getString(R.string.notifications_sms), false));
        pref.addPreference(PushChannel.MOBILE, new TreePreference<PushChannel>(
                c.getString(R.string.notifications_status_bar), true));
        mNotificationSettings.addPreference(kind, pref);
    }

    public MemberModel(FamilyModel family, JSONObject json) throws JSONException {
        this(family);
        fromJSON(json);
    }

    @Override
    public MemberModel fromJSON(JSONObject json) throws JSONException {
        // Lets SessionModel pick up the session token before the member fields are read.
        super.fromJSON(json);
        // Passing the current value as the fallback leaves a field unchanged when its key is
        // absent, so partial updates work for id, phone, email, name and prefix.
        id = json.optString(OID, id);
        mPhoneNumber = json.optString("phone_number", mPhoneNumber);
        mEmail = json.optString("email", mEmail);
        mName = json.optString("name", mName);
        mPhonePrefix = json.optString("phone_prefix", mPhonePrefix);
        mPicture.setUrl(json.optString("thumb_url"));
        // Unlike the fields above, trial time, the session flag and the push masks fall back to 0
        // or false when missing, so an object without them resets these values and turns the
        // channels off.
        mTrialUsed = json.optInt("used_trial_time", 0);
        mIsLoggedIn = json.optBoolean("active_session");
        // Fill notification settings
        extractSettings(PushChannel.EMAIL, json.optInt("push_email"));
        extractSettings(PushChannel.MOBILE, json.optInt("push_mobile"));
        extractSettings(PushChannel.SMS, json.optInt("push_sms"));
        if (json.has("type")) {
            mType = MemberType.values()[json.getInt("type")];
        }
        // Enable/disable notification items based on member type; a member without a type has none
        if (mType != null) switch (mType) {
            // Child is able to listen messages and family management rules
            case CHILD:
                // This switch only makes items visible and hides none of them; ALERT is not
                // touched in any branch, and PROTECTOR gets no change here.
                mNotificationSettings.getPreference(PushKind.MESSAGING).setVisible(true);
                mNotificationSettings.getPreference(PushKind.FAMILY_MANAGEMENT).setVisible(true);

                break;
            // Parents is able to setup updates frequency, check child battery
            // and setting up zone rules
            case PARENT:
                mNotificationSettings.getPreference(PushKind.MESSAGING).setVisible(true);
                mNotificationSettings.getPreference(PushKind.FAMILY_MANAGEMENT).setVisible(true);
                mNotificationSettings.getPreference(PushKind.UPDATES).setVisible(true);
                mNotificationSettings.getPreference(PushKind.ZONES).setVisible(true);
                mNotificationSettings.getPreference(PushKind.BATTERY).setVisible(true);
                break;
            // Protector will hide family management options and zone rules
            case PROTECTOR:
            default:
                break;
        }
        return this;
    }

    /**
     * Update notifications settings list
     * 
     * @param channel
     *            Channel
     * @param pushFlag
     *            The flag which comes from database
     */
    private void extractSettings(PushChannel channel, int pushFlag) {
        for (PushKind kind : PushKind.values()) {
            // The cast relies on each kind's child having been built by
            // addNotificationKindPreference.
            TreePreference<PushChannel> pref = (TreePreference<PushChannel>) mNotificationSettings.getPreference(kind);
            // Only the given channel is set for each kind; the other two channels keep their
            // state.
            pref.getPreference(channel).setON((kind.getMask() & pushFlag) == kind.getMask());
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return this.id;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhonePrefix(String phonePrefix) {
        mPhonePrefix = phonePrefix;
    }

    public String getPhonePrefix() {
        return mPhonePrefix;
    }

    public String getCompletePhoneNumber() {
        // Plain concatenation: prefix 34 and number 600123456 give +34600123456; a null part
        // appears as the text null.
        return "+" + mPhonePrefix + mPhoneNumber;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }

    public Picture getPicture() {
        return mPicture;
    }

    public void setPicture(Picture pic) {
        mPicture = pic;
    }

    public FamilyModel getFamily() {
        return mFamily;
    }

    public String getFamilyId() {
        // Requires mFamily, which only the family constructors set.
        return mFamily.getId();
    }

    public void setType(MemberType type) {
        mType = type;
    }

    public MemberType getType() {
        return mType;
    }

    /**
     * Set current user as current logged user
     */
    public void setIsCurrentUser(boolean isCurrentUser) {
        mIsCurrentUser = isCurrentUser;
    }

    public boolean isCurrentUser() {
        return mIsCurrentUser;
    }

    public void setStatus(MemberStatusModel status) {
        mStatus = status;
    }

    public MemberStatusModel getStatus() {
        return mStatus;
    }

    /**
     * Creates or updates the status from the given JSON.
     * 
     * @param jsStatus
     * @throws JSONException 
     */
    public void updateStatus(JSONObject jsStatus) throws JSONException {
        // Reusing the existing status keeps its alert-notified flag, which
        // MemberStatusModel.setState clears only when the state actually changes.
        if (mStatus == null) {
            mStatus = MemberStatusModel.getNewInstance(jsStatus);
        } else {
            mStatus.fromJSON(jsStatus);
        }
    }

    public List<FeedModel> getMaFeed() {
        return maFeed;
    }

    public void setMaFeed(List<FeedModel> maFeed) {
        this.maFeed = maFeed;
    }

    public int getTrialUsed() {
        return mTrialUsed;
    }

    public void setTrialUsed(int trialUsed) {
        mTrialUsed = trialUsed;
    }

    public boolean isInAlert() {
        if (mStatus == null) {
            return false;
        }
        return mStatus.getState() == MemberState.ALERT_ACTIVE;
    }

    public FeedModel[] getPath() {
        return mPath;
    }

    public void setPath(FeedModel[] path) {
        mPath = path;
    }
    
    public boolean isLoggedIn() {
        return mIsLoggedIn;
    }

    public TreePreference<PushKind> getNotificationSettings() {
        return mNotificationSettings;
    }

    public int getNotificationSettingsFlag(PushChannel channel) {
        // Inverse of extractSettings for one channel: if email is on for ALERT and ZONES only, the
        // result is 1 | 16 = 17.
        int flag = 0;
        for (PushKind key : PushKind.values()) {
            TreePreference<PushChannel> pref = (TreePreference<PushChannel>) mNotificationSettings.getPreference(key);
            if (pref.getPreference(channel).isON()) {
                flag |= key.getMask();
            }
        }
        return flag;
    }

    /**
     * @return the base64Pic
     */
    public String getBase64Pic() {
        return base64Pic;
    }

    /**
     * @param base64Pic the base64Pic to set
     */
    public void setBase64Pic(String base64Pic) {
        this.base64Pic = base64Pic;
    }

}
