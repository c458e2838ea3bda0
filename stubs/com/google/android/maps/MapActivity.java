// Stand-in for Google's Maps v1 add-on MapActivity: the activity base class that map screens extend.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the screen shows a route; subclasses answer. */
    protected abstract boolean isRouteDisplayed();
}
