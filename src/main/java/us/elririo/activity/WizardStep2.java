package us.elririo.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.MapBuilder;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.dialog.ExitSignupWizzardDialog;
import us.elririo.model.MemberModel;
import us.elririo.system.IOnResultListener;
import us.elririo.system.Intentor;
import us.elririo.view.MemberDetailFragment;

/**
 * Second sign-up wizard step: the details of the parent who signs up.
 */
public class WizardStep2 extends BaseFamilySessionActivity implements IOnResultListener<MemberModel>, WizardHelper.SwipeListener {

	private static final String TAG = "AlertUsWizardStep2";

	private static final String SCREEN_LABEL = "Sign up - Your info";

	private MemberDetailFragment mMemberView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_step_2);

		mMemberView = (MemberDetailFragment) getSupportFragmentManager().findFragmentById(R.id.memberDetail);
		mMemberView.setMemberType(MemberModel.MemberType.PARENT);
		mMemberView.setCurrentUser(true);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		WizardHelper gestures = new WizardHelper();
		gestures.setStepTitle(R.string.wizard_your_info, 2, R.string.family_name, R.string.tab_children, this);
		gestures.addSwipeListener(this, this);

		AlertUs.getGaTracker().set("&cd", SCREEN_LABEL);
	}

	@Override
	protected void onReady() {
		super.onReady();
		// Coming back to this step shows the details already given.
		for (MemberModel member : getAlertUs().getFamily().getMembers()) {
			if (member.isCurrentUser()) {
				mMemberView.setMember(member);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AlertUs.getGaTracker().send(MapBuilder.createAppView().build());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A later step that finished (RESULT_OK) or left the wizard (1) closes this step too.
		case 7 :
			if (resultCode == RESULT_OK || resultCode == 1) {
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
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The fragment checks the fields and adds the member to the family, then reports it here.
	 */
	public void onNext() {
		mMemberView.store(this, this);
	}

	@Override
	public void onDownloaded(MemberModel result) {
		Intentor.wizardStep3(this);
	}

	@Override
	public void onBackPressed() {
		overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
		ExitSignupWizzardDialog.getInstance().show(getSupportFragmentManager(), "ExitSignup");
	}

	@Override
	public void onLeft() {
		this.onNext();
	}

	/**
	 * Swiping right goes back to the previous step.
	 */
	@Override
	public void onRight() {
		finish();
		overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
	}
}
