/*
 * Holds one family account: its members keyed by id, a table of feed items keyed by id, and trial,
 * subscription and security-flag values read from JSON. fromJSON fills the account and merges the
 * members array into the member table, while the JSONObject constructor and getJSONofFamily read
 * and write a smaller credentials form. Feed items arrive through addFeedItem, which re-keys
 * locally sent chat messages, raises a one-time alert broadcast and tracks the oldest and newest
 * timestamps. refreshFeedList and refreshChatList then copy filtered, sorted views into lists the
 * caller owns, synchronizing on the feed table while they read it.
 */
package us.elririo.model;

import android.util.Log;

import com.wildfuse.wilda.utils.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.elririo.AlertUs;
import us.elririo.system.Broadcaster;

public class FamilyModel extends SessionModel {
	private static final String TAG = "AlertUsFamilyModel";
	private String id;
	private String mName;
	private String mEmail;
	private String password;

	/**
	 * Members keyed by member id; addMember replaces any earlier member stored under the same id.
	 */
	private Hashtable<String, MemberModel> maMembers;
	/**
	 * Feed items keyed by id; addFeedItem, refreshFeedList and refreshChatList synchronize on this
	 * table itself while using it.
	 */
	private Hashtable<String, FeedModel> mFeedTable;

	/**
	 * Free trial time.
	 */
	private long mTotalTime;
	/**
	 * Earliest and latest timestamps seen by addFeedItem; both stay null until the first item
	 * arrives.
	 */
	private Date mOldestFeedItem;
	private Date mNewestFeedItem;
	/**
	 * Remaining alerts
	 */
	private int mRemainingAlerts;
	private int mTotalAlerts;

	private boolean mTrialActive;
	private boolean mSubscriptionActive;
	private Date mSubscriptionExpiry;

	/**
	 * Each mask is a distinct bit (1, 2, 4, 8), so several flags can be packed into
	 * mSecurityGroups and tested independently by getSecurityGroup.
	 */
	public enum SecurityPotential {
		FIRST_CHILD(1),
		TWO_SAFE_ZONES(2),
		FIVE_PROTECTORS(4),
		ACTIVE_SUBSCRIPTION(8)
		;

		private final int mMask;

		SecurityPotential(int mask) {
			mMask = mask;
		}

		public int getMask() {
			return mMask;
		}
	}

	/**
	 * Both are read as plain ints in fromJSON; only mSecurityGroups is decoded as a bit set.
	 */
	private int mSecurityPotential;
	private int mSecurityGroups;

	/**
	 * Set when a FEED_START item is added; nothing in this class resets it.
	 */
	private boolean mFeedDownloaded = false;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	private final static Utils.IPredicate<MemberModel> isChild = new Utils.IPredicate<MemberModel>() {
		public boolean apply(MemberModel member) {
			return member.getType() == MemberModel.MemberType.CHILD;
		}
	};
	private final static Utils.IPredicate<MemberModel> isParent = new Utils.IPredicate<MemberModel>() {
		public boolean apply(MemberModel member) {
			return member.getType() == MemberModel.MemberType.PARENT;
		}
	};
	private final static Utils.IPredicate<MemberModel> isProtector = new Utils.IPredicate<MemberModel>() {
		public boolean apply(MemberModel member) {
			return member.getType() == MemberModel.MemberType.PROTECTOR;
		}
	};

	/**
	 * Feed views include children and parents but not protectors.
	 */
	private final static Utils.IPredicate<MemberModel> isForFeed = new Utils.IPredicate<MemberModel>() {
		public boolean apply(MemberModel member) {
			return member.getType() == MemberModel.MemberType.CHILD || member.getType() == MemberModel.MemberType.PARENT;
		}
	};

	/** Orders children before other member types. */
	private Comparator<MemberModel> mMembersComparator = new Comparator<MemberModel>() {

		@Override
		public int compare(MemberModel lhs, MemberModel rhs) {
			int i = 0;
			// Returns -1 when only lhs is a child and 1 when only rhs is; every other pair
			// compares equal, so the stable Collections.sort keeps the incoming order within each
			// group.
			if (lhs.getType() != rhs.getType()) {
				if (lhs.getType() == MemberModel.MemberType.CHILD) {
					i = -1;
				} else if (rhs.getType() == MemberModel.MemberType.CHILD) {
					i = 1;
				}
			}
			return i;
		}
	};

	public FamilyModel() {
		maMembers = new Hashtable<>();
		mFeedTable = new Hashtable<>();
	}


