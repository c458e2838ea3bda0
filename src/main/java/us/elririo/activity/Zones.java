/*
 * Shows the zones in a grid with a trailing add-zone cell and opens the zone detail screen for
 * whichever cell is tapped. onReady shows the zone list held by getAlertUs() at once and, the
 * first time only, starts a background download. When the download finishes, ZonesDownloader
 * builds a fresh adapter from that list and installs it on the grid. Screen views are reported to
 * Flurry and Google Analytics each time the screen starts.
 */
package us.elririo.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.network.RequestException;

import java.util.List;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.model.ZoneModel;
import us.elririo.system.API;
import us.elririo.system.BaseForegroundController;
import us.elririo.system.FlurryEvents;
import us.elririo.system.Intentor;
import us.elririo.view.MemberGridItem;
import us.elririo.view.ZoneGridItem;

public class Zones extends BaseSessionActivity {
	private static final String TAG = "AlertUsZone";
	private static final String SCREEN_LABEL = "Zones";
	private GridView grdZones;
	/**
	 * Guards the download so later onReady calls on this instance only refresh the grid instead of
	 * fetching again.
	 */
	private boolean mZonesDownloaded;
	private ZonesGridAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zones_grid);
		grdZones = (GridView) findViewById(R.id.gridZones);
		grdZones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position,
					long id) {
				// The trailing add cell yields a null zone, which is passed on unchanged.
				Intentor.showZoneDetail(Zones.this, mAdapter.getItem(position));
			}
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_actionbar_top_settings);
		
		// The screen name is set once here; onStart then sends an app view under it each time the
		// screen starts.
		AlertUs.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.logEvent(FlurryEvents.DISPLAY_SCREEN_ZONE_MANAGEMENT);
		AlertUs.getGaTracker().send(MapBuilder.createAppView().build());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			Intentor.startSettings(this, true);
			finish();
			break;
			
		default:
			return super.onOptionsItemSelected(item);
		}
		// Home is consumed here; every other item is handled by the superclass.
		return true;
	}

	@Override
	protected void onReady() {
		super.onReady();
		// The server's zones are fetched once per screen; the downloader then replaces the adapter.
		if (!mZonesDownloaded) {
			mZonesDownloaded = true;
			new AsyncManager<>(new ZonesDownloader(this)).execute();
		}
		if (mAdapter == null) {
			mAdapter = new ZonesGridAdapter(this, getAlertUs().getZoneList());
			grdZones.setAdapter(mAdapter);
		} else {
			// Later calls only redraw the current adapter.
			mAdapter.notifyDataSetChanged();
		}
	}

	static class ZonesGridAdapter extends ArrayAdapter<ZoneModel> {
		private static final int TYPE_ZONE = 0;
		private static final int TYPE_PLUS = 1;
		
		
		public ZonesGridAdapter(Context context,
				List<ZoneModel> objects) {
			// Item views are built in getView, so no layout or text view resource is given.
			super(context, 0, 0, objects);
		}
		
		// One extra cell at the end for the "add zone" item
		@Override
		public int getCount() {
			// Three zones give a count of four, and position 3 is the add cell.
			return super.getCount() + 1;
		}
		
		@Override
		public ZoneModel getItem(int position) {
			// Returns null for the add cell, so callers must check before using the zone.
			return position == getCount() - 1 ? null : super.getItem(position);
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Two view types let the grid recycle zone cells and the add cell separately, so a
			// convertView handed to getView always matches its cell type.
			return position == getCount() - 1 ? TYPE_PLUS : TYPE_ZONE;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;

			switch (getItemViewType(position)) {
			case TYPE_ZONE: {
				// convertView here is either null or a recycled ZoneGridItem of the same view
				// type.
				ZoneGridItem item = (ZoneGridItem) convertView;
				if (convertView == null) {
					item = new ZoneGridItem(getContext(), null);
				}
				item.setModel(getItem(position));
				v = item;
				break;
			}
			case TYPE_PLUS:
				// The add cell is inflated and labelled once, then reused as it is.
				if (convertView == null) {
					v = View.inflate(getContext(), R.layout.members_grid_item_plus, null);
					TextView txtAddTitle = (TextView) v.findViewById(R.id.txtAddTitle);
					txtAddTitle.setText(R.string.add_zone);
				} else {
					v = convertView;
				}
				break;

			default:
				break;
			}

			return v;
		}
		
		protected MemberGridItem createItem(int position) {
			return new MemberGridItem(getContext(), null);
		}
	}

	private static class ZonesDownloader extends BaseForegroundController<Void, Void> {
		public ZonesDownloader(BaseActivity activity) {
			super(activity);
		}
		
		@Override
		public Void doInBackground(Void... args)
				throws RequestException {
			API.getZones(mContext.getAlertUs());
			return null;
		}
		
		@Override
		public void onBackgroundJobComplete(Void result) {
			// Looks the grid up through the activity, then swaps in a new adapter built from the
			// zone list as it stands after the download.
			GridView grdZones = (GridView) mContext.findViewById(R.id.gridZones);
			((Zones) mContext).mAdapter = new ZonesGridAdapter(mContext, mContext.getAlertUs().getZoneList());
			grdZones.setAdapter(((Zones) mContext).mAdapter);
		}
	}
}
