/*
 * Asks the user to confirm deleting a zone. getInstance stores the zone id, and onCreate resolves
 * it to a ZoneModel through the AlertUs singleton. The Yes button runs ZoneDetail.DeleteZone on
 * that model through AsyncManager and then closes the dialog, while No only closes it.
 */
package us.elririo.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wildfuse.wilda.controller.AsyncManager;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.BaseActivity;
import us.elririo.activity.ZoneDetail;
import us.elririo.model.ZoneModel;

public class ZoneDeletionDialog extends BaseDialogFragment {

	private static final String TAG = "AlertUsExitSignupWizzardDialog";
	private static final String ARG_ZONE_ID = "ARG_ZONE_ID";
	

	private ZoneModel mZone;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The lookup happens once, so the zone held is the one that matched the id at creation.
		// getArguments must be non-null, which holds when the dialog is built through getInstance.
		mZone = AlertUs.getInstance().getZone(getArguments().getString(ARG_ZONE_ID));
	}
	
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View content = inflater.inflate(R.layout.dialog_message_2_buttons, container);
		TextView txt = (TextView)content.findViewById(R.id.txtMessage);
		txt.setText(R.string.zone_delete_confirm);
		View btn = content.findViewById(R.id.btnYes);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The host activity must be a BaseActivity, or the cast throws ClassCastException.
				new AsyncManager<>(new ZoneDetail.DeleteZone((BaseActivity) getActivity())).execute(mZone);
				dismiss();
			}
		});
		
		// The same variable is reused for the second button.
		btn = content.findViewById(R.id.btnNo);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		return content;
	}
	
	
	public static DialogFragment getInstance(String id){
		Bundle args = new Bundle();
		ZoneDeletionDialog dlg = new ZoneDeletionDialog();
		args.putString(ARG_ZONE_ID, id);
		dlg.setArguments(args);
		return dlg;
	}

}
