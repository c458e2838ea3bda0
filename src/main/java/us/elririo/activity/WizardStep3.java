/*
 * Third sign-up wizard step, listing the children between "your info" and "parents"; Next opens
 * step 4 without checking anything.
 */
package us.elririo.activity;

import us.elririo.R;
import us.elririo.system.Intentor;

/**
 * Third sign-up wizard step: the children.
 */
public class WizardStep3 extends WizardMembersStep {

	private static final String TAG = "AlertUsWizardStep3";

	public WizardStep3() {
		super(R.layout.wizard_step_3, "Sign up - Children", R.string.tab_children, 3, R.string.wizard_your_info,
				R.string.tab_parents);
	}

	@Override
	public void onNext() {
		Intentor.wizardStep4(this);
	}
}
