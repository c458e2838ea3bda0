package us.elririo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

import com.crashlytics.android.Crashlytics;

import us.elririo.AlertUs;
import us.elririo.system.Intentor;

/**
 * Starts crash reporting with a device user-agent string, then sends the user to the dashboard
 * once the session is ready.
 */
public class DashboardBase extends BaseSessionActivity {

    private static final String TAG = "AlertUsDashboardBase";

    private static final String KEEN_PROJECT_ID = "YOUR_KEEN_PROJECT_ID";
    private static final String KEEN_READ_KEY = "YOUR_KEEN_READ_KEY";
    private static final String KEEN_WRITE_KEY = "YOUR_KEEN_WRITE_KEY";
    
    /**
     * Shared across the process and rebuilt every time onCreate runs.
     */
    private static String USER_AGENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        
        initUserAgent(this);
        // The user agent is null when building it failed.
        if (USER_AGENT != null) {
            Crashlytics.setUserIdentifier(USER_AGENT);
        }
    }
    
    public static void initUserAgent(Activity activity) {
        USER_AGENT = getUserAgent(activity);
    }
    
    public static String getUserAgent(Activity activity) {
        // Stays null if anything below throws, because the outer catch swallows every exception.
        String userAgent = null;
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String version = Build.VERSION.RELEASE;
            Display display = activity.getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            // Avoids repeating the brand when the model name already includes it. For example,
            // manufacturer "acme" with model "X1" gives "Acme X1".
            if (model.startsWith(manufacturer)) {
                model = capitalize(model);
            } else {
                model = capitalize(manufacturer) + " " + model;
            }
            String appVer = "";
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                appVer = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(DashboardBase.TAG, e);
            }
            // The format is "Alert.Us/<versionName> (<model>; Android <release>;
            // <height>*<width>)". Note that height comes before width.
            userAgent = "Alert.Us/" + appVer + " ("  + model + "; Android " + version + "; " + height + "*" + width + ")";
        } catch (Exception e) {
        }
        return userAgent;
    }
    
    private static String capitalize(String s) {
        // Null or empty input returns an empty string. Otherwise only the first character is
        // upper-cased.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * The dashboard is a member's, so a family session without a logged-in member (as a sign-up
     * leaves it) leads to the welcome screen.
     */
    @Override
    protected boolean isSessionReady() {
        return getAlertUs().isUserLogged();
    }

    @Override
    protected void onReady() {
        super.onReady();

        Log.v(TAG, "onReady");
        Intentor.showDashboard(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        try {
        	super.onPostCreate(savedInstanceState);
        } catch(IllegalStateException e){
        	// Nothing we can do, so swallow the exception.
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, String.format("onActivityResult(request=%d, result=%d)", requestCode, resultCode));

        switch (requestCode) {
            // For request code 8, this activity finishes only once no login is needed. Otherwise
            // it stays open.
            case 8:
                if (!AlertUs.getInstance().needLogin()) {
                    // Already logged in, so just finish this activity.
                    Log.d(TAG, "App is finishing");
                    finish();
                }
                break;
            // A login through the welcome screen opened the dashboard from member selection, so
            // the welcome screen's result stands for the dashboard's.
            case 1:
                if (resultCode == RESULT_OK && !AlertUs.getInstance().needLogin()) {
                    finish();
                    break;
                }
            default:
                // Other request codes go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

}
