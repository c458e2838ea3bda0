/*
 * A splash activity that hides the action bar and runs InitCtrl. If a family OID is stored,
 * InitCtrl loads that family. If a member OID is also stored, it restores the member, logs an
 * automatic dashboard display, loads zones and the family feed, and registers for GCM on the
 * server when needed. Country data and the minimal protector count are loaded on every run. The
 * activity finishes with RESULT_OK on success and RESULT_CANCELED on failure.
 */
package us.elririo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.network.RequestException;

import java.util.ArrayList;
import java.util.Map;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.contact.Country;
import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;
import us.elririo.system.API;
import us.elririo.system.BaseActivityController;
import us.elririo.system.FlurryEvents;
import us.elririo.system.PaymentRequiredException;
import us.elririo.system.Preferences;

public class SplashScreen extends BaseActivity {

	private static final String TAG = "AlertUsSplashScreen";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The action bar is hidden before super.onCreate and before the layout is set.
		getSupportActionBar().hide();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		new AsyncManager<Void, Void>(new InitCtrl(this)).execute();
		Log.d(TAG, "onCreate");
	}

	public static class InitCtrl extends BaseActivityController<Void, Void> {

		public InitCtrl(BaseActivity context) {
			super(context);
		}

		@Override
		public void onPreExecute() throws RequestException {

		}

		@Override
		public Void doInBackground(Void... args) throws RequestException {
			AlertUs app = mContext.getAlertUs();
			String familyOID = Preferences.read(mContext, Preferences.FAMILY_OID);
			String memberOID = Preferences.read(mContext, Preferences.MEMBER_OID);
			if (familyOID != null) {
				FamilyModel f = API.getFamily(app, familyOID);
				if (memberOID != null) {
					MemberModel member = f.getMember(memberOID);
					app.setMember(member);
					final Map<String, String> parameters = AlertUs.getFlurryParams();
					parameters.put("Dashboard_Source", FlurryEvents.DASHBOARD_SOURCE_AUTO);
					FlurryAgent.onEvent(FlurryEvents.DASHBOARD_DISPLAY, parameters);
					try {
						API.getZones(app);
					} catch (PaymentRequiredException e) {
						app.setZoneList(new ArrayList<>());
					}
					API.getFamilyFeed();
					// The registration id is sent only when this device is registered with GCM but
					// not yet recorded on the server.
					if (GCMRegistrar.isRegistered(mContext) && !GCMRegistrar.isRegisteredOnServer(mContext)) {
						API.registerForGCM(member, GCMRegistrar.getRegistrationId(mContext));
					}
				}
			}
			// Runs whether or not a session was restored.
			Country.prepareCountries(mContext);
			AlertUs.getInstance().setMinimalProtectorsCount(API.getMinimalProtectorsCount());
			return null;
		}

		@Override
		public void onBackgroundJobComplete(Void result) {
			mContext.setResult(Activity.RESULT_OK);
			mContext.finish();
		}

		@Override
		public void onFailure(RequestException e) {
			// The base failure handling runs first, then the activity returns RESULT_CANCELED.
			super.onFailure(e);
			mContext.setResult(Activity.RESULT_CANCELED);
			mContext.finish();
		}
	}
}
