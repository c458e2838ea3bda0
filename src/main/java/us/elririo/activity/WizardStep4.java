/*
 * Fourth sign-up wizard step, listing the other parents between children and protectors; Next
 * opens step 5 without checking anything.
 */
package us.elririo.activity;

import us.elririo.R;
import us.elririo.system.Intentor;

/**
 * Fourth sign-up wizard step: the other parents.
 */
public class WizardStep4 extends WizardMembersStep {

	private static final String TAG = "AlertUsWizardStep4";

	public WizardStep4() {
		super(R.layout.wizard_step_4, "Sign up - Parents", R.string.tab_parents, 4, R.string.tab_children,
				R.string.tab_protectors);
	}

	@Override
	public void onNext() {
		Intentor.wizardStep5(this);
	}
}
