package us.elririo.activity;

import android.content.BroadcastReceiver;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import us.elririo.AlertUs;
import us.elririo.system.ControllersContainer;
import us.elririo.system.IControllersContainer;

/**
 * Base of every screen: gives access to the application, keeps the screen's running controllers
 * across configuration changes and the local broadcast receivers it registered.
 */
public class BaseActivity extends SherlockFragmentActivity {

    private static final String TAG = "AlertUsBaseActivity";

    private ControllersContainer mControllersContainer;

    /**
     * Actions each receiver is registered for, so a receiver registered again on every resume is
     * registered only once.
     */
    private Map<BroadcastReceiver, Set<String>> mReceivers = new HashMap<BroadcastReceiver, Set<String>>();

    public AlertUs getAlertUs() {
        return (AlertUs) getApplication();
    }

    /**
     * Created on first use, since controllers may be built before onCreate has run (from XML
     * fragments or before super.onCreate).
     */
    public IControllersContainer getControllersContainer() {
        if (mControllersContainer == null) {
            mControllersContainer = new ControllersContainer(this);
        }
        return mControllersContainer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reattaches the controllers retained by the previous instance before anything else runs.
        getControllersContainer();
        super.onCreate(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return mControllersContainer == null ? null : mControllersContainer.onRetainNonConfigurationInstance();
    }

    /**
     * The receiver stays registered until this screen is destroyed.
     */
    public void registerLocalReceiver(BroadcastReceiver receiver, String action) {
        Set<String> actions = mReceivers.get(receiver);
        if (actions == null) {
            actions = new HashSet<String>();
            mReceivers.put(receiver, actions);
        }
        if (actions.add(action)) {
            getAlertUs().registerLocalReceiver(receiver, action);
        }
    }

    @Override
    protected void onDestroy() {
        for (BroadcastReceiver receiver : mReceivers.keySet()) {
            getAlertUs().unregisterLocalReceiver(receiver);
        }
        mReceivers.clear();
        super.onDestroy();
    }
}
