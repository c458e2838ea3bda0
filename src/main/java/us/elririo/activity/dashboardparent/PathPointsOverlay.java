/*
 * Keeps the numbered orange labels along a path as child views of the MapView, each pinned to a
 * geo point through MapView.LayoutParams. addOverlay creates, attaches and records one label.
 * clear detaches every recorded label and empties the list, so it removes only views added here.
 */
package us.elririo.activity.dashboardparent;

import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import us.elririo.R;

class PathPointsOverlay {
	private static final String TAG = "AlertUsPathPointsOverlay";
    private List<View> mOverlays = new ArrayList<View>();
	
	MapView mMapView;
	
	public PathPointsOverlay(MapView mv) {
		mMapView = mv;
	}
	
	public void addOverlay(GeoPoint gp, int num) {
		// This four-argument TextView constructor applies brown_text_shadow as the default style.
		TextView tv = new TextView(mMapView.getContext(), null, 0, R.style.brown_text_shadow);
	    tv.setBackgroundResource(R.drawable.btn_map_marker_small_orange);
	    tv.setGravity(Gravity.CENTER);
	    tv.setTypeface(Typeface.DEFAULT_BOLD);
	    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMapView.getContext().getResources().getDimensionPixelSize(R.dimen.text_micro));
		
		MapView.LayoutParams mapParams = new MapView.LayoutParams(
		            MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, 
		            gp,
		            0, 0,
		            MapView.LayoutParams.CENTER);
	
		mMapView.addView(tv, mapParams);
		Log.d(TAG,"Adding PathPoint "+tv.toString());
		mOverlays.add(tv);
		tv.setText(String.valueOf(num));
	}

	public void clear() {			
		if (!mOverlays.isEmpty()) {
			Log.d(TAG,"Removing path buttons from MapView");
			for (View v : mOverlays) {
				Log.d(TAG,"Removing PathPoint "+v.toString());
				mMapView.removeView(v);
			}	
		}
		mOverlays.clear();
	}

	public int size() {
		return mOverlays!=null ? mOverlays.size() : 0;
	}		
	
}