	/**
	 * Restores the credentials form written by getJSONofFamily. Members get ids from the running
	 * table size, so the first is "0", the second "1", and so on, overwriting any id the
	 * MemberModel constructor set.
	 */
	public FamilyModel(JSONObject json) throws JSONException {
		mName = json.optString("name");
		setEmail(json.optString("login_email"));
		setPassword(json.optString("password"));
		JSONArray jsMembers = json.optJSONArray(MEMBERS);
		maMembers = new Hashtable<>();
		mFeedTable = new Hashtable<>();
		if (jsMembers != null) {
			for (int i = 0; i < jsMembers.length(); i++) {
				JSONObject jsMember = jsMembers.getJSONObject(i);
				MemberModel member = new MemberModel(jsMember);
				member.setId(String.valueOf(maMembers.size()));
				addMember(member);
			}
		}
		Log.i("Family restore","YEP!");
	}

	public FamilyModel(String credentialsJSON) throws JSONException {
		// this() creates both tables before fromJSON merges members into them.
		this();
		fromJSON(new JSONObject(credentialsJSON));
	}

	/**
	 * Writes name, login email and password only when non-null, and always writes a members array,
	 * empty when there are no members.
	 */
	public String getJSONofFamily() throws JSONException {
		JSONObject obj = new JSONObject();
		if (mName != null) {
			obj.put("name", mName);
		}
		if (mEmail != null) {
			obj.put("login_email", mEmail);
		}
		if (password != null) {
			obj.put("password", password);
		}
		JSONArray jsMembers = new JSONArray();
		if (maMembers != null) {
			for (MemberModel member : maMembers.values()){
				jsMembers.put(member.getMemberJSON());
			}
		}
		obj.put(MEMBERS, jsMembers);
		return obj.toString();
	}


	/**
	 * Retrieve member's and family information. 
	 * Members represent most important part of this model.
	 */
	@Override
	public FamilyModel fromJSON(JSONObject json) throws JSONException {
		// The superclass reads its session fields first; OID is required, and getString throws
		// JSONException if it is absent.
		super.fromJSON(json);
		id = json.getString(OID);
		mName = json.optString("name");
		setEmail(json.optString("login_email"));
		mTotalTime = json.optLong("trial_free_time");
		mRemainingAlerts = json.optInt("trial_free_alerts");
		// The given default is used only when the key is missing; the other numeric and boolean
		// fields default to 0 or false.
		mTotalAlerts = json.optInt("trial_total_alerts",3242234);
		mSubscriptionActive = json.optBoolean("subscription_active", false);
		mTrialActive = json.optBoolean("trial_active", false);
		mSecurityPotential = json.optInt("security_potential");
		mSecurityGroups = json.optInt("security_groups");
		// If parsing throws ParseException, the expiry becomes null instead of failing the whole
		// parse.
		try {
		    mSubscriptionExpiry = us.elririo.system.Utils.timeFormatParse(json.optString("subscription_valid"));
		}
		catch (ParseException e) {
            Log.i(TAG, "Family model parsing", e);
		    mSubscriptionExpiry = null;
		}

		JSONArray jsMembers = json.optJSONArray(MEMBERS);
		if (jsMembers != null) {
			for (int i = 0; i < jsMembers.length(); i++) {
				JSONObject jsMember = jsMembers.getJSONObject(i);
				// Members are matched by OID: known ones are updated in place, unknown ones are
				// added, and members absent from this array stay in the table.
				MemberModel member = maMembers.get(jsMember.getString(OID));
				if (member == null) { // member does not exist in current member list
					member = new MemberModel(this, jsMember);
					addMember(member);
				} else { // update member information
					member.fromJSON(jsMember);
				}
			}
		}

		return this;
	}

	public List<MemberModel> getChildren(){
		return (List<MemberModel>) Utils.filter(maMembers.values(), isChild);
	}
	public List<MemberModel> getChildrenForFeed(String currentMemberId){
		List<MemberModel> aForFeed = (List<MemberModel>) Utils.filter(maMembers.values(), isChild);
		// Removes the current member, if present, so a member is not listed to itself; every entry
		// is a child, so the sort leaves their relative order unchanged.
		int currentMemberIndex = getMemberIndex(aForFeed, currentMemberId);
		if (currentMemberIndex > -1) {
			aForFeed.remove(currentMemberIndex);
		}
		Collections.sort(aForFeed, mMembersComparator);
		return aForFeed;
	}
	public List<MemberModel> getParents(){
		return (List<MemberModel>) Utils.filter(maMembers.values(), isParent);

	}
	public List<MemberModel> getProtectors(){
		return (List<MemberModel>) Utils.filter(maMembers.values(), isProtector);
	}
	public List<MemberModel> getMembersForFeed(String currentMemberId){
		// Children and parents other than the current member; after sorting, children come first,
		// e.g. [parent A, child B, parent C] becomes [child B, parent A, parent C].
		List<MemberModel> aForFeed = (List<MemberModel>) Utils.filter(maMembers.values(), isForFeed);
		int currentMemberIndex = getMemberIndex(aForFeed, currentMemberId);
		if (currentMemberIndex > -1) {
			aForFeed.remove(currentMemberIndex);
		}

		Collections.sort(aForFeed, mMembersComparator);
		return aForFeed;
	}

