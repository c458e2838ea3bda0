/*
 * Map item for one member whose marker colour follows the member's live status: red while the
 * state is ALERT_ACTIVE, green otherwise. Both drawables are static, built lazily on the first
 * getMarker call and then shared by every instance.
 */
package us.elririo.activity.dashboardparent;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.model.MemberModel;

class MapMarkerOverlay extends OverlayItem {
	private static final String TAG = "AlertUsMapMarkerOverlay";
	private static Drawable mMarkerGreen;
	private static Drawable mMarkerRed;
	private MemberModel mMember;
	
	public MapMarkerOverlay(GeoPoint geopoint, MemberModel member) {
		super(geopoint, null, null);
		mMember = member;
	}
	
	@Override
	public Drawable getMarker(int stateBitset) {			 
		if (mMarkerGreen == null) {
			mMarkerGreen = createMarker(R.drawable.btn_map_marker_big_green);
			mMarkerRed = createMarker(R.drawable.btn_map_marker_big_red);
		}
		return mMember.getStatus().getState() == MemberModel.MemberState.ALERT_ACTIVE ? mMarkerRed : mMarkerGreen;
	}
	
	private Drawable createMarker(int id) {
		Drawable mapMarker = AlertUs.getInstance().getResources().getDrawable(id);
	    // Bounds run from minus half to plus half of the intrinsic size, so the drawable is
	    // centred on the geo point; a 40x60 marker gets bounds (-20,-30,20,30).
	    mapMarker.setBounds(-mapMarker.getIntrinsicWidth() / 2, -mapMarker.getIntrinsicHeight() / 2, mapMarker.getIntrinsicWidth() / 2, mapMarker.getIntrinsicHeight() / 2);
	    return mapMarker;
	}
}
