// Stand-in for Google's Maps v1 add-on Overlay: something drawn over the map, in the map's overlay order.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    /** Draws the overlay; called once with shadow true, then once with shadow false. A bare overlay has nothing to draw. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Draws at the given drawing time; returns true to have the map drawn again right away. */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }
}