	/**
	 * Linear search by id with contentEquals; returns the position in the given list, or -1 when
	 * no member matches.
	 */
	private int getMemberIndex(List<MemberModel> members, String id){
		int index = 0;
		for (MemberModel member : members) {
			if (member.getId().contentEquals(id)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	@Override
	public String getId() {
		return id;
	}

	public MemberModel getMember(String memberOID) {
		// A null id returns null instead of querying the Hashtable, which rejects null keys.
		return memberOID == null ? null : maMembers.get(memberOID);
	}

	public void addMember(MemberModel member) {
		maMembers.put(member.getId(), member);
	}

	public void addFeedItem(FeedModel feedItem){
		synchronized (mFeedTable){
			// A chat message echoed by the server carries the temporary id of the local copy made
			// by FeedModel.fromChatEvent. That copy is re-keyed to the server id and kept, and the
			// incoming object is not stored.
			if (feedItem.getType() == FeedModel.FeedEventType.CHAT_MESSAGE &&
					feedItem.getTemporaryId() != null){
				// Replace the locally sent message with its server id
				String tempId = feedItem.getTemporaryId();
				if (mFeedTable.containsKey(tempId)) {
					FeedModel sentMessage = mFeedTable.get(tempId);
					mFeedTable.remove(tempId);
					sentMessage.setId(feedItem.getId());
					mFeedTable.put(sentMessage.getId(), sentMessage);
				}
				else{
					// No local copy exists under the temporary id, so the incoming message is
					// stored as is.
					mFeedTable.put(feedItem.getId(), feedItem);
				}
			}
			else{
				mFeedTable.put(feedItem.getId(), feedItem);
			}
			switch (feedItem.getType()){
				case FeedModel.FeedEventType.ALERT_START:
					MemberModel member = getMember(feedItem.getFrom());
					if (member != null){
						MemberStatusModel status = member.getStatus();
						if (status != null){
							// Broadcasts only while the sender's status is ALERT_ACTIVE and not
							// yet notified, then sets the flag so a repeated ALERT_START does not
							// broadcast again.
							if (status.getState()== MemberModel.MemberState.ALERT_ACTIVE && !status.isAlertNotified()){
								AlertUs.getInstance().broadcast(Broadcaster.ALERT, feedItem.getId());
								status.setAlertNotified(true);
							}
						}
					}
					break;
				case FeedModel.FeedEventType.FEED_START:
					// FEED_START only marks the download as complete; the marker item stored above
					// is removed so it never appears in feed lists.
					mFeedDownloaded = true;
					mFeedTable.remove(feedItem.getId());
					break;
				default:
					break;
			}
			// Every item, including a removed FEED_START marker, can widen the oldest/newest
			// range.
			Date timestamp = feedItem.getTimestamp();
			if (mNewestFeedItem == null || timestamp.after(mNewestFeedItem)){
				mNewestFeedItem = timestamp;
			}
			if (mOldestFeedItem == null || timestamp.before(mOldestFeedItem)){
				mOldestFeedItem = timestamp;
			}
		}
	}
	public boolean isFeedDownloaded(){
		return mFeedDownloaded;
	}

	public List<FeedModel> refreshFeedList(List<FeedModel> aFeed, final String mid){

		// With mid null, only items whose recipient Utils.isStringEmpty reports as empty match;
		// otherwise only items whose related member equals mid.
		Utils.IPredicate<FeedModel> isMembersFeed = new Utils.IPredicate<FeedModel>() {
			public boolean apply(FeedModel item) {
				return mid == null ? Utils.isStringEmpty(item.getTo()) :
						item.getRelatedMemberId() != null &&
								mid.contentEquals(item.getRelatedMemberId());
			}
		};
		// The caller's list is cleared and refilled, and that same list is returned.
		aFeed.clear();
		synchronized (mFeedTable) {
			aFeed.addAll(Utils.filter(mFeedTable.values(), isMembersFeed));
		}
		Collections.sort(aFeed, new Comparator<FeedModel>(){
			@Override
			public int compare(FeedModel lhs, FeedModel rhs) {
				// Newest first: returns 1 when rhs is later, so later items sort ahead.
				return rhs.getTimestamp().after(lhs.getTimestamp()) ? 1 : lhs.getTimestamp().after(rhs.getTimestamp()) ? -1 : 0;
			}
		});
		return aFeed;
	}

	public List<FeedModel> refreshChatList(List<FeedModel> aChat, final String mid){

		// Same member rule as refreshFeedList, limited to CHAT_MESSAGE items.
		Utils.IPredicate<FeedModel> isRelevantChatMessage = new Utils.IPredicate<FeedModel>() {
			public boolean apply(FeedModel item) {
				if (mid == null) {
					return item.getType() == FeedModel.FeedEventType.CHAT_MESSAGE &&
							Utils.isStringEmpty(item.getTo());
				}
				else{
					String relatedMemberId = item.getRelatedMemberId();
					if (relatedMemberId == null) {
						return false;
					}
					else{
						return item.getType() == FeedModel.FeedEventType.CHAT_MESSAGE &&
								relatedMemberId.contentEquals(mid);
					}
				}
			}
		};
		aChat.clear();
		synchronized (mFeedTable){
			aChat.addAll(Utils.filter(mFeedTable.values(), isRelevantChatMessage));
		}
		Collections.sort(aChat, new Comparator<FeedModel>(){
			@Override
			public int compare(FeedModel lhs, FeedModel rhs) {
				// Oldest first, the reverse of the feed order.
				return lhs.getTimestamp().compareTo(rhs.getTimestamp());
			}
		});
		return aChat;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public Collection<MemberModel> getMembers(){
		return maMembers == null ? null : maMembers.values();
	}

	/**
	 * Sum of each member's trial usage; 0 when there are no members.
	 */
	public long getSpentTime() {
		long usedTime = 0;
		for (MemberModel m : maMembers.values()) {
			usedTime += m.getTrialUsed();
		}
		return usedTime;
	}
	public int getRemainingAlerts(){
		return mRemainingAlerts;
	}

	public void setRemainingAlerts(int trialFreeAlerts) {
		mRemainingAlerts = trialFreeAlerts;
	}

	public long getTotalAlerts(){
		return mTotalAlerts;
	}

	public void setTotalAlerts(int totalAlerts) {
		mTotalAlerts = totalAlerts;
	}
	public long getTotalTime() {
		return mTotalTime;
	}

	public void setTotalTime(long totalTime) {
		mTotalTime = totalTime;
	}

	public boolean isTrialActive() {
		return mTrialActive;
	}

	public void setTrialActive(boolean trialActive) {
		mTrialActive = trialActive;
	}

	public boolean isSubscriptionActive() {
		return mSubscriptionActive;
	}

	public void setSubscriptionActive(boolean subscriptionActive) {
		mSubscriptionActive = subscriptionActive;
	}

	public Date getSubscriptionExpiry() {
		return mSubscriptionExpiry;
	}

	public Date getOldestFeedItem() {
		return mOldestFeedItem;
	}

	public Date getNewestFeedItem() {
		return mNewestFeedItem;
	}

	public FeedModel getFeedItem(String id){
		return mFeedTable.get(id);
	}
	public FeedModel getCurrentAlertInfo(MemberModel member){
		List<FeedModel> feed = new ArrayList<>();
		// refreshFeedList orders newest first, so the first ALERT_START found is the member's most
		// recent one; null is returned if there is none.
		refreshFeedList(feed, member.getId());
		for (FeedModel item : feed){
			if (item.getType() == FeedModel.FeedEventType.ALERT_START) return item;
		}
		return null;
	}
	public void removeMember(MemberModel member){
		maMembers.remove(member.getId());
	}

	public int getSecurityPotential() {
		return mSecurityPotential;
	}

	public boolean getSecurityGroup(SecurityPotential potential) {
		// True only when every bit of the mask is set: with mSecurityGroups 10 (8 + 2),
		// TWO_SAFE_ZONES gives 10 & 2 = 2 and true, while FIRST_CHILD gives 10 & 1 = 0 and false.
		return (mSecurityGroups & potential.getMask()) == potential.getMask();
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}
}
