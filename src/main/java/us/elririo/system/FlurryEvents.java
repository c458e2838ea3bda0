package us.elririo.system;

/**
 * Event names reported to Flurry analytics. Renaming a value reports it as a different event.
 */
public class FlurryEvents {
	static private final String TAG 					= "AlertUsFlurryEvents";
	
	//application start
	public static final String START 					= "App_Start";
	
	//login screen displayed
	public static final String LOGIN_DISPLAY 			= "App_Login_Screen_Display";
	
	//sign up screen displayed
	public static final String SIGNUP_DISPLAY 			= "App_Signup_Screen_Display";
	
	//dashboard screen displayed, with the source that led to it
	public static final String DASHBOARD_DISPLAY 		= "App_Dashboard_Screen_Display";
	/**
	 * Source values for DASHBOARD_DISPLAY, telling which path opened the dashboard.
	 */
	public static final String DASHBOARD_SOURCE_SIGNUP 	= "SIGNUP";
	public static final String DASHBOARD_SOURCE_LOGIN 	= "LOGIN";
	public static final String DASHBOARD_SOURCE_AUTO 	= "AUTO_LOGGED";
	public static final String DASHBOARD_SOURCE_NOTIFICATION 	= "NOTIFICATION";
	
	//message screen displayed
	public static final String MESSAGE_DISPLAY 			= "App_Message_Display";

	/**
	 * Feed screen displayed.
	 */
	public static final String FEED_DISPLAY 			= "App_Feed_Display";

	public static final String SETTINGS					="App_Settings";

	/**
	 * Readable-style events that tell apart a dashboard shown to a parent user from one shown to a
	 * child user.
	 */
	public static final String DISPLAY_SCREEN_DASHBOARD_PARENT = "Display the dashboard (Parent User)";
	public static final String DISPLAY_SCREEN_DASHBOARD_CHILD = "Display the dashboard (Child User)";

	//tap SETTINGS button
	public static final String SETTINGS_BUTTON 			= "App_Settings_Button";
	
	//taps DIRECTIONS button
	public static final String DIRECTIONS_BUTTON 		= "App_Direction_Button";
	
	//taps MESSAGES button
	public static final String MESSAGE_BUTTON 			= "App_Message_Button";

	//taps alert button
	public static final String ALERT_BUTTON 			= "ChildApp_Alert_Button";
	/**
	 * Alert screen displayed on the child side.
	 */
	public static final String DISPLAY_SCREEN_ALERT_CHILD = "Display the 'Alert' screen (child)";
	
	//taps call button from alert screen
	public static final String ALERT_CALL 				= "ChildApp_Alert_Call";
	
	// for parents
	// button to end alert
	public static final String END_ALERT_BUTTON 		= "ParentApp_Alert_End_Button";
	/**
	 * End-alert screen displayed on the parent side.
	 */
	public static final String DISPLAY_SCREEN_ALERT_END = "Display the 'end alert' screen (parent)";
	
	// display full screen map view
	public static final String MAP_DISPLAY 				= "ParentApp_Full_Screen_Map";
	
	// display path view
	public static final String PATH_DISPLAY 			= "ParentApp_Tracking History";
	
	// tap subscription button
	public static final String SUBSCRIPTION_BUTTON 		= "ParentApp_Select_Subscription_Button";
	
	// confirm ending alert from dialog
	public static final String END_ALERT_DIALOG 		= "ParentApp_Alert_End_Dialog";

	//display the 'Zone Management' screen
	public static final String DISPLAY_SCREEN_ZONE_MANAGEMENT = "Display the 'Zone Management' screen";

	//display the 'chat' screen
	public static final String DISPLAY_SCREEN_CHAT = "Display the 'Chat' screen";

	//display the 'your info' screen
	public static final String DISPLAY_SCREEN_YOUR_INFO = "Display the 'Your info' screen";

	//display the 'trial' screen
	public static final String DISPLAY_SCREEN_TRIAL = "Display the 'trial' screen";

	//display the 'Sign-up end' modal
	public static final String DISPLAY_SCREEN_SIGNUP_END = "Display the 'Sign-up end' modal";
}
