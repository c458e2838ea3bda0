package us.elririo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.MapBuilder;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.contact.Contact;
import us.elririo.dialog.ExitSignupWizzardDialog;
import us.elririo.model.MemberModel;
import us.elririo.system.Intentor;
import us.elririo.view.MemberGridFragment;

/**
 * Sign-up wizard step listing the family's members of one type (steps 3 to 5). The plus tile
 * adds one, from the contacts or entered by hand; tapping a member edits it.
 */
public abstract class WizardMembersStep extends BaseFamilySessionActivity implements MemberGridFragment.OnMemberSelected,
		WizardHelper.SwipeListener {

	private static final String TAG = "AlertUsWizardMembersStep";

	private final int mLayout;
	private final String mScreenLabel;
	private final int mTitle;
	private final int mStep;
	private final int mPreviousTitle;
	private final int mNextTitle;

	/**
	 * @param layout layout holding the MemberGridFragment of the step's member type
	 * @param title the step's name, with its number and the names of the steps around it
	 */
	WizardMembersStep(int layout, String screenLabel, int title, int step, int previousTitle, int nextTitle) {
		mLayout = layout;
		mScreenLabel = screenLabel;
		mTitle = title;
		mStep = step;
		mPreviousTitle = previousTitle;
		mNextTitle = nextTitle;
	}

	public abstract void onNext();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mLayout);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		WizardHelper gestures = new WizardHelper();
		gestures.setStepTitle(mTitle, mStep, mPreviousTitle, mNextTitle, this);
		gestures.addSwipeListener(this, this);

		AlertUs.getGaTracker().set("&cd", mScreenLabel);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AlertUs.getGaTracker().send(MapBuilder.createAppView().build());
	}

	@Override
	public void onMemberSelected(MemberModel member, MemberGridFragment sender) {
		if (member != null) {
			Intentor.viewMember(this, member);
		} else {
			Intentor.startMemberCreation(this, sender.getMemberType(), true);
		}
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
		// The contact selector hands back the chosen contact, or none for "enter manually"; the
		// new member is then completed in the member editor.
		case 9 :
			if (resultCode == RESULT_OK && data != null) {
				showMemberDetails(this, data);
			}
			break;
		default :
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Opens the member editor for each contact in the selector's result, or an empty one for
	 * "enter manually". The result carries the extras the selector was started with.
	 */
	static void showMemberDetails(Activity parent, Intent data) {
		MemberModel.MemberType type = (MemberModel.MemberType) data.getSerializableExtra("us.elririo.EXTRA_MEMBER_TYPE");
		boolean fromSignup = data.getBooleanExtra("us.elririo.EXTRA_FROM_SIGNUP", false);
		Contact[] contacts = Contact.intentToArray(data);
		if (contacts == null || contacts.length == 0) {
			Intentor.showMemberDetail(parent, type, fromSignup);
		} else {
			for (Contact contact : contacts) {
				Intentor.showMemberDetail(parent, type, fromSignup, contact.getName(), contact.getMail(),
						contact.getPhone(), contact.code);
			}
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
