/*
 * Drives the zone screens through Robolectric against the server reached through Host.server, with
 * addresses looked up through the TestGeocoder shadow. Each test first builds a family through
 * family(), which sets the shared fx field that serverZone, serverZones and the feed test read, so
 * family() must run before them. A test then opens Settings → Manage zones and taps a grid tile to
 * reach ZoneDetail. It saves through the naming dialog or deletes through the confirmation dialog.
 * It then checks both what the server stored and what the grid or feed shows. Trial status decides
 * whether the server accepts zone calls at all.
 */
package us.elririo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import us.elririo.Fixtures;
import us.elririo.Host;
import us.elririo.TestGeocoder;
import us.elririo.R;
import us.elririo.activity.dashboardparent.DashboardParent;
import us.elririo.model.FeedModel.FeedEventType;
import us.elririo.newlocservice.UpdateLocation;
import us.elririo.view.feed.FeedZoneItemView;

/** The zones grid, creating, renaming and deleting a zone on the map, and zone crossings in the feed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class ZonesTest {

    /**
     * One point serves as the phone's GPS position and as the centre of every zone put on the
     * server, so a new zone centred on the phone and a server zone coincide; the latitude also
     * enters the metres-per-pixel scale in the first test.
     */
    private static final double LAT = 51.5, LON = -0.15;

    @Rule
    public final Host host = new Host();
    /**
     * Set by family(); holds the family's e-mail and models, which the later helpers use.
     */
    private Fixtures fx;

    /** A family, in trial or not, with Mom freshly logged in on this phone. */
    private void family(boolean trial) throws Exception {
        fx = new Fixtures();
        // Without a trial the server refuses zone calls; the last test relies on this for its
        // payment dialog.
        Host.server.setTrial(fx.email, trial);
        fx.loginAs("Mom");
    }

    /** The phone's location service gets a GPS fix at (LAT, LON). */
    private void phoneIsAtThePark() {
        Context app = Fixtures.app();
        Fixtures.gpsOn();
        app.startService(new Intent(app, UpdateLocation.class));
        // Lets the started service run before the position is handed to it.
        host.step();
        Fixtures.gpsFix(host, LAT, LON);
    }

    /** A zone saved on the server by Mom's session (as another of the family's phones would). */
    private void serverZone(String name, double radius) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("name", name);
        p.put("latitude", String.valueOf(LAT));
        p.put("longitude", String.valueOf(LON));
        p.put("radius", String.valueOf(radius));
        p.put("address", "1 High Street");
        // Sent with Mom's session token, so family() must have logged her in first.
        Host.server.call("POST", "/zone", Fixtures.app().getSessionToken(), p);
    }

    /** Settings → Manage zones. */
    private Zones openZones() {
        host.launch(SettingsActivity.class);
        host.click(host.awaitScreen(SettingsActivity.class), "Manage zones");
        return host.awaitScreen(Zones.class);
    }

    /**
     * The grid holds one tile more than the family has zones: with no zones, position 0 is the
     * new-zone tile; with one zone, position 0 is that zone. getChildAt needs the grid's children
     * laid out, and the id passed is just the position again.
     */
    private ZoneDetail openTile(Zones zones, int position) {
        GridView grid = (GridView) zones.findViewById(R.id.gridZones);
        grid.performItemClick(grid.getChildAt(position), position, position);
        host.step();
        return host.awaitScreen(ZoneDetail.class);
    }

    /** Save, then the naming dialog (once the address lookup has been handed back) with the given name. */
    private void saveAs(ZoneDetail detail, String name) {
        // Saving starts the address lookup; the naming dialog is read only after its answer is in.
        shadowOf(detail).clickMenuItem(R.id.menu_save);
        // AsyncTasks run one after another: once this one has finished, the lookup's answer is in.
        AsyncTask<Void, Void, Void> later = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        // Waits up to 10000 ms, as do the other awaits here.
        host.await(() -> later.getStatus() == AsyncTask.Status.FINISHED, 10000);
        DialogFragment naming = Host.dialog(detail, "ZoneNameDialog");
        ((TextView) naming.getView().findViewById(R.id.edtInput)).setText(name);
        // The dialog's Yes button is found through the detail screen, which hosts the dialog.
        host.click(detail, R.id.btnYes);
    }

    /**
     * The zones as stored in the server's record for this family, not as the app holds them.
     */
    private JSONArray serverZones() throws Exception {
        return Host.server.getFamily(fx.email).getJSONArray("zones");
    }

    private static String diameter(ZoneDetail detail) {
        return ((TextView) detail.findViewById(R.id.txtDiameter)).getText().toString();
    }

    /**
     * Serves both the payment and the deletion dialogs, which share the txtMessage field.
     */
    private static String message(DialogFragment dialog) {
        return ((TextView) dialog.getView().findViewById(R.id.txtMessage)).getText().toString();
    }

    @Test
    public void creatingSchoolSavesTheAimingCirclesRadiusAndTheAddressAndTheGridShowsIt() throws Exception {
        family(true);
        phoneIsAtThePark();
        Zones zones = openZones();
        ZoneDetail detail = openTile(zones, 0);
        assertEquals("New zone", detail.getTitle().toString());
        // With a GPS position, a new zone opens at zoom 17 centred on the phone.
        assertEquals(17, detail.mMapView.getZoomLevel());
        assertEquals(LAT, detail.mMapView.getMapCenter().getLatitudeE6() / 1E6, 1E-6);
        // The circle's radius in metres: half its width in pixels at the map's scale there
        double metresPerPixel = 156543.034 * Math.cos(Math.toRadians(LAT)) / (1 << 17);
        // Half the width uses integer division before scaling: at latitude 51.5 one pixel is
        // 156543.034 × 0.6225 / 131072 ≈ 0.7435 m, so a 200-px circle would give 100 × 0.7435 ≈
        // 74.3 m.
        double expected = detail.findViewById(R.id.imgAimingCircle).getWidth() / 2 * metresPerPixel;

        // Read before saving, since a successful save closes the detail screen and returns to the
        // grid.
        String shown = diameter(detail);

        saveAs(detail, "School");
        host.await(() -> host.top() == zones, 10000);
        JSONObject school = serverZones().getJSONObject(0);
        assertEquals("School", school.getString("name"));
        assertEquals(LAT, school.getDouble("latitude"), 1E-5);
        assertEquals(LON, school.getDouble("longitude"), 1E-5);
        // The saved radius must be within 1% of the circle's computed size.
        assertEquals(expected, school.getDouble("radius"), expected * 0.01);
        // The cast truncates the radius before doubling: 74.3 m gives 74 × 2 = 148, shown as
        // "148m".
        assertEquals((int) school.getDouble("radius") * 2 + "m", shown);
        // The address comes from the lookup started on save, not from anything typed.
        assertEquals("1 High Street, London", school.getString("address"));
        assertNotNull(Host.byText(zones.findViewById(R.id.gridZones), "School"));
    }

    @Test
    public void theServersZoneOpensAtTheZoomFittingItsRadiusAndRenamingAndDeletingReachTheServer() throws Exception {
        family(true);
        // The zone is on the server before Zones opens, so it arrives with the grid's download,
        // which is awaited before tapping.
        serverZone("School", 120);
        Zones zones = openZones();
        host.await(() -> Host.byText(zones.findViewById(R.id.gridZones), "School") != null, 10000);
        ZoneDetail detail = openTile(zones, 0);
        assertEquals("School", detail.getTitle().toString());
        assertEquals(LON, detail.mMapView.getMapCenter().getLongitudeE6() / 1E6, 1E-6);
        // A circle of 74 m at zoom 17 and 148 m at 16: 148 m is nearer 120 m
        assertEquals(16, detail.mMapView.getZoomLevel());

        // Saving an existing zone under a new name renames it on the server.
        saveAs(detail, "High School");
        host.await(() -> host.top() == zones, 10000);
        assertEquals("High School", serverZones().getJSONObject(0).getString("name"));
        assertNotNull(Host.byText(zones.findViewById(R.id.gridZones), "High School"));

        ZoneDetail again = openTile(zones, 0);
        shadowOf(again).clickMenuItem(R.id.menu_delete);
        // Lets the deletion dialog be shown before its message is read.
        host.step();
        assertEquals("Delete this zone?", message(Host.dialog(again, "ZoneDeletionDialog")));
        host.click(again, R.id.btnYes);
        host.await(() -> host.top() == zones, 10000);
        assertEquals(0, serverZones().length());
        // After the deletion the grid is back to the single new-zone tile.
        assertEquals(1, ((GridView) zones.findViewById(R.id.gridZones)).getAdapter().getCount());
    }

    @Test
    public void aChildsLocationInsideTheZonePutsAZoneEnterItemInTheParentsFeed() throws Exception {
        family(true);
        serverZone("School", 100);
        // Kid logs in on the server with the family session, as a second device would, and gets a
        // session of its own to post from.
        String kid = Fixtures.member("Kid").getId();
        String kidSession = new JSONObject(Host.server.call("POST", "/member/" + kid + "/login/" + fx.family.getId(),
                fx.family.getSession(), Collections.singletonMap("device_type", "0"))).getString("session_token");
        // 0.0005° of latitude is about 55 m north of the centre, well inside the 100 m radius.
        JSONObject event = new JSONObject().put("type", FeedEventType.SILENT_LOCATION).put("latitude", LAT + 0.0005)
                .put("longitude", LON).put("precision", 10);
        Host.server.call("POST", "/member/" + kid + "/events", kidSession,
                Collections.singletonMap("events", new JSONArray().put(event).toString()));
        // Mom starts the app again: the splash restores her session and loads the feed.
        Fixtures.app().setFamily(null);
        Fixtures.app().setMember(null);
        host.launch(DashboardBase.class);
        DashboardParent dash = host.awaitScreen(DashboardParent.class);
        // The text must sit inside a zone item of the feed, not merely somewhere on screen.
        host.await(() -> zoneItem(dash.getWindow().getDecorView(), "Kid entered School") != null, 10000);
    }

    /** The zone item of the feed showing the text, or null. */
    private static FeedZoneItemView zoneItem(View root, String text) {
        View v = Host.byText(root, text);
        // Walks up from the view holding the text; the result is null when the text is absent or
        // when no ancestor is a FeedZoneItemView, and a parent that is not a View ends the walk.
        while (v != null && !(v instanceof FeedZoneItemView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return (FeedZoneItemView) v;
    }

    @Test
    public void withoutALocationANewZoneShowsTheWholeEarthAndForAnUnpaidFamilySavingShowsThePaymentDialog() throws Exception {
        // No phone position is set here, so a new zone has nothing to centre on.
        family(false);
        Zones zones = openZones();
        // The grid's download is refused too
        host.await(() -> Host.dialog(zones, "PaymentRequiredDialog") != null, 10000);
        assertEquals("Zones need an active subscription", message(Host.dialog(zones, "PaymentRequiredDialog")));
        // The dialog is dismissed before the grid is tapped.
        host.click(zones, R.id.btnOk);
        // No zones were downloaded, so tile 0 is the new-zone tile.
        ZoneDetail detail = openTile(zones, 0);
        // Zoom 3 shows the whole earth when there is no position.
        assertEquals(3, detail.mMapView.getZoomLevel());

        saveAs(detail, "School");
        host.await(() -> Host.dialog(detail, "PaymentRequiredDialog") != null, 10000);
        assertEquals("Zones need an active subscription", message(Host.dialog(detail, "PaymentRequiredDialog")));
        // The refused save keeps the detail screen on top instead of returning to the grid.
        assertEquals(detail, host.top());
        assertEquals(0, serverZones().length());
    }
}
