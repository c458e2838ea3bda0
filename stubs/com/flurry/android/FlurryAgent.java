// Stand-in for Flurry's analytics FlurryAgent: logs the events it is given; nothing is sent anywhere.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onEvent(String eventId) {
        onEvent(eventId, null);
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event (not sent): " + eventId + (parameters == null ? "" : " " + parameters));
    }

    public static void logEvent(String eventId) {
        onEvent(eventId);
    }
}
