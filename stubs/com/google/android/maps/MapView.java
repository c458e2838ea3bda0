// Stand-in for Google's Maps v1 add-on MapView: a Web-Mercator view (256-px tiles) with overlays and child views placed at GeoPoints; no tiles are drawn.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;
    private static final int TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;
    /** Plain light ground in place of map tiles. */
    private static final int BACKGROUND = 0xFFF2EFE9;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = MIN_ZOOM;
    private float mLastTouchX;
    private float mLastTouchY;

    /** Reads the current centre, zoom and size on every call. */
    private final Projection mProjection = new Projection() {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            double size = worldSize(mZoom);
            double dx = mercatorX(in.getLongitudeE6() / 1E6) - mercatorX(mCenter.getLongitudeE6() / 1E6);
            // The shorter way round the earth
            if (dx > 0.5) {
                dx -= 1;
            } else if (dx < -0.5) {
                dx += 1;
            }
            double dy = mercatorY(in.getLatitudeE6() / 1E6) - mercatorY(mCenter.getLatitudeE6() / 1E6);
            out.set((int) Math.round(dx * size) + getWidth() / 2, (int) Math.round(dy * size) + getHeight() / 2);
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double size = worldSize(mZoom);
            double mx = mercatorX(mCenter.getLongitudeE6() / 1E6) + (x - getWidth() / 2) / size;
            double my = mercatorY(mCenter.getLatitudeE6() / 1E6) + (y - getHeight() / 2) / size;
            my = Math.max(0, Math.min(1, my));
            double lon = ((mx * 360) % 360 + 360) % 360 - 180;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        }
    };

    /** The key is not used: no tiles are fetched. */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    /** Width of the whole world in pixels at the zoom level. */
    static double worldSize(int zoom) {
        return (double) TILE_SIZE * (1 << zoom);
    }

    /** Longitude as a fraction of the world's width, from 180 W. */
    static double mercatorX(double lon) {
        return (lon + 180) / 360;
    }

    /** Latitude as a fraction of the Web-Mercator world's height, from the top. */
    static double mercatorY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public MapController getController() {
        return mController;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    void setCenter(GeoPoint point) {
        mCenter = point;
        requestLayout();
        invalidate();
    }

    int setZoom(int zoomLevel) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        requestLayout();
        invalidate();
        return mZoom;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** Places each child at its GeoPoint plus offset, aligned by its gravity; other children go top left. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x = 0;
            int y = 0;
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                mProjection.toPixels(lp.point, p);
                x = p.x + lp.x;
                y = p.y + lp.y;
                int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
                int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
                x -= horizontal == Gravity.CENTER_HORIZONTAL ? w / 2 : horizontal == Gravity.RIGHT ? w : 0;
                y -= vertical == Gravity.CENTER_VERTICAL ? h / 2 : vertical == Gravity.BOTTOM ? h : 0;
            }
            child.layout(x, y, x + w, y + h);
        }
    }

    /** Ground, then every overlay's shadow pass, then every overlay's normal pass, then the child views. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        long when = getDrawingTime();
        boolean again = false;
        for (Overlay overlay : mOverlays) {
            again |= overlay.draw(canvas, this, true, when);
        }
        for (Overlay overlay : mOverlays) {
            again |= overlay.draw(canvas, this, false, when);
        }
        super.dispatchDraw(canvas);
        if (again) {
            invalidate();
        }
    }

    /** When clickable, a drag pans the map with the finger. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastTouchX = event.getX();
            mLastTouchY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            setCenter(mProjection.fromPixels(Math.round(getWidth() / 2 - (event.getX() - mLastTouchX)),
                    Math.round(getHeight() / 2 - (event.getY() - mLastTouchY))));
            mLastTouchX = event.getX();
            mLastTouchY = event.getY();
            break;
        }
        return true;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int CENTER = Gravity.CENTER;

        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }
}
