/*
 * Shows four checkboxes that reflect which security goals the current family meets. createView
 * only inflates the layout and keeps the checkboxes. onResume then fills them from the family held
 * by the AlertUs singleton through setup, so the ticks are refreshed each time the dialog returns
 * to the foreground.
 */
package us.elririo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.model.FamilyModel;

public class SecurityPotentialDialog extends BaseDialogFragment {

	private static final String TAG = "AlertUsSecurityPotentialDialog";
	private CheckBox chkActiveSubscription, chkFiveProtectors, chkOneChild, chkTwoZones;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View v = inflater.inflate(R.layout.dialog_security_potential, null);
		chkActiveSubscription = (CheckBox) v.findViewById(R.id.chkActiveSubscription);
		chkFiveProtectors = (CheckBox) v.findViewById(R.id.chkFiveProtectors);
		chkOneChild = (CheckBox) v.findViewById(R.id.chkOneChild);
		chkTwoZones = (CheckBox) v.findViewById(R.id.chkTwoZones);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// setup needs the checkbox fields, so it can only run after createView has assigned them.
		// Calling it earlier throws NullPointerException.
		setup(AlertUs.getInstance().getFamily());
	}
	
	/**
	 * Each checkbox is ticked when getSecurityGroup reports that goal as met for the given family.
	 * f must not be null.
	 */
	public void setup(FamilyModel f) {
		chkActiveSubscription.setChecked(f.getSecurityGroup(FamilyModel.SecurityPotential.ACTIVE_SUBSCRIPTION));
		chkOneChild.setChecked(f.getSecurityGroup(FamilyModel.SecurityPotential.FIRST_CHILD));
		chkFiveProtectors.setChecked(f.getSecurityGroup(FamilyModel.SecurityPotential.FIVE_PROTECTORS));
		chkTwoZones.setChecked(f.getSecurityGroup(FamilyModel.SecurityPotential.TWO_SAFE_ZONES));
	}
	
	public static SecurityPotentialDialog getInstance(){
		Bundle args = new Bundle();
		// The title is resolved from the application's string resources when the dialog is built,
		// not when it is shown.
		args.putString(ARG_TITLE, AlertUs.getInstance().getString(R.string.security_potential_title));
		SecurityPotentialDialog dlg = new SecurityPotentialDialog();
		dlg.setArguments(args);
		return dlg;
	}

}
