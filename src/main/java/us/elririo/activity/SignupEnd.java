/*
 * Shows the last signup step, with the family email and the password kept in preferences. The
 * button runs SignupCtrl in the foreground. SignupCtrl reads the family feed and checks each
 * member status for a logged-in member with a location that is either a child or not in the cached
 * family. If any status matches, it clears the stored password and the cached family and finishes
 * with RESULT_OK. Otherwise it shows SignupEndDialog.
 */
package us.elririo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.network.RequestException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.dialog.SignupEndDialog;
import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;
import us.elririo.model.MemberStatusModel;
import us.elririo.system.API;
import us.elririo.system.BaseForegroundController;
import us.elririo.system.FlurryEvents;
import us.elririo.system.Preferences;

public class SignupEnd extends BaseSessionActivity {

	private static final String TAG = "AlertUsSignupEnd";

	private TextView tvEmail, tvPassword;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_end);

		tvEmail = (TextView) findViewById(R.id.tvEmail);
		tvPassword = (TextView) findViewById(R.id.tvPassword);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.logEvent(FlurryEvents.DISPLAY_SCREEN_SIGNUP_END);
	}

	@Override
	protected void onReady() {
		super.onReady();

		FamilyModel family = AlertUs.getInstance().getFamily();

		tvEmail.setText(family.getEmail());
		// TODO call preferences in BG thread
		tvPassword.setText(Preferences.read(this, Preferences.PASSWORD));
	}

	public void onSignupEnd(View v) {
		// Each tap builds a new SignupCtrl, so its flag starts false on every run.
		new AsyncManager<Void, Void>(new SignupCtrl(this)).execute();
	}

	private static class SignupCtrl extends BaseForegroundController<Void, Void> {

		/**
		 * Set in doInBackground and read in onBackgroundJobComplete; it stays true once any status
		 * matches.
		 */
		private boolean oneChildActiveSession = false;

		public SignupCtrl(final BaseActivity context) {
			super(context);
		}

		@Override
		public Void doInBackground(Void... args) throws RequestException {
			String feed = API.getFamilyFeedAsString();
			FamilyModel family = AlertUs.getInstance().getFamily();
			try {
				JSONArray jsStatuses = new JSONObject(feed).getJSONArray("member_statuses");
				MemberStatusModel status;
				MemberModel member;
				for (int i = 0; i < jsStatuses.length(); i++) {
					status = MemberStatusModel.getNewInstance(jsStatuses.getJSONObject(i));
					member = family.getMember(status.getMemberId());
					// A status counts only if it is logged in and has a location, and its member
					// is either missing from the cached family or a CHILD. A logged-in protector
					// with a location does not count.
					if (status.isLoggedIn() && status.getLocation() != null && (member == null || MemberModel.MemberType.CHILD == member.getType())) {
						oneChildActiveSession = true;
					}
				}
			} catch (JSONException e) {
				// JSON errors are rethrown as a RequestException with code 600, so they take the
				// controller's request-failure path.
				throw new RequestException(600, e);
			}
			return null;
		}

		@Override
		public void onBackgroundJobComplete(Void arg) {
			if (oneChildActiveSession) {
				// The stored password is overwritten with an empty string before the cached family
				// is cleaned and the activity returns RESULT_OK.
				Preferences.write(mContext, Preferences.PASSWORD, "");
				AlertUs.getInstance().cleanFamily();
				mContext.setResult(Activity.RESULT_OK);
				mContext.finish();
			} else {
				SignupEndDialog.getInstance().show(mContext.getSupportFragmentManager(), "SignupEndDialog");
			}
		}
	}
}
