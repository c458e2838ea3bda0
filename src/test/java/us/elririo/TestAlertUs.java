package us.elririo;

import android.support.v4.content.LocalBroadcastManager;

/**
 * The application under Robolectric (found by its name): support-v4 keeps its LocalBroadcastManager
 * in a static that would outlive each test's application, so a new one is made first (and the app's
 * own such static is cleared).
 */
public class TestAlertUs extends AlertUs {

    @Override
    public void onCreate() {
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // The app's own static of the same kind: how far back "load more" has reached
            java.lang.reflect.Field oldest = us.elririo.system.API.class.getDeclaredField("mOldestFeedItemTimestamp");
            oldest.setAccessible(true);
            oldest.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
