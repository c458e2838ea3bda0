// Stand-in for Google's Maps v1 add-on Projection: converts between GeoPoints and the map view's pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    /** Pixel position of the point in the map view, written to out and returned. */
    Point toPixels(GeoPoint in, Point out);

    /** GeoPoint shown at the pixel (x, y) of the map view. */
    GeoPoint fromPixels(int x, int y);
}
