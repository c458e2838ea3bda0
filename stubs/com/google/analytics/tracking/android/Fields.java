// Stand-in for Google Analytics v3's Fields: names of the hit parameters the app sets.
package com.google.analytics.tracking.android;

public class Fields {
    public static final String SCREEN_NAME = "&cd";
}
