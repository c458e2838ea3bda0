/*
 * Lists the family's parents, each drawn as a TimeSpentItem row. createView only finds the
 * ListView. onResume attaches a fresh TrialTimeAdapter each time, so the rows reflect the parents
 * list as it stands when the dialog resumes.
 */
package us.elririo.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.model.MemberModel;
import us.elririo.view.TimeSpentItem;

public class TrialDetailDialog extends BaseDialogFragment {
	private static final String TAG = "AlertUsTrialDetailDialog";
	private ListView lstDetails;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View v = inflater.inflate(R.layout.dialog_trial, null);
		lstDetails = (ListView) v.findViewById(R.id.lstTrialTimeSpent);
		return v;	
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		lstDetails.setAdapter(new TrialTimeAdapter(getActivity()));
	}

	private static class TrialTimeAdapter extends ArrayAdapter<MemberModel> {

		public TrialTimeAdapter(Context context) {
			// The resource id and text-field id of 0 are never used, because getView builds its
			// own rows instead of relying on the adapter's default inflation.
			super(context, 0, 0, AlertUs.getInstance().getFamily().getParents());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TimeSpentItem item;
			// A recycled row is reused and just rebound with setModel. A new TimeSpentItem is
			// created only when there is no row to recycle.
			if(convertView == null){
				item = new TimeSpentItem(getContext(), null);
			} else {
				item = (TimeSpentItem)convertView;
			}
			item.setModel(getItem(position));
			return item;
		}		
	}
}
