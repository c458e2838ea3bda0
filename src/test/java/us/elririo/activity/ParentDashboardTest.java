/*
 * Robolectric tests of Mom's parent dashboard against Host.server, with TestGeocoder shadowing
 * address lookups. A test first calls family(), which logs Kid's phone in on the server and keeps
 * its session; kidSends and kidIsAt post events as that phone, dated some minutes back; openAsMom
 * then starts the app through the splash's session restore. The tests read the screen through
 * shown() and texts(), which collect the visible texts depth first. They also check the map's
 * child views, dialogs found by tag, and the server's member status. family() must run before the
 * others, because they use fx, kid and kidSession.
 */
package us.elririo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import us.elririo.Fixtures;
import us.elririo.Host;
import us.elririo.TestGeocoder;
import us.elririo.R;
import us.elririo.activity.dashboardparent.DashboardParent;
import us.elririo.dialog.AlertStartedDialogParent;
import us.elririo.model.FeedModel.FeedEventType;
import us.elririo.model.MemberModel.MemberState;
import us.elririo.system.Utils;
import us.elririo.view.AUPictureView;
import us.elririo.view.MemberPictureMapMarker;

/** The parent dashboard of "Mom", whose family "Smiths" has the child "Kid". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class ParentDashboardTest {

    /**
     * Supplies launching, clicking, waiting, outgoing intents and the fake server for every test.
     */
    @Rule
    public final Host host = new Host();
    private Fixtures fx;
    /**
     * Kid's member id and phone session, both set by family() and used by kidSends.
     */
    private String kid;
    private String kidSession;

    /** A family, in trial or not, whose child is logged in on its phone. */
    private void family(boolean trial) throws Exception {
        fx = new Fixtures();
        // A trial family gets the map, markers, history and directions; the tests with false
        // expect the curtain and disabled buttons.
        Host.server.setTrial(fx.email, trial);
        kid = Fixtures.member("Kid").getId();
        // Logs the child in with the family's session; the session_token in the reply authorises
        // the events that kidSends posts.
        kidSession = new JSONObject(Host.server.call("POST", "/member/" + kid + "/login/" + fx.family.getId(),
                fx.family.getSession(), Collections.singletonMap("device_type", "0"))).getString("session_token");
    }

    /** The child's phone sends an event made of the fields (name, value, ...), the given minutes ago. */
    private void kidSends(int minutesAgo, Object... fields) throws Exception {
        // Every event starts with precision 10 and battery 80 at status 0, dated minutesAgo back;
        // the long literal keeps the millisecond product in long arithmetic.
        JSONObject e = new JSONObject().put("precision", 10).put("bat_level", 80).put("bat_status", 0)
                .put("timestamp", Utils.timeFormatFormat(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
        // Fields come in name and value pairs that override the defaults, so ("type", t,
        // "latitude", 51.5) sets two keys; an odd count would index past the array.
        for (int i = 0; i < fields.length; i += 2) e.put((String) fields[i], fields[i + 1]);
        Host.server.call("POST", "/member/" + kid + "/events", kidSession,
                Collections.singletonMap("events", new JSONArray().put(e).toString()));
    }

    private void kidIsAt(int minutesAgo, double lat) throws Exception {
        // The longitude is fixed at -0.13, so only the latitude and the age vary between points.
        kidSends(minutesAgo, "type", (int) FeedEventType.SILENT_LOCATION, "latitude", lat, "longitude", -0.13);
    }

    /** Mom starts the app with her saved session: the splash restores it and loads the feed. */
    private DashboardParent openAsMom() throws Exception {
        fx.loginAs("Mom");
        // With family and member cleared, the launch goes through the splash, which restores the
        // saved session and loads the feed.
        Fixtures.app().setFamily(null);
        Fixtures.app().setMember(null);
        host.launch(DashboardBase.class);
        return host.awaitScreen(DashboardParent.class);
    }

    /** Taps the member's tab above the feed. */
    private void showPage(DashboardParent d, String tab) {
        // The tab is found by its visible text, so the family's name or the member's name selects
        // it.
        Host.byText(d.findViewById(R.id.memberTabs), tab).performClick();
        host.step();
    }

    private static ViewGroup map(DashboardParent d) {
        // The map is taken to be the first child of the tab content.
        return (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.tabcontent)).getChildAt(0);
    }

    private void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same time and point make a tap rather than a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        host.step();
    }

    /** The texts shown in the view, drawn first as the display would. */
    private static List<String> shown(View v) {
        // Drawing first runs the work that only happens on draw; it is skipped at width 0 because
        // a bitmap cannot have zero size.
        if (v.getWidth() > 0) v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        return texts(v, new ArrayList<String>());
    }

    private static List<String> texts(View v, List<String> out) {
        // Subtrees that are not shown are skipped, so texts of hidden pages and layers don't
        // count.
        if (!v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private void scrollToEnd(ListView list) {
        // Selecting the last row brings the list's end, with its load-more button, into the
        // laid-out views.
        list.setSelection(list.getCount() - 1);
        host.step();
    }

    private static boolean has(ViewGroup g, Class<?> cls) {
        // Checks only the direct children of the group, not deeper views.
        for (int i = 0; i < g.getChildCount(); i++) if (cls.isInstance(g.getChildAt(i))) return true;
        return false;
    }

    @Test
    public void theFamilyFeedListsTheServersEventsAndTheChildsPageItsStatusAndAddress() throws Exception {
        family(true);
        kidIsAt(5, 51.5034);
        DashboardParent d = openAsMom();
        List<String> page = shown(d.findViewById(R.id.viewpager));
        // The family page's feed lists both members' logins from the server.
        assertTrue(page.toString(), page.containsAll(List.of("Mom logged in", "Kid logged in")));
        // The family page's map has a member marker, while Kid's page, checked below, has none.
        assertTrue(has(map(d), MemberPictureMapMarker.class));

        showPage(d, "Kid");
        page = shown(d.findViewById(R.id.viewpager));
        // Battery 80 shows as "< 80%", and the event sent five minutes back shows as "Updated 5m
        // ago".
        assertTrue(page.toString(), page.containsAll(List.of("Safe", "< 80%", "Updated 5m ago")));
        TextView address = (TextView) d.findViewById(R.id.txtAddress);
        // The address comes from the shadowed geocoder and is awaited because the lookup finishes
        // later.
        host.await(() -> "1 High Street, London".contentEquals(address.getText()), 5000);
        assertFalse(has(map(d), MemberPictureMapMarker.class));

        // Back from the family's page, each shown layer of the crossfading picture frame has the disc.
        showPage(d, "Smiths");
        showPage(d, "Kid");
        ViewGroup frame = (ViewGroup) d.findViewById(R.id.vgPictureFrame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            AUPictureView layer = (AUPictureView) frame.getChildAt(i);
            assertTrue(!layer.isShown() || Fixtures.showsNoPicture(layer));
        }
    }

    @Test
    public void aDayOfHistoryDrawsTheChildsPathWithNumberedPoints() throws Exception {
        family(true);
        // Four points at 40, 30, 20 and 10 minutes back, with latitude rising from 51.500 to
        // 51.503.
        for (int i = 0; i < 4; i++) kidIsAt(40 - 10 * i, 51.500 + 0.001 * i);
        DashboardParent d = openAsMom();
        showPage(d, "Kid");
        // Tapping the map shows the action bar that holds the history and directions buttons.
        tap(map(d));
        assertTrue(d.getSupportActionBar().isShowing());

        host.click(d, R.id.btnTrackingHistory);
        // The history is ready once exactly three texts, the numbered points, are shown on the
        // map.
        host.await(() -> shown(map(d)).size() == 3, 5000);
        assertEquals(List.of("1", "2", "3"), texts(map(d), new ArrayList<String>()));
        TextView one = (TextView) Host.byText(map(d), "1");
        assertEquals(d.getResources().getColor(R.color.brown_text), one.getCurrentTextColor());
        assertEquals("Last day", ((TextView) d.findViewById(R.id.txtPathHistory)).getText().toString());

        host.click(d, R.id.btnDirections);
        // Directions lead to the latest point, 51.503 and -0.13, with walking mode.
        assertEquals("https://maps.google.com/maps?daddr=51.503+-0.13&dirflg=w", host.outside.get(0).getDataString());

        // Back leaves the history, hiding the action bar and clearing the map's labels.
        d.onBackPressed();
        host.step();
        assertFalse(d.getSupportActionBar().isShowing());
        assertEquals(List.of(), shown(map(d)));
    }

    @Test
    public void anAlertShowsAtTheNextRefreshAndStoppingItEndsItOnTheServerAndTextsTheFamily() throws Exception {
        family(true);
        Map<String, String> gran = new HashMap<>();
        gran.put("type", "2");
        gran.put("name", "Gran");
        gran.put("phone_prefix", "44");
        gran.put("phone_number", "333333");
        // Gran is added with prefix 44 and number 333333, the destination later checked for the
        // text message.
        Host.server.call("POST", "/member", fx.family.getSession(), gran);
        kidIsAt(30, 51.5);
        DashboardParent d = openAsMom();
        showPage(d, "Kid");
        // The refresh that binding the feed service starts is over before the alert.
        host.awaitFeedIdle();

        kidSends(0, "type", FeedEventType.ALERT_START, "latitude", 51.501, "longitude", -0.13);
        // After 200 ms the alert is not shown yet, because it only shows once the feed refreshes.
        host.settle(200);
        assertNull(Host.dialog(d, "AlertStartedDialogParent"));
        host.awaitRefreshed(() -> Host.dialog(d, "AlertStartedDialogParent") != null
                && shown(d.findViewById(R.id.viewpager)).contains("Alert active"), 10000);

        host.click(d, "Stop the alert");
        TextView text = (TextView) Host.dialog(d, "EndAlertDialog").getDialog().findViewById(R.id.edtInput);
        // Longer than one text message: it goes in parts.
        String said = "She is with me. ".repeat(12);
        // Twelve copies of a 16-character sentence make 192 characters, more than one message
        // holds.
        text.setText(said);
        host.click(d, R.id.btnYes);
        host.await(() -> shown(d.findViewById(R.id.viewpager)).contains("Safe"), 5000);
        // Stopping the alert sets the child's status back to SAFE on the server.
        assertEquals(MemberState.SAFE.ordinal(), Host.server.getMemberStatus(kid).getInt("status"));
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+44333333", sms.getDestinationAddress());
        // The parts joined back together give the whole text.
        assertEquals(said, String.join("", sms.getParts()));
    }

    @Test
    public void anAddressFoundAfterTheAlertDialogClosedIsDropped() throws Exception {
        family(true);
        DashboardParent d = openAsMom();
        kidSends(0, "type", FeedEventType.ALERT_START, "latitude", 51.501, "longitude", -0.13);
        host.awaitRefreshed(() -> Host.dialog(d, "AlertStartedDialogParent") != null, 10000);
        AlertStartedDialogParent dialog = (AlertStartedDialogParent) Host.dialog(d, "AlertStartedDialogParent");
        // The dialog is dismissed before its address arrives; the test passes if the late
        // onAddressed call throws nothing.
        dialog.dismiss();
        host.step();
        dialog.onAddressed(null, new Address(Locale.UK));
    }

    @Test
    public void anAlertFoundWhileTheChatIsOpenShowsBackOnTheDashboard() throws Exception {
        family(true);
        DashboardParent d = openAsMom();
        host.click(d, "Chat");
        ChatActivity chat = host.awaitScreen(ChatActivity.class);
        kidSends(0, "type", FeedEventType.ALERT_START, "latitude", 51.501, "longitude", -0.13);
        // The chat's feed refresh finds the alert.
        host.awaitRefreshed(() -> Fixtures.member("Kid").getStatus().isAlertNotified(), 10000);
        chat.onBackPressed();
        // Back on the dashboard, the alert found during the chat is shown there as the dialog.
        host.await(() -> host.top() == d && Host.dialog(d, "AlertStartedDialogParent") != null, 5000);
    }

    @Test
    public void loadMoreOnTheFamilyPageReachesTheFeedsStartAndThenShowsItsEnd() throws Exception {
        family(false);
        // A chat message from 30 hours back, inside a feed whose start is set 40 hours back.
        kidSends(30 * 60, "type", FeedEventType.CHAT_MESSAGE, "to", "", "message", "Home late");
        Host.server.setFeedStart(fx.email, System.currentTimeMillis() - 40 * 3600000L);
        DashboardParent d = openAsMom();
        // The refresh that binding the feed service starts is over before the downloads: landing
        // during one, it would redraw the row as idle while the download still runs.
        host.awaitFeedIdle();
        ListView list = (ListView) d.findViewById(R.id.lstFeed);
        for (int day = 1; day <= 2; day++) {
            // Each round scrolls to the end, taps load more and waits until "Loading…" is gone;
            // after two rounds the message and "No older events" are shown.
            scrollToEnd(list);
            list.findViewById(R.id.btnLoadMore).performClick();
            host.await(() -> !shown(list).contains("Loading…"), 5000);
        }
        scrollToEnd(list);
        List<String> page = shown(list);
        assertTrue(page.toString(), page.containsAll(List.of("Kid to Smiths", "Home late", "No older events")));
    }

    @Test
    public void anUnpaidFamilySeesTheCurtainAndNoHistoryOrDirections() throws Exception {
        family(false);
        kidIsAt(5, 51.5);
        DashboardParent d = openAsMom();
        String curtain = d.getString(R.string.map_curtain_service_deactivated);
        assertTrue(shown(d.getWindow().getDecorView()).contains(curtain));
        assertFalse(has(map(d), MemberPictureMapMarker.class));

        showPage(d, "Kid");
        tap(map(d));
        assertTrue(shown(d.getWindow().getDecorView()).contains(curtain));
        assertFalse(d.findViewById(R.id.btnTrackingHistory).isEnabled());
        assertFalse(d.findViewById(R.id.btnDirections).isEnabled());
    }

    @Test
    public void aRequiredVersionAboveTheAppsShowsUpdateAppDialog() throws Exception {
        // Version 2 is required, above the app's own; finally resets it to 0 on the shared server
        // for the tests that follow.
        Host.server.setRequiredVersionCode(2);
        try {
            family(false);
            DashboardParent d = openAsMom();
            host.await(() -> Host.dialog(d, "UpdateAppDialog") != null, 5000);
        } finally {
            Host.server.setRequiredVersionCode(0);
        }
    }

    @Test
    public void theSelectorMadeBeforeSettingsIsLetGoOnceTheDashboardIsBack() throws Exception {
        family(false);
        DashboardParent d = openAsMom();
        // A weak reference to the pager's first adapter, which is kept only while something else
        // still holds it.
        WeakReference<Object> first = new WeakReference<>(((ViewPager) d.findViewById(R.id.memberListPager)).getAdapter());
        host.click(d, "Settings");
        host.awaitScreen(SettingsActivity.class).onBackPressed();
        host.await(() -> host.top() == d, 5000);
        // Runs up to 20 collections, 20 ms apart, until the reference is cleared; a non-null
        // reference afterwards means something still holds the adapter.
        for (int i = 0; i < 20 && first.get() != null; i++) {
            System.gc();
            host.settle(20);
        }
        assertNull(first.get());
    }
}
