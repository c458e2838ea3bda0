package us.elririo.activity;

import android.app.Activity;

import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.network.RequestException;

import us.elririo.R;
import us.elririo.model.FamilyModel;
import us.elririo.system.API;
import us.elririo.system.BaseForegroundController;
import us.elririo.system.Intentor;
import us.elririo.system.Preferences;

/**
 * Last sign-up wizard step: the protectors. Next creates the family on the server.
 */
public class WizardStep5 extends WizardMembersStep {

	private static final String TAG = "AlertUsWizardStep5";

	public WizardStep5() {
		super(R.layout.wizard_step_5, "Sign up - Protectors", R.string.tab_protectors, 5, R.string.tab_parents,
				WizardHelper.NO_STEP);
	}

	@Override
	public void onNext() {
		new AsyncManager<>(new SignupCtrl(this)).execute(getAlertUs().getFamily());
	}

	/**
	 * Sends the family built in the wizard; once created, the sign-up is over and SignupEnd shows
	 * while every wizard step closes.
	 */
	private static class SignupCtrl extends BaseForegroundController<FamilyModel, FamilyModel> {

		public SignupCtrl(BaseActivity context) {
			super(context);
		}

		@Override
		public FamilyModel doInBackground(FamilyModel... args) throws RequestException {
			return API.signup(mContext.getAlertUs(), args[0]);
		}

		@Override
		public void onBackgroundJobComplete(FamilyModel result) {
			Preferences.writeBoolean(mContext, Preferences.ISSIGNUPSTARTED, false);
			Intentor.wizardStepSignupEnd(mContext);
			mContext.setResult(Activity.RESULT_OK);
			mContext.finish();
		}
	}
}
