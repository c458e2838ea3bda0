/*
 * Tests the child's side of the app: each test logs a fresh family's child in through Fixtures,
 * then checks what reaches the server through Host.server, what the dashboard shows and which
 * intents leave the app. Locations come from Fixtures.locate, the address from the TestGeocoder
 * shadow, and the trial flag is set on the server before login because the dashboard reads it at
 * start. Whether an alert is allowed depends on the trial, whether a location is known and how
 * long the alert button is held, and each test fixes one of these. Intents that leave the app are
 * recorded in order in host.outside, so index 0 is the first one sent.
 */
package us.elririo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import us.elririo.Fixtures;
import us.elririo.Host;
import us.elririo.TestGeocoder;
import us.elririo.R;
import us.elririo.dialog.SpinnerLocationDialog;
import us.elririo.model.MemberModel;
import us.elririo.model.ZoneModel;
import us.elririo.model.event.BaseEventModel;
import us.elririo.model.event.LocationEventModel;
import us.elririo.system.API;
import us.elririo.system.AlertUsDB;
import us.elririo.system.PaymentRequiredException;

/** The child dashboard, location updates by alarm and the alert. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class ChildDashboardTest {

    @Rule
    public final Host host = new Host();
    /**
     * A new family per test, created before any login.
     */
    private Fixtures fx;
    /**
     * Set only by logInAsKid, so status() can be used only after it.
     */
    private MemberModel kid;

    @Before
    public void setUp() throws Exception {
        fx = new Fixtures();
    }


    /** Welcome → Login → member selection → Kid: the child's dashboard. */
    private DashboardChild logInAsKid() {
        DashboardChild dash = (DashboardChild) fx.logIn(host, "Kid");
        kid = Fixtures.app().getMember();
        return dash;
    }

    private JSONObject status() {
        return Host.server.getMemberStatus(kid.getId());
    }

    private static void touch(View v, int action) {
        // Down time and event time are the same moment; the point 1,1 lies inside the button and
        // no meta keys are held.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void theLocationAlarmSendsTheLocationWithTheBatteryAndTheSpinnerShowsOK() throws Exception {
        DashboardChild dash = logInAsKid();
        // A sticky broadcast stays available to later readers. Level 21 on a scale of 50 is 42
        // percent, the bat_level asserted below, and the charging status maps to CHARGING.
        Fixtures.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Fixtures.locate(host, 44.8, 20.46);
        // optDouble gives NaN while the server has no latitude, and NaN never equals 44.8, so this
        // waits until the location has been sent.
        host.await(() -> status().optDouble("latitude") == 44.8, 10000);
        assertEquals(20.46, status().getDouble("longitude"), 1e-6);
        assertEquals(42, status().getInt("bat_level"));
        assertEquals(BaseEventModel.BatteryStatus.CHARGING.ordinal(), status().getInt("bat_status"));

        SpinnerLocationDialog spinner = (SpinnerLocationDialog) Host.dialog(dash, "SpinnerLocationDialog");
        // The spinner's content is null until its view is built, so that is checked first.
        host.await(() -> spinner.content != null
                && spinner.content.findViewById(R.id.imageSpinnerOK).getVisibility() == View.VISIBLE, 10000);
        // Not in trial: no welcome dialog once the spinner closes. The queue is empty once all is sent.
        AlertUsDB queue = new AlertUsDB(Fixtures.app());
        host.await(() -> Host.dialog(dash, "SpinnerLocationDialog") == null && queue.countPendingItems() == 0, 5000);
        assertNull(Host.dialog(dash, "ChildWelcomeDialog"));
    }

    @Test
    public void holdingTheAlertButtonSendsTheAlertWithTheAddressAndReleasingEarlySendsNothing() throws Exception {
        Host.server.setTrial(fx.email, true);
        // The SIM country decides the emergency number the help button dials below.
        shadowOf((TelephonyManager) Fixtures.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("at");
        DashboardChild dash = logInAsKid();
        Fixtures.locate(host, 48.2, 16.37);
        // In the trial with all free alerts left and one child logged in, the welcome dialog shows.
        host.await(() -> Host.dialog(dash, "ChildWelcomeDialog") != null, 15000);
        // Closing the welcome dialog reveals the press-and-hold overlay over the alert button.
        host.click(dash, R.id.btnGetStarted);
        assertEquals(View.VISIBLE, dash.findViewById(R.id.layoutOverPressAndHold).getVisibility());

        // The bound feed service's refresh brings the child's own status.
        host.awaitRefreshed(() -> kid.getStatus() != null, 10000);

        View button = dash.findViewById(R.id.btnAlertOver);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        // A down followed at once by an up is a press released early; after 4 s the status is
        // still SAFE, so no alert was sent.
        host.settle(4000);
        assertEquals(MemberModel.MemberState.SAFE.ordinal(), status().getInt("status"));

        touch(button, MotionEvent.ACTION_DOWN);
        // This time the button stays down, so the hold completes and the alert starts.
        host.await(() -> Host.dialog(dash, "AlertStartedDialog") != null, 15000);
        assertEquals(MemberModel.MemberState.ALERT_ACTIVE.ordinal(), status().getInt("status"));
        assertTrue(Host.server.getFamily(fx.email).getJSONArray("events").toString()
                .contains("Kid sent an alert from 1 High Street London"));
        assertEquals(View.GONE, dash.findViewById(R.id.btnAlert).getVisibility());
        assertEquals(View.VISIBLE, dash.findViewById(R.id.btnAlertInfo).getVisibility());

        // The help button calls Austria's emergency number; the message goes to the parent.
        View dialog = Host.dialog(dash, "AlertStartedDialog").getDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.btnCallHelp).performClick();
        host.step();
        // The call was the first intent to leave the app and the message the second, hence indexes
        // 0 and 1.
        assertEquals(Intent.ACTION_CALL, host.outside.get(0).getAction());
        assertEquals("tel:144", host.outside.get(0).getDataString());
        dialog.findViewById(R.id.btnSendMessage).performClick();
        host.step();
        assertEquals("smsto:+44222222;", host.outside.get(1).getDataString());
    }

    /** A new start with a location known: the spinner's first tick, 2 s in, finds it. */
    private DashboardChild restart(DashboardChild old) {
        // Finishing and launching again makes the app start over from its saved session, which
        // routes to the child dashboard.
        old.finish();
        host.step();
        host.launch(DashboardBase.class);
        return host.awaitScreen(DashboardChild.class);
    }

    @Test
    public void theSpinnersTicksDoNothingOnceTheScreenIsSavedOrGone() throws Exception {
        Host.server.setTrial(fx.email, true);
        DashboardChild dash = logInAsKid();
        Fixtures.locate(host, 48.2, 16.37);
        host.await(() -> Host.dialog(dash, "ChildWelcomeDialog") != null, 15000);
        // A tick's check is posted, then the screen's state is saved before it runs.
        DashboardChild again = restart(dash);
        // Waits past the first tick at 2 s, so its check is already posted when the state is saved
        // next.
        Thread.sleep(2500);
        host.leave();
        host.step();
        // Back soon after a start: no tick reaches the gone screen.
        restart(again).onBackPressed();
        host.settle(3500);
    }

    @Test
    public void withoutALocationPressingTheAlertButtonSaysSo() throws Exception {
        Host.server.setTrial(fx.email, true);
        DashboardChild dash = logInAsKid();
        // No location was sent, so pressing the button shows the dialog at once.
        touch(dash.findViewById(R.id.btnAlert), MotionEvent.ACTION_DOWN);
        host.await(() -> Host.dialog(dash, "NoLocationDialog") != null, 5000);
    }

    @Test
    public void anUnpaidFamilyCannotAlert() throws Exception {
        DashboardChild dash = logInAsKid();
        // Without the trial or a subscription the alert button is disabled, and the server also
        // refuses an alert sent directly with 402.
        assertFalse(dash.findViewById(R.id.btnAlert).isEnabled());
        LocationEventModel alert = new LocationEventModel(Fixtures.app());
        alert.setType(BaseEventModel.EventType.ALERT_START);
        try {
            API.sendEvent(Fixtures.app(), alert);
            fail("an alert needs the trial or a subscription");
        } catch (PaymentRequiredException e) {
            assertEquals(402, e.getStatusCode());
        }
    }

    @Test
    public void directionsListTheZonesAndNavigateToThePickedOne() throws Exception {
        Host.server.setTrial(fx.email, true);
        // Two zones at the same longitude and a radius of 100, told apart only by name and
        // latitude.
        for (String[] z : new String[][] {{"School", "44.81"}, {"Park", "44.82"}}) {
            Map<String, String> p = new HashMap<>();
            p.put("name", z[0]);
            p.put("latitude", z[1]);
            p.put("longitude", "20.4");
            p.put("radius", "100");
            Host.server.call("POST", "/zone", fx.family.getSession(), p);
        }
        // Zones come with the saved session when the app starts.
        fx.loginAs("Kid");
        // Clearing the family and the member makes the launch load them, zones included, from the
        // saved session.
        Fixtures.app().setFamily(null);
        Fixtures.app().setMember(null);
        host.launch(DashboardBase.class);
        DashboardChild dash = host.awaitScreen(DashboardChild.class);
        host.click(dash, "Directions");
        ListView list = (ListView) Host.dialog(dash, "ZoneSelectionDialog").getDialog().findViewById(R.id.lstZones);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Picks Park by name, whatever order the adapter lists the zones in.
            if ("Park".equals(((ZoneModel) list.getAdapter().getItem(i)).getName())) list.performItemClick(null, i, i);
        }
        host.step();
        // The destination is Park's latitude and longitude, 44.82 and 20.4, and dirflg=w asks for
        // walking directions.
        assertEquals("https://maps.google.com/maps?daddr=44.82+20.4&dirflg=w", host.outside.get(0).getDataString());
    }
}
