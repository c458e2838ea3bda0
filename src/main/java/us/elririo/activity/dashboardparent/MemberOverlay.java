/*
 * Itemized map overlay that keeps member marker items in its own list and serves them to the map
 * through createItem and size. Every change to the list is followed by populate so the map
 * rebuilds its item cache. The constructor also calls populate, so an empty overlay is valid
 * before any item is added.
 */
package us.elririo.activity.dashboardparent;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

class MemberOverlay extends ItemizedOverlay<MapMarkerOverlay> {
	private static final String TAG = "AlertUsMemberOverlay";
    private List<MapMarkerOverlay> mOverlays = new ArrayList<MapMarkerOverlay>();
    
   public MemberOverlay(Drawable defaultMarker) {
        super(ItemizedOverlay.boundCenterBottom(defaultMarker));
        populate();
   }

   public void addOverlay(MapMarkerOverlay overlay) {
        mOverlays.add(overlay);
        // Resetting the focused index to -1 drops any focus that pointed into the old item set
        // before it is rebuilt.
        setLastFocusedIndex(-1);
        populate();
   }

   @Override
   protected MapMarkerOverlay createItem(int i) {
        return mOverlays.get(i);
   }       
   
   @Override
   public int size() {
        return mOverlays.size();
   }
   
	public void clear() {
		mOverlays.clear();
		setLastFocusedIndex(-1);
		populate();
	}

   @Override
   public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		// Markers are always drawn without shadow
		super.draw(canvas, mapView, false);
		return true;
   }    
	
	public void refresh() {
		populate();
	}
}
