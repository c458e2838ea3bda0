package us.elririo.activity;

import android.os.Bundle;

import us.elririo.R;
import us.elririo.model.MemberModel;
import us.elririo.system.IOnResultListener;
import us.elririo.system.Intentor;
import us.elririo.view.MemberDetailFragment;

/**
 * Second sign-up wizard step: the details of the parent who signs up.
 */
public class WizardStep2 extends BaseWizardStep implements IOnResultListener<MemberModel> {

	private static final String TAG = "AlertUsWizardStep2";

	private MemberDetailFragment mMemberView;

	public WizardStep2() {
		super(R.layout.wizard_step_2, "Sign up - Your info", R.string.wizard_your_info, 2, R.string.family_name,
				R.string.tab_children);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMemberView = (MemberDetailFragment) getSupportFragmentManager().findFragmentById(R.id.memberDetail);
		mMemberView.setMemberType(MemberModel.MemberType.PARENT);
		mMemberView.setCurrentUser(true);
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

	/**
	 * The fragment checks the fields and adds the member to the family, then reports it here.
	 */
	@Override
	public void onNext() {
		mMemberView.store(this, this);
	}

	@Override
	public void onDownloaded(MemberModel result) {
		Intentor.wizardStep3(this);
	}
}
