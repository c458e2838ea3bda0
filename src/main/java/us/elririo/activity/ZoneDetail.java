/*
 * Lets the user place a zone on a map and save or delete it: the zone is the map center, and its
 * radius is the ground distance covered by a fixed on-screen aiming circle. onReady loads the zone
 * named by the intent extra or starts a blank one. The first window focus zooms the map so the
 * circle fits the stored radius, and every zoom or layout change re-measures the circle into
 * mRadius. Saving opens a naming dialog while the center is reverse-geocoded in the background;
 * save then copies the center, mRadius and any address received into the zone and hands it to
 * SaveZone.
 */
package us.elririo.activity;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.location.IAddressReceiver;
import com.wildfuse.wilda.network.RequestException;
import com.wildfuse.wilda.utils.Utils;

import us.elririo.R;
import us.elririo.dialog.ZoneDeletionDialog;
import us.elririo.dialog.ZoneNamingDialog;
import us.elririo.model.ZoneModel;
import us.elririo.newlocservice.UpdateLocation;
import us.elririo.service.AddressController;
import us.elririo.system.API;
import us.elririo.system.BaseForegroundController;
import us.elririo.system.Intentor;
import us.elririo.view.AUMapView;

public class ZoneDetail extends BaseMapActivity implements AUMapView.AUMapViewListener,
		IAddressReceiver {
	public static final String EXTRA_ZONE_ID = "us.elririo.ZoneDetail.EXTRA_ZONE_ID";
	private static final String TAG = "AlertUsZoneDetail";

	private ZoneModel mZone;
	private TextView txtDiameter;

	/**
	 * Ground radius in meters of the aiming circle at the current zoom, refreshed by onMapLayout
	 * and written into the zone by save.
	 */
	private float mRadius;
	/**
	 * Set after the first focus-driven zoom, so later focus changes leave the user's zoom alone.
	 */
	private boolean mZoomSet;
	/**
	 * Reverse-geocoded address of the center, cleared on each save attempt; stays null if no
	 * address has arrived by the time save runs.
	 */
	private String mZoneAddress;
	private View mAimingCircle;
	private MenuItem mnuDelete;

	private static final int WHOLE_EARTH_ZOOM = 3;
	private static final int DEFAULT_ZOOM = 17;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_actionbar_top_settings);
		super.onCreate(savedInstanceState);
		mAimingCircle = findViewById(R.id.imgAimingCircle);
		txtDiameter = (TextView) findViewById(R.id.txtDiameter);

		mMapView.setAUMapViewListener(this);
	}

	@Override
	protected void onReady() {
		super.onReady();
		String zoneId = getIntent().getStringExtra(EXTRA_ZONE_ID);
		if (zoneId != null) {
			mZone = getAlertUs().getZone(zoneId);
			
			if (mZone != null) {
				// Stored coordinates are degrees, while GeoPoint takes integer microdegrees, so
				// 12.345678 becomes 12345678.
				GeoPoint gp = new GeoPoint((int) (mZone.getLatitude() * 1E6),
						(int) (mZone.getLongitude() * 1E6));
				mMapController.setCenter(gp);
				
				setTitle(mZone.getName());
			}
		} else {
			setTitle(R.string.new_zone);
			
			Location center = UpdateLocation.getLastLocation();
			if (center != null) {
				mMapController.setCenter(Utils.loc2geopoint(center));
				mMapController.setZoom(DEFAULT_ZOOM);
			} else {
				mMapController.setZoom(WHOLE_EARTH_ZOOM);
			}
		}
		
		// Covers both a new zone and an id that was not found, so later code can rely on mZone
		// being non-null; the blank model has no id.
		if (mZone == null) {
			mZone = new ZoneModel();
		}
		// Called both here and from onCreateOptionsMenu because either may run first; each call
		// does nothing until the menu item and the zone both exist.
		setupDeleteButton();
	}

	private void setupDeleteButton() {
		// Only a zone without an id hides Delete.
		if(mnuDelete != null && mZone != null && mZone.getId() == null) {
			mnuDelete.setVisible(false);
		}
	}

	// Zooms in step by step until the aiming circle no longer exceeds the radius,
	// then picks whichever of the last two levels fits the radius more closely.
	private int getZoomLevelForRadius(double radius) {
		float lastRadius;
		float currentRadius = 0;
		int zoomLevel=0;
		// A zero radius (a new zone) skips the search and keeps the zoom onReady chose. The search
		// changes the map zoom as it runs, and the caller then sets the final level.
		if (radius!=0) {
			do {
				zoomLevel++;
				mMapController.setZoom(zoomLevel);
				lastRadius = currentRadius;
				currentRadius = calculateCurrentAimingRadius();
			}
			while (currentRadius >  radius && lastRadius != currentRadius);
			// Example for a 100 m target: level 15 measures 150 m and level 16 measures 75 m; 25 m
			// off beats 50 m off, so 16 is kept. Had 16 measured 40 m, being 60 m off would lose
			// and 15 would be returned.
			if(Math.abs(currentRadius-radius) > Math.abs(lastRadius-radius)){
				zoomLevel=zoomLevel-1;
			}
			Log.i(TAG, String.format("Zoom level %d for radius %f",
					zoomLevel, radius));
			return zoomLevel;

		}
		return mMapView.getZoomLevel();
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (mZone != null && !mZoomSet) {
			mMapController.setZoom(getZoomLevelForRadius(mZone.getRadius()));
			mZoomSet = true;
		}
	}

	

	private float getDistance(GeoPoint one, GeoPoint two) {
		float result[] = new float[1];
		// Converts microdegrees back to degrees; distanceBetween writes the distance in meters
		// into result[0].
		Location.distanceBetween(one.getLatitudeE6() / 1E6,
				one.getLongitudeE6() / 1E6, two.getLatitudeE6() / 1E6,
				two.getLongitudeE6() / 1E6, result);
		return result[0];
	}

	@Override
	protected int getContentView() {
		return R.layout.zone_detail;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.zone_detail, menu);
		mnuDelete = menu.findItem(R.id.menu_delete);
		setupDeleteButton();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			// Up navigation opens settings and finishes this screen.
			Intentor.startSettings(this, true);
			finish();
			break;

		case R.id.menu_save:
			onSave();
			break;

		case R.id.menu_delete:
			onDelete();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void onDelete() {
		ZoneDeletionDialog.getInstance(mZone.getId()).show(getSupportFragmentManager(), "ZoneDeletionDialog");
	}



	private void onSave() {
		ZoneNamingDialog.getInstance(mZone.getName()).show(getSupportFragmentManager(), "ZoneNameDialog");
		// Cleared first so an address from an earlier save attempt cannot be attached to a center
		// that has since moved.
		mZoneAddress = null;
		Location location = new Location("P.R.D");
		GeoPoint gp = mMapView.getMapCenter();
		location.setLatitude(gp.getLatitudeE6() / 1E6);
		location.setLongitude(gp.getLongitudeE6() / 1E6);
		// Geocodes the current center in the background; the result reaches this activity through
		// onAddressed or onAddressUnavailable.
		new AsyncManager<>(new AddressController(this, this)).execute(location);
	}

	public void save(String zoneName) {
		mZone.setName(zoneName);
		
		// Center and radius are read again here, so they reflect the map at the moment save runs.
		GeoPoint gp = mMapView.getMapCenter();
		mZone.setLatitude(gp.getLatitudeE6() / 1E6);
		mZone.setLongitude(gp.getLongitudeE6() / 1E6);
		mZone.setRadius(mRadius);
		mZone.setAddress(mZoneAddress);

		new AsyncManager<>(new SaveZone(this)).execute(mZone);
	}

	@Override
	public void onZoomChanged(int zoomLevel) {
		onMapLayout();
	}

	@Override
	public void onMapLayout() {
		mRadius = calculateCurrentAimingRadius();
		Log.d(TAG, String.format("radius=%f", mRadius));
		//FIXME: put the radius-diameter message into the strings.xml
		txtDiameter.setText(String.valueOf((int) mRadius * 2) + "m");
	}

	private float calculateCurrentAimingRadius() {
		// Measures from the circle's left edge to its center at mid-height: both pixels are
		// projected to map points, and the distance between them is the circle's radius in meters.
		int firstX = mAimingCircle.getLeft();
		int firstY = mAimingCircle.getTop() + (mAimingCircle.getHeight() / 2);
		GeoPoint gp1 = mMapView.getProjection().fromPixels(firstX, firstY);
		GeoPoint gp2 = mMapView.getProjection().fromPixels(
				firstX + (mAimingCircle.getWidth() / 2), firstY);
		return getDistance(gp1, gp2);
	}
	@Override
	public void onAddressed(Location location, Address address) {
		String addressName = null;
		// getMaxAddressLineIndex is -1 when there are no lines, leaving addressName null; with two
		// or more lines the first two are joined with a comma.
		if (address.getMaxAddressLineIndex() >= 0) {
			addressName = address.getAddressLine(0);
		}
		if (address.getMaxAddressLineIndex() >= 1) {
			addressName += ", " + address.getAddressLine(1);
		}
		mZoneAddress = addressName;
	}

	/**
	 * Nothing to do: onSave already cleared mZoneAddress, so the zone is saved without an address.
	 */
	@Override
	public void onAddressUnavailable(Location location) {
	}

	static class SaveZone extends BaseForegroundController<ZoneModel, ZoneModel> {
		public SaveZone(BaseActivity activity) {
			super(activity);
		}

		@Override
		public ZoneModel doInBackground(ZoneModel... args)
				throws RequestException {
			// Only the first argument is sent; the returned zone is not used, and completion just
			// closes the screen.
			return API.saveZone(mContext.getAlertUs(), args[0]);
		}

		@Override
		public void onBackgroundJobComplete(ZoneModel result) {
			mContext.finish();
		}
	}
	
	public static class DeleteZone extends BaseForegroundController<ZoneModel, Void> {
		public DeleteZone(BaseActivity activity) {
			super(activity);
		}
		
		@Override
		public Void doInBackground(ZoneModel... args)
				throws RequestException {
			API.deleteZone(mContext.getAlertUs(), args[0]);
			return null;
		}

		@Override
		public void onBackgroundJobComplete(Void result) {
			mContext.finish();
		}
	}
}
