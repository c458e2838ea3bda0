/*
 * First sign-up wizard step, where the family name is entered. The name is pre-filled from the
 * FamilyModel held by AlertUs. onNext can be reached from the keyboard Done action, the next menu
 * item or a left swipe. It stores a non-empty name in that model, saves the family as JSON in
 * Preferences and moves on to step 2. Back, the up button and a right swipe show the exit
 * confirmation dialog instead of closing. Results for request code 7 that are OK or
 * RESULT_FIRST_USER are passed on and finish this step as well.
 */
package us.elririo.activity;

import android.content.Intent;
import android.gesture.GestureLibrary;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import org.json.JSONException;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.dialog.ExitSignupWizzardDialog;
import us.elririo.model.FamilyModel;
import us.elririo.system.IOnResultListener;
import us.elririo.system.Intentor;
import us.elririo.system.Preferences;
import us.elririo.view.FamilyNameEditor;

public class WizardStep1 extends BaseFamilySessionActivity implements IOnResultListener<FamilyModel>, WizardHelper.SwipeListener  {
	
	private static final String TAG = "AlertUsNewMember";
    
    private static final String SCREEN_LABEL = "Sign up - Family name";
	
    private EditText nameEdit;
    private GestureLibrary mLibrary;
	private FamilyNameEditor mEditor;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_step_1);

		nameEdit = (EditText) findViewById(R.id.edtFamilyName);
		if (AlertUs.getInstance().getFamily().getName() != null) {
			nameEdit.setText(AlertUs.getInstance().getFamily().getName());
		}
		nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onNext();
				}
				// Returning false keeps the editor's default Done handling after onNext runs.
				return false;
			}
		});
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        WizardHelper gestures = new WizardHelper();
        // Step 1 has no previous step, so only the next part of the header shows, numbered 2.
        gestures.setStepTitle(R.string.family_name, 1, WizardHelper.NO_STEP, R.string.wizard_your_info, this);
        gestures.addSwipeListener(this, this);

        AlertUs.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);        
	}
	
	@Override
	protected void onReady() {
		super.onReady();
	}
   	
  	@Override
  	protected void onStart() {
  	      super.onStart();
          AlertUs.getGaTracker().send(MapBuilder.createAppView().build());	    	      	
  	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only OK and RESULT_FIRST_USER close this step with the same code. Any other result, such
		// as a cancel, leaves the user on step 1.
		case 7 :
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else if (resultCode == RESULT_FIRST_USER) {
				setResult(resultCode);
				finish();
			}
			break;
		default :
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // The menu is inflated from the wizard_step_2 resource; its menu_next item calls onNext.
        getSupportMenuInflater().inflate(R.menu.wizard_step_2, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == android.R.id.home) {
    		ExitSignupWizzardDialog.getInstance().show(getSupportFragmentManager(), "ExitSignup");
    	} else if (item.getItemId() == R.id.menu_next) {
    		this.onNext();
    	}
    	
        // Both handled items are still passed to super, and its return value is used.
        return super.onOptionsItemSelected(item);
    }
    
    public void onNext() {
		// Any non-empty text passes this check, including text made only of spaces.
		if (nameEdit.getText().toString().length() > 0) {
			AlertUs.getInstance().getFamily().setName(nameEdit.getText().toString());
			try {
				// The whole family is saved under SIGNUPFAMILY. A JSONException is only logged,
				// and the wizard still advances.
				Preferences.write(this, Preferences.SIGNUPFAMILY, AlertUs.getInstance().getFamily().getJSONofFamily().toString());
			} catch (JSONException e) {
				Log.w(TAG, e);
			}
			Intentor.wizardStep2(this);
		} else {
			Toast.makeText(this, getResources().getString(R.string.missing_family_name), Toast.LENGTH_SHORT).show();
		}    	
    }
    
	@Override
	public void onDownloaded(FamilyModel result) {
		// A downloaded family skips the name check and goes straight to step 2.
		Intentor.wizardStep2(this);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so back never closes this step directly; the exit
		// dialog handles it.
		overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
		ExitSignupWizzardDialog.getInstance().show(getSupportFragmentManager(), "ExitSignup");
	}

	@Override
	public void onLeft() {
		// A left swipe acts like next, so an empty name still only shows the toast.
		this.onNext();
	}
	
	@Override
	public void onRight() {
		this.onBackPressed();
	}
		
}
