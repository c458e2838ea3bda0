/*
 * Wraps the map view so that one registered listener hears about zoom changes and layout passes.
 * Zoom is not observed directly. Each draw compares the current zoom level with the last one seen,
 * and when they differ it records the new level and notifies the listener. Animation start and end
 * are only logged.
 */
package us.elririo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;

import com.google.android.maps.MapView;

public class AUMapView extends MapView {
    private static final String TAG = "AlertUsAUMapView";
    private static final String API_KEY_DEBUG = "YOUR_MAPS_API_KEY";
    private static final String API_KEY_RELEASE = "YOUR_MAPS_API_KEY";
    
    AUMapViewListener mListener;
    /**
     * Starts at -1 so the first draw counts as a change and reports the starting zoom level to the
     * listener.
     */
    int oldZoomLevel = -1;
    
    public interface AUMapViewListener {
        public void onZoomChanged(int zoomLevel);
        public void onMapLayout();
    }

    public AUMapView(Context context) {
        super(context, API_KEY_DEBUG);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        
        if (getZoomLevel() != oldZoomLevel) {
            Log.d(TAG, "ZOOOMED");
            oldZoomLevel = getZoomLevel();
            if (mListener != null)
                mListener.onZoomChanged(oldZoomLevel);
        }
    }
    
    /**
     * Only one listener is kept, so a new call replaces the old one, and passing null stops
     * notifications.
     */
    public void setAUMapViewListener(AUMapViewListener mvl) {
        mListener = mvl;
    }
    
    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        if (mListener != null)
            mListener.onMapLayout();
    }
    
    @Override
    protected void onAnimationStart () {
        super.onAnimationStart();
        Log.v(TAG, "onAnimationStart");
    }
    
    @Override
    protected void onAnimationEnd () {
        super.onAnimationEnd();
        Log.v(TAG, "onAnimationEnd");
    }
}
