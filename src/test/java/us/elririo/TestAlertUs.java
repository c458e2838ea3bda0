package us.elririo;

import android.support.v4.content.LocalBroadcastManager;

/**
 * The application under Robolectric (found by its name): support-v4 keeps its LocalBroadcastManager
 * in a static that would outlive each test's application, so a new one is made first.
 */
public class TestAlertUs extends AlertUs {

    @Override
    public void onCreate() {
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
