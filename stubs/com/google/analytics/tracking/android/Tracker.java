// Stand-in for Google Analytics v3's Tracker: keeps the values set on it and logs each hit with them; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private static final String TAG = "GaTracker";
    private final Map<String, String> mFields = new TreeMap<String, String>();

    Tracker() {
    }

    /** The value is kept and goes with every later hit. */
    public void set(String key, String value) {
        mFields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(mFields);
        hit.putAll(params);
        Log.i(TAG, "hit (not sent): " + hit);
    }
}
