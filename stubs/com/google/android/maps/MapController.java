// Stand-in for Google's Maps v1 add-on MapController: moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.setCenter(point);
    }

    /** Sets the zoom level, kept within 1..21; returns the level set. */
    public int setZoom(int zoomLevel) {
        return mMapView.setZoom(zoomLevel);
    }

    /** Moves the centre to the point; the move is done at once, without intermediate frames. */
    public void animateTo(GeoPoint point) {
        mMapView.setCenter(point);
    }

    /** animateTo completes at once, so no move is ever left running to stop or finish. */
    public void stopAnimation(boolean jumpToFinish) {
    }

    /** Picks the largest zoom level at which the spans (microdegrees, around the current centre) fit the view. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        double lat = mMapView.getMapCenter().getLatitudeE6() / 1E6;
        double halfLat = Math.abs(latSpanE6) / 2E6;
        double spanX = Math.abs(lonSpanE6) / 1E6 / 360;
        double spanY = Math.abs(MapView.mercatorY(lat - halfLat) - MapView.mercatorY(lat + halfLat));
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM && (spanX * MapView.worldSize(zoom) > mMapView.getWidth()
                || spanY * MapView.worldSize(zoom) > mMapView.getHeight())) {
            zoom--;
        }
        mMapView.setZoom(zoom);
    }
}
