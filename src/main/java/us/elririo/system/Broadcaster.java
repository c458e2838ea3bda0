/*
 * Constant keys in the app's package namespace for alert, feed update, family update,
 * invalid-session and logout broadcasts.
 */
package us.elririo.system;

public class Broadcaster {

	static private final String TAG = "AlertUsBroadcaster";

    public static final String ALERT = "us.elririo.ALERT";
    public static final String FEED_UPDATE = "us.elririo.BROADCAST_FEED_UPDATE";
    public static final String FAMILY_UPDATE = "us.elririo.BROADCAST_FAMILY_UPDATE";
    public static final String SESSION_INVALID = "us.elririo.SESSION_INVALID";

	public static final String LOGOUT_BROADCAST = "us.elririo.LOGOUT_BROADCAST";

}
