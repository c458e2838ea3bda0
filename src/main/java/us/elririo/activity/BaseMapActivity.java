package us.elririo.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.maps.MapController;

import us.elririo.view.AUMapView;

/**
 * Session screen with a map: the map view fills the layout's container android.R.id.tabcontent.
 */
public abstract class BaseMapActivity extends BaseSessionActivity {

    private static final String TAG = "AlertUsBaseMapActivity";

    protected AUMapView mMapView;
    protected MapController mMapController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());

        mMapView = new AUMapView(this);
        mMapView.setClickable(true);
        ViewGroup container = (ViewGroup) findViewById(android.R.id.tabcontent);
        container.addView(mMapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mMapController = mMapView.getController();
    }

    /**
     * Layout of the screen; it must hold a ViewGroup with the id android.R.id.tabcontent.
     */
    protected abstract int getContentView();
}
