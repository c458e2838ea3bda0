/*
 * Draws a member's path as thick green segments and keeps numbered point labels in a
 * PathPointsOverlay in step with it. setPath converts feed locations to geo points. Each
 * non-shadow draw projects them to pixels and condenses them into GeoPath segments, skipping
 * points within 50 pixels of the last kept point. When the segment count changes, or on the first
 * draw after the path is cleared, onZoomChanged rebuilds the labels. The projection is fetched
 * once in the constructor and reused.
 */
package us.elririo.activity.dashboardparent;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.wildfuse.wilda.utils.Utils;

import java.util.ArrayList;

import us.elririo.model.FeedModel;
import us.elririo.view.AUMapView;

class PathOverlay extends Overlay implements AUMapView.AUMapViewListener {
	private static final String TAG = "AlertUsDashboardPathOverlay";
	GeoPoint[] mPath;
	/**
	 * Segments from the last draw; their count is compared on the next draw to decide whether
	 * labels need rebuilding.
	 */
	GeoPath[] mPathZoomed;
    MapView mMapView;
    Projection mProjection;
    PathPointsOverlay mPathPointsOverlay; 
    /**
     * Static, so all instances share one paint, and each constructor resets it to the same style.
     */
    private static Paint mPaint = new Paint();
    /**
     * Stays true until a draw with no path has cleared the labels, then false until a path is
     * drawn again.
     */
    private boolean callOnce;
    
	public PathOverlay(MapView mapView, PathPointsOverlay pathPointsOverlay) {
		mPaint.setColor(0xFF98D24B);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(8);
	    mPaint.setAntiAlias(true);
		
	    callOnce = true;
	    
	    mMapView = mapView;
	    mPathPointsOverlay = pathPointsOverlay;
	    mProjection = mMapView.getProjection();
	}
    
	public void setPath(FeedModel[] path) {
		mPath = new GeoPoint[path.length];
		for (int i=0; i<path.length; i++) {
			mPath[i] = Utils.loc2geopoint(path[i].getLocation());
		}
	}
	
	public void clear() {
		mPath = null;
		mPathZoomed = null;
	}
	
	public void draw(Canvas canvas, MapView mapv, boolean shadow) {
		if (!shadow) {
			if (mPath!=null && mPath.length>=1) {
				callOnce = true;
				int i;
				int numLines = mPathZoomed!=null ? mPathZoomed.length : 0;
				Point p2, prevPoint;
				GeoPoint gp, gp_prev;
				double path_distance;
			    ArrayList<GeoPath> geolist = new ArrayList<GeoPath>();
				
				//Condense pathline
				gp_prev = mPath[0];
				prevPoint = new Point();
				mProjection.toPixels(gp_prev, prevPoint);
				
			    for (i=1; i<mPath.length; i++) {
				    Path path = new Path();
					gp = mPath[i];
			    	p2 = new Point();
			    	mProjection.toPixels(gp, p2);
					
				    path.moveTo(prevPoint.x, prevPoint.y);
				    path.lineTo(p2.x, p2.y);

					double x = prevPoint.x - p2.x;
					double y = prevPoint.y - p2.y;
					x *= x;
					y *= y;
					path_distance = Math.sqrt(x + y);

					// A segment closes once it spans more than 50 pixels from the last kept point,
					// and the final point always closes one; points at 0, 20 and 70 pixels along a
					// line give one segment from 0 to 70, skipping the 20-pixel point.
					if (path_distance > 50 || i==mPath.length-1) {
						geolist.add(new GeoPath(path, gp_prev, gp, path_distance));
						gp_prev = gp;
						prevPoint = p2;
					}
			    }
			    mPathZoomed = geolist.toArray(new GeoPath[geolist.size()]);
		
			    if (mPathZoomed!=null) {
					// The threshold is in pixels, so zooming changes how many points survive, and
					// a changed count triggers a label rebuild.
					if (numLines != mPathZoomed.length) {
						onZoomChanged(0);
					}
					
				    super.draw(canvas, mapv, shadow);

					//Draw path lines
					for (i=0; i<mPathZoomed.length; i++) {
						Path path = mPathZoomed[i].path;
						canvas.drawPath(path, mPaint);
					}
			    }
			} else {
				mPathZoomed = null;
				if (callOnce) {
					//firstTime after path has been cleared
					onZoomChanged(0);
					callOnce = false;
				}
			}
		}
	}

	public void onZoomChanged(int newZoom) {
		mPathPointsOverlay.clear();
		if (mPathZoomed!=null && mPathZoomed.length >= 1) {
			for (int i=0; i<mPathZoomed.length; i++) {
				GeoPoint gp = mPathZoomed[i].gp;
				GeoPoint gp2 = mPathZoomed[i].gp2;
				
				Point p1 = new Point();
				Point p2 = new Point();
			    mProjection.toPixels(gp, p1);
			    mProjection.toPixels(gp2, p2);
			    // Labels are numbered from 1 and placed at each segment's start, so the final end
			    // point gets none.
			    mPathPointsOverlay.addOverlay(gp, i+1);
			    Log.v(TAG, String.format("add point : [%d,%d] -> [%d,%d] (%f)", p1.x, p1.y, p2.x, p2.y, mPathZoomed[i].distance));
			}
		}
	}

	public void onMapLayout() {}
	
	class GeoPath {
		public Path path;
		public GeoPoint gp;
		public GeoPoint gp2;
		public double distance;
		public GeoPath(Path p, GeoPoint g, GeoPoint g2, double dis) {
			this.path = p;
			this.gp = g;
			this.gp2 = g2;
			this.distance = dis;
		}
	}
}
