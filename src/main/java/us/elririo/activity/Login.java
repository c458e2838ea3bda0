/*
 * Login screen that sends the typed email and password to the API through a background controller.
 * When the family comes back, it shows a toast, opens member selection and records a Flurry
 * dashboard event tagged with the login source. A failed login keeps the user here and reveals the
 * forgot-password button. Google Analytics gets a screen view on each start and Flurry gets an
 * event on each resume.
 */
package us.elririo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.network.RequestException;

import java.util.Map;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.contact.Country;
import us.elririo.model.FamilyModel;
import us.elririo.system.API;
import us.elririo.system.BaseForegroundController;
import us.elririo.system.FlurryEvents;
import us.elririo.system.Intentor;

public class Login extends BaseActivity {

	private static final String SCREEN_LABEL = "Log-in";
	private static final String TAG = "AlertUsLogin";
	private Button btnLogin;
	private EditText edtEmail;
	private EditText edtPassword;

	/**
	 * The controller's input is the email and password strings, and its output is the family model
	 * from the login call.
	 */
	private static class LoginController extends BaseForegroundController<String, FamilyModel> {

		public LoginController(
				BaseActivity activity) {
			super(activity);
		}

		@Override
		public FamilyModel doInBackground(String... args) throws RequestException {
			Country.prepareCountries(mContext);
			return API.login((AlertUs) mContext.getApplication(), args[0], args[1]);
		}
		
		@Override
		public void onBackgroundJobComplete(FamilyModel result) {
			Toast.makeText(mContext, "Logged in!!", Toast.LENGTH_LONG).show();
			Intentor.selectMember(mContext);
			Map<String, String> params = AlertUs.getFlurryParams();
			params.put("Dashboard_Source", FlurryEvents.DASHBOARD_SOURCE_LOGIN);
			FlurryAgent.onEvent(FlurryEvents.DASHBOARD_DISPLAY, params);
		}
		
		@Override
		public void onFailure(RequestException exception) {
			super.onFailure(exception);
			
			if (mContext != null) {
			  mContext.findViewById(R.id.btnForgotPassword).setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		btnLogin = (Button) findViewById(R.id.btnLogin);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action clicks the login button, but true is returned for every
				// action, so the field consumes all editor actions.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					btnLogin.performClick();
				}
				return true;
			}
		});
	    AlertUs.getGaTracker().set( Fields.SCREEN_NAME, SCREEN_LABEL);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AlertUs.getGaTracker().send(MapBuilder.createAppView().build());
	}

  @Override
  protected void onResume() {
    super.onResume();
    FlurryAgent.onEvent(FlurryEvents.LOGIN_DISPLAY);
  }
  
	/**
	 * Both fields are read as typed, with no trimming or empty check, and each tap creates a fresh
	 * controller.
	 */
	public void onLogin(View v) {
		new AsyncManager<>(
				new LoginController(this))
		   .execute(edtEmail.getText().toString(), edtPassword.getText().toString());
	}
	
	public void onForgotPassword(View v) {
	  Intentor.openRetrievePassword(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // A result for request code 2 is passed on to this screen's caller and closes it; other
	  // codes go to the base handling.
	  switch (requestCode) {
	  case 2:
	    setResult(resultCode);
	    finish();
	    break;
	  default:
	    super.onActivityResult(requestCode, resultCode, data);
	  }
	}
}
