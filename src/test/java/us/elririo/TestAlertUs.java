package us.elririo;

import android.support.v4.content.LocalBroadcastManager;

import us.elririo.activity.contact.Selector;
import us.elririo.newlocservice.UpdateLocation;
import us.elririo.system.API;

/**
 * The application under Robolectric (found by its name). Each test is a new process, but statics
 * outlive a test's application: support-v4's LocalBroadcastManager and the app's own (how far back
 * "load more" has reached, the last location, the contact selector's countries), so they are
 * cleared first.
 */
public class TestAlertUs extends AlertUs {

    @Override
    public void onCreate() {
        try {
            clear(LocalBroadcastManager.class, "mInstance");
            clear(API.class, "mOldestFeedItemTimestamp");
            clear(UpdateLocation.class, "sLastLocation");
            clear(Selector.class, "mCountries");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }

    private static void clear(Class<?> cls, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
