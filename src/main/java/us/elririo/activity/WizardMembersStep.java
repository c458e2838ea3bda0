package us.elririo.activity;

import android.app.Activity;
import android.content.Intent;

import us.elririo.activity.contact.Contact;
import us.elririo.model.MemberModel;
import us.elririo.system.Intentor;
import us.elririo.view.MemberGridFragment;

/**
 * Sign-up wizard step listing the family's members of one type (steps 3 to 5). The plus tile
 * adds one, from the contacts or entered by hand; tapping a member edits it.
 */
public abstract class WizardMembersStep extends BaseWizardStep implements MemberGridFragment.OnMemberSelected {

	WizardMembersStep(int layout, String screenLabel, int title, int step, int previousTitle, int nextTitle) {
		super(layout, screenLabel, title, step, previousTitle, nextTitle);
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
		// The contact selector hands back the chosen contact, or none for "enter manually"; the
		// new member is then completed in the member editor.
		if (requestCode == 9) {
			if (resultCode == RESULT_OK && data != null) {
				showMemberDetails(this, data);
			}
		} else {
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
}
