/*
 * Lets the user enter or edit a zone name and hands it to the host ZoneDetail activity.
 * getInstance stores the current name and a title in the arguments. createView prefills the text
 * field, wires Yes to ZoneDetail.save with the typed text and No to a plain close. It then focuses
 * the field and asks for the soft keyboard.
 */
package us.elririo.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.ZoneDetail;

public class ZoneNamingDialog extends BaseDialogFragment {

	private static final String TAG = "AlertUsExitSignupWizzardDialog";
	private static final String ARG_ZONE_NAME = "ARG_ZONE_NAME";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View content = inflater.inflate(R.layout.dialog_input_text, container);
		final EditText edtName = (EditText)content.findViewById(R.id.edtInput);
		// getInstance always stores this key, so the check passes even when the name is null. In
		// that case the field shows empty text.
		if(getArguments().containsKey(ARG_ZONE_NAME)) {
			edtName.setText(getArguments().getString(ARG_ZONE_NAME));
		}
		TextView txt = (TextView)content.findViewById(R.id.txtMessage);
		txt.setText(R.string.zone_name_message);
		View btn = content.findViewById(R.id.btnYes);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((ZoneDetail)getActivity()).save(edtName.getText().toString());
				dismiss();
			}
		});
		
		btn = content.findViewById(R.id.btnNo);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
				
		edtName.requestFocus();
		// This depends on the fragment being shown as a dialog. If it is embedded as a plain
		// fragment, getDialog returns null and this line throws.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);		
		
		return content;
	}
	
	
	public static DialogFragment getInstance(String zoneName){
		Bundle args = new Bundle();
		ZoneNamingDialog dlg = new ZoneNamingDialog();
		args.putString(ARG_ZONE_NAME, zoneName);
		args.putString(ARG_TITLE, AlertUs.getInstance().getString(R.string.zone_name));
		dlg.setArguments(args);
		return dlg;
	}

}
