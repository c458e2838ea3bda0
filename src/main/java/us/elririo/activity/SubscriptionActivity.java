/*
 * Shows the family's trial usage and lets the user buy a monthly or yearly subscription. onCreate
 * binds the views and creates a BillingService bound to this activity. It shows a toast when
 * "subs" billing is unsupported and stores a static weak reference to itself. onReady later fills
 * the alert and time summaries from the FamilyModel. The purchase buttons send requests through
 * the BillingService, and the static showBuyPage uses the stored reference to launch the billing
 * IntentSender, so it needs an instance that has passed onCreate and not yet reached onDestroy.
 */
package us.elririo.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.billing.BillingConstants;
import us.elririo.billing.BillingService;
import us.elririo.dialog.TrialDetailDialog;
import us.elririo.model.FamilyModel;
import us.elririo.system.FlurryEvents;
import us.elririo.system.Intentor;
import us.elririo.system.Utils;

public class SubscriptionActivity extends BaseSessionActivity {

	private static final String TAG = "AlertUsSubscriptionActivity";

    private static final String SCREEN_LABEL = "Subscription screen";

    private BillingService mBillingService;
    private TextView txtAlertsSummary;
    private TextView txtTimeSpentSummary;
    private View imgTrialAlerts;
    private ProgressBar prbSpentTime;
    
