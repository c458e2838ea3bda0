package us.elririo.activity;

/**
 * Screen that needs a family but no logged-in member, such as the sign-up wizard working on the
 * family being built.
 */
public class BaseFamilySessionActivity extends BaseSessionActivity {

    private static final String TAG = "AlertUsBaseFamilySessionActivity";

    @Override
    protected boolean isSessionReady() {
        return getAlertUs().getFamily() != null;
    }
}
