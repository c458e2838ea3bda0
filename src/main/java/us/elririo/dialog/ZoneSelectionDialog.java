/*
 * Lists the saved zones and starts navigation to the center of the zone that is tapped. It extends
 * DialogFragment directly, so it sets the no-title style and the frame background itself. When
 * there are no zones, the list gets no adapter and the layout's no-zones text is left as it is.
 */
package us.elririo.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.adapter.ModelAdapter;
import us.elririo.model.ZoneModel;
import us.elririo.system.Intentor;
import us.elririo.view.ZoneListItem;

public class ZoneSelectionDialog extends DialogFragment {

	private static final String TAG = "AlertUsZoneSelectionDlg";
	private ListView lstZones;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style has to be set before the dialog is created, which is why this call is in
		// onCreate and not in onCreateView.
		this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getDialog is used before inflation, so this view works only when the fragment is shown
		// as a dialog.
		this.getDialog().getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_frame);
		View content = inflater.inflate(R.layout.dialog_zone_selection, container);
		lstZones = (ListView) content.findViewById(R.id.lstZones);
		if(AlertUs.getInstance().getZoneList().size() > 0) {
			lstZones.setVisibility(View.VISIBLE);
			content.findViewById(R.id.txtNoZones).setVisibility(View.GONE);
			lstZones.setAdapter(new ZonesAdapter(getActivity(), AlertUs.getInstance().getZoneList()));
			lstZones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// getItemAtPosition returns the adapter's item for that position, which here
					// is a ZoneModel from the zone list.
					ZoneModel model = (ZoneModel) adapterView.getItemAtPosition(position);		
					Intentor.navigate(getActivity(), model.getCenter(), true);
				}				
			});
		}		
		return content;
	}
	
	private class ZonesAdapter extends ModelAdapter<ZoneModel, ZoneListItem> {
		public ZonesAdapter(Context context, List<ZoneModel> zones) {
			super(context, zones);
		}

		@Override
		protected ZoneListItem createItem(int position) {
			return new ZoneListItem(getContext(), null);
		}

	}

}