    /**
     * Static so that showBuyPage, which has no instance, can reach the live screen. Weak so that
     * this field does not keep a destroyed activity in memory. It is set in onCreate and cleared
     * in onDestroy.
     */
    private static WeakReference<SubscriptionActivity> mInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	getSupportActionBar().setIcon(R.drawable.ic_actionbar_top_settings);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription);
        txtAlertsSummary = (TextView)findViewById(R.id.txtAlertsSummary);
        txtTimeSpentSummary = (TextView)findViewById(R.id.txtTimeSpentSummary);
 		prbSpentTime = (ProgressBar)findViewById(R.id.prbTimeSpent);
 		imgTrialAlerts = findViewById(R.id.imgTrialAlerts);
 		mBillingService = new BillingService();
        mBillingService.setContext(this);
        // The check runs once, at creation. A false result only shows a toast; the buttons are not
        // disabled, and each later refused request shows the same toast.
        if (!mBillingService.checkBillingSupported("subs")) {
            onSubscriptionsUnavailable();
        }
        mInstance = new WeakReference<SubscriptionActivity>(this);
        
        // The screen name is set on the tracker here, so the app view sent from onStart is
        // reported under this label.
        AlertUs.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);        
    }
    
  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  		boolean result = true;
  		switch (item.getItemId()) {
  			// Up opens settings through Intentor instead of finishing, and the item is reported as
  			// handled.
  			case android.R.id.home :
  				Intentor.startSettings(this, true);
  				break;
  			default : 
  				result = super.onOptionsItemSelected(item);
  		}
  		return result;
  	}
  	
  	@Override
  	protected void onStart() {
  	      super.onStart();
  	      FlurryAgent.logEvent(FlurryEvents.DISPLAY_SCREEN_TRIAL);
  	      AlertUs.getGaTracker().send(MapBuilder.createAppView().build());
  	}
  	
  	@Override
  	protected void onReady() {
  		super.onReady();
  		// trial info  
  		FamilyModel family = getAlertUs().getFamily();
  		long spent = family.getSpentTime(); 
  		// The percentage is computed in float so the division keeps its fraction. For example,
  		// 1800 spent of 3600 total gives 50. Spent time above the total gives more than 100, which
  		// the next line caps. A total of 0 gives 0 when spent is 0, and otherwise a huge value
  		// that is also capped to 100.
  		int percent = (int)((float)spent / family.getTotalTime() * 100);
  		if (percent > 100) percent = 100;
  		// Used alerts are total minus remaining. With 3 total and 1 remaining, the string receives
  		// 2 and 3.
  		txtAlertsSummary.setText(
  			getString(R.string.subscription_alerts_summary, 
  				family.getTotalAlerts() - family.getRemainingAlerts(), 
  				family.getTotalAlerts())
  		); 		
  		long totalTime = family.getTotalTime();
  		// Spent time is capped at the total, so the text never shows more time used than granted.
  		// Both values are multiplied by 1000 before Utils.getTimeDelta formats them.
  		spent = Math.min(totalTime, spent);
  		txtTimeSpentSummary.setText(
  			getString(R.string.subscription_time_summary,
  				Utils.getTimeDelta(spent * 1000),
  				Utils.getTimeDelta(totalTime * 1000)
  			)
  		);
  		prbSpentTime.setProgress(percent);
  		// trial alerts

		switch (family.getRemainingAlerts()) {
			// Remaining counts of 0, 1 and 2 each have their own background. Any other count,
			// including 3 or more, gets the _3 drawable.
			case(0) : imgTrialAlerts.setBackgroundResource(R.drawable.bg_progress_bar_background_trial_alerts_0) ; break;
			case(1) : imgTrialAlerts.setBackgroundResource(R.drawable.bg_progress_bar_background_trial_alerts_1) ; break;
			case(2) : imgTrialAlerts.setBackgroundResource(R.drawable.bg_progress_bar_background_trial_alerts_2) ; break;				
			default : imgTrialAlerts.setBackgroundResource(R.drawable.bg_progress_bar_background_trial_alerts_3); 
		}			
  	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// After this call, showBuyPage gets null from the reference until another instance runs
    	// onCreate.
    	mInstance.clear();
    }

    private void onSubscriptionsUnavailable() {
        Toast.makeText(this, "We are sorry, subscriptions are not available on this device.", Toast.LENGTH_LONG).show();
    }
    
    /**
     * Called when the monthly subscription button is clicked. Starts a new
     * purchase request for the monthly subscription.
     *
     * @param v A subscription button.
     */
    public void onMonthSubscription(View v) {
        // A false result from requestPurchase is treated as subscriptions being unavailable.
        // Analytics are sent only when the request was accepted.
        if (!mBillingService.requestPurchase(BillingConstants.ALERT_US_MONTHLY, "subs", getAlertUs().getMemberID())) {
            onSubscriptionsUnavailable();
        } else {
            // flurry 
            Map<String, String> params = AlertUs.getFlurryParams();
            // The map returned by AlertUs.getFlurryParams gets a SUBSCRIPTION entry that records
            // which plan was picked.
            params.put("SUBSCRIPTION", "MONTH");
    		FlurryAgent.onEvent(FlurryEvents.SUBSCRIPTION_BUTTON, params);
            EasyTracker easyTracker = EasyTracker.getInstance(this);
    		easyTracker.send(MapBuilder.createEvent(
    				"ui_action",     // Event category (required)
    				"button_press",  // Event action (required)
    				"subsc_one_month",   // Event label
    				null)            // Event value
    		   .build()
    		);
        }
    }
    
    public void onYearSubscription(View v) {
        // Follows the same flow as onMonthSubscription, using the yearly product and the YEAR and
        // subsc_one_year labels.
        if (!mBillingService.requestPurchase(BillingConstants.ALERT_US_YEARLY, "subs", getAlertUs().getMemberID())) {
            onSubscriptionsUnavailable();
        } else {
            // flurry 
            Map<String, String> params = AlertUs.getFlurryParams();
            params.put("SUBSCRIPTION", "YEAR");
    		FlurryAgent.onEvent(FlurryEvents.SUBSCRIPTION_BUTTON, params);
            EasyTracker easyTracker = EasyTracker.getInstance(this);
    		easyTracker.send(MapBuilder.createEvent(
    				"ui_action",    // Event category (required)
    				"button_press", // Event action (required)
    				"subsc_one_year",   // Event label
    				null)           // Event value
    		   .build()
    		);
        }
    }

    public void onTrialDetail(View v) {
    	new TrialDetailDialog().show(getSupportFragmentManager(), "TrialDetailDialog");
    }
    
    /*
     * startIntentSender is invoked through reflection.
     */

    private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class, int.class
    };

    /**
     * Takes the activity from mInstance, so a SubscriptionActivity must exist between onCreate and
     * onDestroy. It calls Activity.startIntentSender by reflection, passing the pending intent's
     * IntentSender, the fill-in intent, and 0 for flagsMask, flagsValues and extraFlags. getMethod
     * finds this public method even though it is inherited. Any lookup or invocation exception
     * reaches the caller.
     */
    public static void showBuyPage(PendingIntent pendingIntent, Intent fillInIntent) throws Exception {
    	Activity activity = mInstance.get();
    	Method startIntentSender = 
    		activity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
		Object[] args = new Object[5];
		args[0] = pendingIntent.getIntentSender();
		args[1] = fillInIntent;
		args[2] = Integer.valueOf(0);
		args[3] = Integer.valueOf(0);
		args[4] = Integer.valueOf(0);
		startIntentSender.invoke(activity, args);
    }
}
