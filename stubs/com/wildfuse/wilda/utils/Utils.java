// Stands in for the wilda library's Utils: collection filtering, string and unit helpers.
package com.wildfuse.wilda.utils;

import android.content.Context;
import android.location.Location;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Collection;

public class Utils {

    public interface IPredicate<T> {
        boolean apply(T item);
    }

    /**
     * @return a new mutable list (an ArrayList) of the items the predicate accepts, in iteration
     *         order
     */
    public static <T> Collection<T> filter(Collection<T> target, IPredicate<T> predicate) {
        ArrayList<T> result = new ArrayList<T>();
        for (T item : target) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }

    public static boolean isStringEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static int dips2Px(int dips, Context context) {
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static GeoPoint loc2geopoint(Location location) {
        return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
    }
}
