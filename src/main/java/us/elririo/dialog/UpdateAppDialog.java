/*
 * Shows a prompt whose button opens the Google Play page through Intentor. The dialog is made
 * non-cancelable, and the button does not dismiss it, so the dialog stays on screen.
 */
package us.elririo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import us.elririo.R;
import us.elririo.system.Intentor;

public class UpdateAppDialog extends BaseDialogFragment {

	private static final String TAG = "AlertUsUpdateAppDialog";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		// This runs on every view creation and blocks closing by back press or by a touch outside
		// the dialog.
		setCancelable(false);
		View content = inflater.inflate(R.layout.dialog_update_app, container);
		content.findViewById(R.id.btnUpdateApp).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intentor.openGooglePlay(getActivity());
			}
		});
		return content;
	}
	
	
	public static UpdateAppDialog getInstance(){
		UpdateAppDialog dlg = new UpdateAppDialog();
		return dlg;
	}

}
