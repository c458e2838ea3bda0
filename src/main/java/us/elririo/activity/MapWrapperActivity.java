/*
 * Map activity that reports no route as displayed and logs each back press before the default
 * handling.
 */
package us.elririo.activity;

import android.util.Log;

import com.google.android.maps.MapActivity;

public class MapWrapperActivity extends MapActivity {

  private static final String TAG = "AlertUsMapWrapperActivity";

  @Override
  protected boolean isRouteDisplayed() {
    return false;
  }
  
  @Override
  public void onBackPressed() {
  	Log.d(TAG, "backPressed");
  	super.onBackPressed();
  }

}
