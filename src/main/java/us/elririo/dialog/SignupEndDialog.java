/*
 * Shows a fixed signup error message with a single OK button that closes the dialog. getInstance
 * sets no arguments, so createView depends on nothing passed in by the caller.
 */
package us.elririo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import us.elririo.R;

public class SignupEndDialog extends BaseDialogFragment {
	private static final String TAG = "AlertUsSignUpDialog";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View content = inflater.inflate(R.layout.dialog_message_1_button, container);
		TextView txt = (TextView)content.findViewById(R.id.txtMessage);
		txt.setText(R.string.dialog_signup_end_error);
		// This is the only button, and it dismisses the dialog without reporting anything to the
		// host activity.
		View btn = content.findViewById(R.id.btnOk);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		return content;
	}
	
	public static SignupEndDialog getInstance(){
		SignupEndDialog dlg = new SignupEndDialog();
		return dlg;
	}

}
