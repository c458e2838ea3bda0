package us.elririo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import us.elririo.system.Intentor;

/**
 * Screen that needs a session. Without one it runs the splash screen, which restores a saved
 * session, and then the welcome screen; backing out of the welcome screen closes this screen.
 * onReady runs whenever the screen comes to the front with a session.
 */
public class BaseSessionActivity extends BaseActivity {

    private static final String TAG = "AlertUsBaseSessionActivity";

    private static final String STATE_WAITING = "us.elririo.BaseSessionActivity.STATE_WAITING";

    /**
     * Request code of the splash or welcome screen started by this screen, 0 when none runs.
     */
    private int mWaitingFor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mWaitingFor = savedInstanceState.getInt(STATE_WAITING);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_WAITING, mWaitingFor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing() || mWaitingFor != 0) {
            return;
        }
        if (isSessionReady()) {
            onReady();
        } else {
            Log.d(TAG, "No session, starting the splash screen");
            mWaitingFor = 3;
            Intentor.splashScreen(this);
        }
    }

    /**
     * True when a family is logged in.
     */
    protected boolean isSessionReady() {
        return !getAlertUs().needLogin();
    }

    /**
     * Runs each time the screen comes to the front with a session.
     */
    protected void onReady() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mWaitingFor == 0 || requestCode != mWaitingFor) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        mWaitingFor = 0;
        if (requestCode == 3) {
            // The splash screen restored what it could; without a session the user logs in or
            // signs up.
            if (!isSessionReady()) {
                mWaitingFor = 1;
                Intentor.welcome(this);
            }
        } else if (resultCode != RESULT_OK) {
            // Left the welcome screen without logging in.
            finish();
        }
    }
}
