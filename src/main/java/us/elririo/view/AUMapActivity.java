/*
 * Hosts one clickable AUMapView as the whole screen, hands it to callers through getMapView, and
 * passes the back key to the parent activity that embeds this one.
 */
package us.elririo.view;

import android.os.Bundle;

import com.google.android.maps.MapActivity;

public class AUMapActivity extends MapActivity {
    private static final String TAG = "AlertUsMapActivity";

    private AUMapView mMap;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mMap = new AUMapView(this);
        mMap.setClickable(true);
        setContentView(mMap);
    }

    public AUMapView getMapView() {
        return mMap;
    }

    /**
     * MapActivity requires this method; returning false reports that no route is drawn on the map.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void onBackPressed () {
        this.getParent().onBackPressed();
    }
}
