// Stand-in for Google's Maps v1 add-on ItemizedOverlay: draws a marker for each item at its projected point.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private static final int ITEM_STATE_FOCUSED = 4;

    private final Drawable mDefaultMarker;
    private final List<Item> mItems = new ArrayList<Item>();
    private int mLastFocusedIndex = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /** Bounds the drawable so that its bottom centre sits on the item's point. */
    protected static Drawable boundCenterBottom(Drawable d) {
        int w = d.getIntrinsicWidth();
        d.setBounds(-w / 2, -d.getIntrinsicHeight(), w - w / 2, 0);
        return d;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items again through createItem(0..size()-1); the overlay draws only what was read here. */
    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) {
            mItems.add(createItem(i));
        }
    }

    protected void setLastFocusedIndex(int i) {
        mLastFocusedIndex = i;
    }

    /** Markers are drawn in the normal pass only; no shadows are drawn. */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Point p = new Point();
        for (int i = 0; i < mItems.size(); i++) {
            Item item = mItems.get(i);
            Drawable marker = item.getMarker(i == mLastFocusedIndex ? ITEM_STATE_FOCUSED : 0);
            if (marker == null) {
                marker = mDefaultMarker;
            }
            mapView.getProjection().toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }
}
