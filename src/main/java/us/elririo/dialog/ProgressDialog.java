/*
 * Shows a loading panel with a message. When no message is supplied, it falls back to the
 * feed_loading string. getInstance stores the message in the arguments, and createView reads it
 * when building the view.
 */
package us.elririo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import us.elririo.R;

public class ProgressDialog extends BaseDialogFragment {

	private static final String TAG = "AlertUsExitSignupWizzardDialog";
	private static final String ARG_MESSAGE = "ARG_MESSAGE";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View content = inflater.inflate(R.layout.dialog_progress, container);
		// A null message passed to getInstance also lands in the fallback branch, because
		// putString stores the null and getString then returns it.
		if(getArguments() != null && getArguments().getString(ARG_MESSAGE) != null) {
			TextView txt = (TextView)content.findViewById(R.id.txtMessage);
			txt.setText(getArguments().getString(ARG_MESSAGE));
		} else {
			TextView txt = (TextView)content.findViewById(R.id.txtMessage);
			txt.setText(getResources().getString(R.string.feed_loading));
		}
		
		return content;
	}
	
	public static ProgressDialog getInstance(String message){
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		ProgressDialog dlg = new ProgressDialog();
		dlg.setArguments(args);
		return dlg;
	}

}
