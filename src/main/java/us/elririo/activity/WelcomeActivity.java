/*
 * Start screen that offers login or sign-up, with the action bar hidden. When Preferences records
 * that a sign-up was started, it opens the ContinueSignUp dialog. Each button sends a Google
 * Analytics event and then starts the login or sign-up flow through Intentor.
 */
package us.elririo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.dialog.ContinueSignUp;
import us.elririo.system.Intentor;
import us.elririo.system.Preferences;

public class WelcomeActivity extends BaseActivity {

	private static final String TAG = "AlertUsWelcomeActivity";
    
    private static final String SCREEN_LABEL = "Splash";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getSupportActionBar().hide();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.welcome);

		if (Preferences.readBoolean(this, Preferences.ISSIGNUPSTARTED)) {
			ContinueSignUp.getInstance().show(getSupportFragmentManager(), "ContinueSignUp");
		}
		
		AlertUs.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
	}
   	
  	@Override
  	protected void onStart() {
  	      super.onStart();
          AlertUs.getGaTracker().send(MapBuilder.createAppView().build());	    	  
  	}    	
	
    // BUTTON HANDLERS
    public void onLogin(View view) {
        EasyTracker easyTracker = EasyTracker.getInstance(this);
    	easyTracker.send(MapBuilder.createEvent(
			"ui_action",     // Event category (required)
   			"button_press",  // Event action (required)
   			"log_in",   // Event label
   			null)            // Event value
	   .build()
   );    	    	
		Intentor.login(this);    	
    }

    public void onSignup(View view) {
    	EasyTracker easyTracker = EasyTracker.getInstance(this);
    	easyTracker.send(MapBuilder.createEvent(
			"ui_action",     // Event category (required)
   			"button_press",  // Event action (required)
   			"sign_up",   // Event label
   			null)            // Event value
	   .build()
    	);
		Intentor.signup(this);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked, so any child that returns RESULT_OK passes its code and
		// data up and closes this screen. Any other result code leaves the welcome screen open.
		if (resultCode == RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}        
    
}
