// Stands in for the wilda library's IAddressReceiver: told the address found for a location, or that none was found.
package com.wildfuse.wilda.location;

import android.location.Address;
import android.location.Location;

public interface IAddressReceiver {
    void onAddressed(Location location, Address address);

    void onAddressUnavailable(Location location);
}
