// Stand-in for Google's Maps v1 add-on OverlayItem: one marker of an ItemizedOverlay, at a GeoPoint.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    /** The item's own marker for the given state bits; null means the overlay's default marker is used. */
    public Drawable getMarker(int stateBitset) {
        return null;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }
}
