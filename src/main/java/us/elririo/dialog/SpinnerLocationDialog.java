/*
 * Shows the dialog_spinner layout with its location spinner made visible. It keeps the inflated
 * root in the public content field, so outside code can reach the view once createView has run.
 */
package us.elririo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import us.elririo.R;

public class SpinnerLocationDialog extends BaseDialogFragment {

	private static final String TAG = "AlertUsSpinnerLocationDialog";
	public View content;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		content = inflater.inflate(R.layout.dialog_spinner, container);
		// Visibility is set in code regardless of how the spinner is declared in the layout.
		content.findViewById(R.id.spinnerLocation).setVisibility(View.VISIBLE);		   	
		return content;
	}

	public static SpinnerLocationDialog getInstance(){
		SpinnerLocationDialog dlg = new SpinnerLocationDialog();
		return dlg;
	}

	
}
