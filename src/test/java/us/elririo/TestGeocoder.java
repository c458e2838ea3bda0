package us.elririo;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's address lookup for the tests: every place is in one street. */
@Implements(Geocoder.class)
public class TestGeocoder {

    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
        Address a = new Address(Locale.UK);
        a.setAddressLine(0, "1 High Street");
        a.setAddressLine(1, "London");
        a.setLocality("London");
        return Collections.singletonList(a);
    }
}
