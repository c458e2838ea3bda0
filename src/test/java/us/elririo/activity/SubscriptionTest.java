/*
 * Checks the subscription screen for a logged-in parent: the trial figures it shows, the
 * per-parent time dialog, what happens when subscribing is tried, and the dialog shown when the
 * server refuses a feature with a payment-required answer. The helpers reach settings from Mom's
 * dashboard and the subscription screen from the settings banner. Trial figures are set on the
 * test server before the screens open.
 */
package us.elririo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import us.elririo.Fixtures;
import us.elririo.Host;
import us.elririo.R;
import us.elririo.activity.dashboardparent.DashboardParent;
import us.elririo.system.API;
import us.elririo.view.TimeSpentItem;

/** The trial's figures, subscribing, and the payment dialog on a 402. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /**
     * Toasted when the subscription screen opens and again when Subscribe is tapped.
     */
    private static final String UNAVAILABLE = "We are sorry, subscriptions are not available on this device.";

    @Rule
    public final Host host = new Host();

    /** The parent's dashboard, then its settings. */
    private SettingsActivity settings(Fixtures fx) throws Exception {
        fx.loginAs("Mom");
        host.launch(DashboardBase.class);
        host.click(host.awaitScreen(DashboardParent.class), "Settings");
        return host.awaitScreen(SettingsActivity.class);
    }

    /** Settings' subscription banner opens the subscription screen. */
    private SubscriptionActivity subscription(Fixtures fx) throws Exception {
        host.click(settings(fx), R.id.subscription);
        return host.awaitScreen(SubscriptionActivity.class);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void theTrialsFiguresAndEachParentsTimeAreShown() throws Exception {
        Fixtures fx = new Fixtures();
        Host.server.setTrial(fx.email, true);
        // Worked figures: 4 × 3600 = 14400 s of trial time, of which Mom used 3600, gives 1h 0m of
        // 4h 0m and 3600 / 14400 = 25%. The 1 and 3 passed here show as 2 of 3 alerts used.
        Host.server.setTrialUsage(fx.email, 4 * 3600, 1, 3);
        Host.server.setTrialUsed(Fixtures.member("Mom").getId(), 3600);
        SubscriptionActivity sub = subscription(fx);
        assertEquals("2 of 3 alerts used", text(sub.getWindow().getDecorView(), R.id.txtAlertsSummary));
        assertEquals("1h 0m of 4h 0m used", text(sub.getWindow().getDecorView(), R.id.txtTimeSpentSummary));
        assertEquals(25, ((ProgressBar) sub.findViewById(R.id.prbTimeSpent)).getProgress());
        assertEquals(R.drawable.bg_progress_bar_background_trial_alerts_1,
                shadowOf(sub.findViewById(R.id.imgTrialAlerts).getBackground()).getCreatedFromResId());

        // The time block opens the per-parent detail
        ((View) Host.byText(sub.getWindow().getDecorView(), "Time spent by each parent").getParent()).performClick();
        // The click goes to the label's parent, the time block, which opens the detail dialog.
        host.await(() -> Host.dialog(sub, "TrialDetailDialog") != null, 5000);
        DialogFragment detail = Host.dialog(sub, "TrialDetailDialog");
        ListView list = (ListView) detail.getView().findViewById(R.id.lstTrialTimeSpent);
        // One row, Mom's, with the same 1h 0m and 25% as the summary.
        assertEquals(1, list.getAdapter().getCount());
        TimeSpentItem mom = (TimeSpentItem) list.getAdapter().getView(0, null, list);
        assertEquals("Mom", text(mom, R.id.txtName));
        assertEquals("1h 0m", text(mom, R.id.txtTimeSpent));
        assertEquals(25, ((ProgressBar) mom.findViewById(R.id.prbTimeSpent)).getProgress());
    }

    @Test
    public void subscribingSaysItIsUnavailableAndNothingIsBought() throws Exception {
        Fixtures fx = new Fixtures();
        SubscriptionActivity sub = subscription(fx);
        assertEquals(UNAVAILABLE, ShadowToast.getTextOfLatestToast());
        // Clearing toasts makes the next assertion prove a fresh toast from the Subscribe tap, not
        // the one from opening.
        ShadowToast.reset();
        host.click(sub, "Subscribe for one month");
        assertEquals(UNAVAILABLE, ShadowToast.getTextOfLatestToast());
        assertEquals(sub, host.top());
        JSONObject family = Host.server.getFamily(fx.email);
        // Nothing was bought: the server still has neither a subscription nor a trial for the
        // family.
        assertFalse(family.getBoolean(API.P.FAMILY_SUBSCRIPTION_ACTIVE));
        assertFalse(family.getBoolean(API.P.FAMILY_TRIAL_ACTIVE));
    }

    @Test
    public void aPaymentRequiredAnswerShowsTheServersReason() throws Exception {
        Fixtures fx = new Fixtures();
        // Without a subscription, opening zones gets a payment-required answer, and its reason
        // shows in the dialog.
        host.click(settings(fx), "Manage zones");
        Zones zones = host.awaitScreen(Zones.class);
        host.await(() -> Host.dialog(zones, "PaymentRequiredDialog") != null, 15000);
        View dialog = Host.dialog(zones, "PaymentRequiredDialog").getView();
        assertEquals("Zones need an active subscription", text(dialog, R.id.txtMessage));
        host.click(zones, R.id.btnOk);
        // OK closes the dialog; the wait ends once the tag finds nothing.
        host.await(() -> Host.dialog(zones, "PaymentRequiredDialog") == null, 5000);
    }
}
