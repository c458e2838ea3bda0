package us.elririo.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.dialog.ExitSignupWizzardDialog;

/**
 * A sign-up wizard step after the first, as WizardStep1 does it: the step header with swipes,
 * Next in the menu, and leaving the wizard through ExitSignupWizzardDialog on Home or Back.
 */
public abstract class BaseWizardStep extends BaseFamilySessionActivity implements WizardHelper.SwipeListener {

	private final int mLayout;
	private final String mScreenLabel;
	private final int mTitle;
	private final int mStep;
	private final int mPreviousTitle;
	private final int mNextTitle;

	/**
	 * @param layout the step's layout, with the WizardHelper header
	 * @param title the step's name, with its number and the names of the steps around it
	 */
	BaseWizardStep(int layout, String screenLabel, int title, int step, int previousTitle, int nextTitle) {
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

		AlertUs.getGaTracker().set(Fields.SCREEN_NAME, mScreenLabel);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AlertUs.getGaTracker().send(MapBuilder.createAppView().build());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A later step that finished (RESULT_OK) or left the wizard (1) closes this step too.
		if (requestCode == 7) {
			if (resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER) {
				setResult(resultCode);
				finish();
			}
		} else {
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
