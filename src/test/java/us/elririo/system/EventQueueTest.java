/*
 * Covers the pending-event queue kept in AlertUsDB and its sending by EventsSendingService.
 * API.enqueueEvent puts events in the queue, and the service posts them and removes what the
 * server accepted. What fails stays queued until the periodic alarm runs the service again. The
 * Host rule supplies the awaits and the running service.
 */
package us.elririo.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.elririo.Fixtures;
import us.elririo.Host;
import us.elririo.model.MemberModel;
import us.elririo.model.event.LocationEventModel;
import us.elririo.service.EventsSendingService;

/** The pending-event queue (AlertUsDB) and EventsSendingService. */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void theQueueKeepsOnlyTheNewest128Events() {
        AlertUsDB db = new AlertUsDB(Fixtures.app());
        for (int i = 0; i < 130; i++) {
            db.insertPendingItem("{\"n\":" + i + "}");
        }
        assertEquals(128, db.countPendingItems());
        AlertUsDB.PendingItem[] items = db.getPendingItems();
        // Items come back newest first: index 0 is n=129 and index 127 is n=2, so n=0 and n=1 are
        // the two of the 130 that were dropped.
        assertEquals("{\"n\":129}", items[0].json);
        assertEquals("{\"n\":2}", items[127].json);
    }

    @Test
    public void enqueuedEventsAreSentAndLeaveTheQueue() throws Exception {
        Fixtures fx = new Fixtures();
        MemberModel kid = fx.loginAs("Kid");
        Location l = new Location("gps");
        l.setLatitude(44.8);
        l.setLongitude(20.46);
        l.setTime(System.currentTimeMillis());
        LocationEventModel event = new LocationEventModel(Fixtures.app());
        event.setLocation(l);
        // The 0 is passed through as it stands.
        API.enqueueEvent(Fixtures.app(), event, 0);

        AlertUsDB db = new AlertUsDB(Fixtures.app());
        // Waits until the server has the latitude and the queue is empty, so both the send and the
        // removal are done.
        host.await(() -> Host.server.getMemberStatus(kid.getId()).optDouble("latitude") == 44.8
                && db.countPendingItems() == 0, 10000);
        JSONObject status = Host.server.getMemberStatus(kid.getId());
        assertEquals(20.46, status.getDouble("longitude"), 1e-6);
    }

    @Test
    public void whatFailsToSendStaysQueuedAndGoesOutOnTheNextPeriodicRun() throws Exception {
        MemberModel kid = new Fixtures().loginAs("Kid");
        // Schedules the periodic alarm first, so there is one to fire once the network is back.
        EventsSendingService.startPendingPeriodicUpdate();
        LocationEventModel event = new LocationEventModel(Fixtures.app());
        event.setLocation(new Location("gps"));
        AlertUsDB db = new AlertUsDB(Fixtures.app());
        String port = System.getProperty("https.proxyPort");
        // A port just freed from a socket bound to port 0 has no listener, so connections to it
        // are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The network is down: nothing answers where the requests go.
        System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            API.enqueueEvent(Fixtures.app(), event, 0);
            // The service stops itself after its failed attempt.
            host.await(() -> shadowOf(host.service(EventsSendingService.class, null)).isStoppedBySelf(), 10000);
        } finally {
            // Restored in finally, so later requests reach the server even if the wait failed.
            System.setProperty("https.proxyPort", port);
        }
        assertEquals(1, db.countPendingItems());
        assertFalse(Host.server.getMemberStatus(kid.getId()).has("latitude"));

        AlarmManager am = (AlarmManager) Fixtures.app().getSystemService(Context.ALARM_SERVICE);
        // Firing the next scheduled alarm is the periodic run that sends the kept event.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        host.await(() -> Host.server.getMemberStatus(kid.getId()).has("latitude") && db.countPendingItems() == 0, 10000);
    }
}
