package us.elririo.system;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.elririo.Fixtures;
import us.elririo.Host;
import us.elririo.model.MemberModel;
import us.elririo.model.event.LocationEventModel;

/** The pending-event queue (AlertUsDB) and EventsSendingService. */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

    @Test
    public void theQueueKeepsOnlyTheNewest128Events() {
        AlertUsDB db = new AlertUsDB(Fixtures.app());
        for (int i = 0; i < 130; i++) {
            db.insertPendingItem("{\"n\":" + i + "}");
        }
        assertEquals(128, db.countPendingItems());
        AlertUsDB.PendingItem[] items = db.getPendingItems();
        assertEquals("{\"n\":129}", items[0].json);
        assertEquals("{\"n\":2}", items[127].json);
    }

    @Test
    public void enqueuedEventsAreSentAndLeaveTheQueue() throws Exception {
        Host host = new Host();
        Fixtures fx = new Fixtures();
        MemberModel kid = fx.loginAs("Kid");
        Location l = new Location("gps");
        l.setLatitude(44.8);
        l.setLongitude(20.46);
        l.setTime(System.currentTimeMillis());
        LocationEventModel event = new LocationEventModel(Fixtures.app());
        event.setLocation(l);
        API.enqueueEvent(Fixtures.app(), event, 0);

        AlertUsDB db = new AlertUsDB(Fixtures.app());
        host.await(() -> Host.server.getMemberStatus(kid.getId()).optDouble("latitude") == 44.8
                && db.countPendingItems() == 0, 10000);
        JSONObject status = Host.server.getMemberStatus(kid.getId());
        assertEquals(20.46, status.getDouble("longitude"), 1e-6);
    }
}
