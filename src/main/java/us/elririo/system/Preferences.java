/*
 * Adds this app's key names to the base preferences class: a signup-started flag, the signup
 * family, family and member ids, password, session token, member type and the
 * DEBUG_LOCATION_NOTIFICATIONS flag. Data stored under a key can no longer be read by the app once
 * that key's string is changed.
 */
package us.elririo.system;

/**
 * Contains keys of the several preferences.  
 *
 */
public class Preferences extends com.wildfuse.wilda.preferences.Preferences {

    private static final String TAG = "AlertUsPreferences";
	
	/** SIGNUP-PROCESS */
    public static final String ISSIGNUPSTARTED = "signup_started";

    /** SIGNUP-PROCESS */
    public static final String SIGNUPFAMILY = "signupfamilyjson";

	public static final String FAMILY_OID = "family_oid";

	public static final String MEMBER_OID = "member_oid";
	public static final String PASSWORD = "password";
	
	public static final String SESSION_TOKEN = "session_token";
	
	public static final String MEMBER_TYPE = "member_type";

    public static final String DEBUG_LOCATION_NOTIFICATIONS = "dbg_loc_notifs";
}
