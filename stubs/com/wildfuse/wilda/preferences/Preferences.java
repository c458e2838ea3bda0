// Stands in for the wilda library's Preferences: values kept in the default SharedPreferences.
package com.wildfuse.wilda.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {

    public Preferences() {
    }

    /**
     * @return the stored string, or null when the key is missing
     */
    public static String read(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void write(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    /**
     * @return the stored flag, or false when the key is missing
     */
    public static boolean readBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void writeBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
