/*
 * Calls the app's API and model classes directly against the server behind Host.server, without
 * any screen: signup and login, event sending, the feed and path, zones, chat echoes and session
 * takeover. Most tests build a fresh family with Fixtures and log a member in, and the API calls
 * that follow carry that member's session. Paid features fail with PaymentRequiredException and
 * status 402 until Host.server.setTrial turns a trial on for the family's e-mail.
 */
package us.elririo.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;

import com.wildfuse.wilda.network.RequestException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.elririo.AlertUs;
import us.elririo.Fixtures;
import us.elririo.Host;
import us.elririo.model.FamilyModel;
import us.elririo.model.FeedModel;
import us.elririo.model.MemberModel;
import us.elririo.model.ZoneModel;
import us.elririo.model.event.ChatEventModel;
import us.elririo.model.event.LocationEventModel;

/** The app's API and models against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    static {
        // Touches Host.server once when the class loads; this class declares no Host rule.
        Host.server.getPort();
    }

    /**
     * Accuracy and time are set so the location reads as a current, precise one.
     */
    private static Location location(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void signupThenLoginGivesTheFamilyWithItsMembers() throws Exception {
        Fixtures fx = new Fixtures();
        // Logs out first, so the login below starts from no session.
        Fixtures.app().logout();
        FamilyModel f = API.login(Fixtures.app(), fx.email, Fixtures.PASSWORD);
        assertEquals("Smiths", f.getName());
        assertEquals(1, f.getChildren().size());
        assertEquals("Kid", f.getChildren().get(0).getName());
        assertEquals("Mom", f.getParents().get(0).getName());
        assertNotNull(f.getChildren().get(0).getId());
    }

    @Test
    public void wrongPasswordFailsWithTheServersMessage() throws Exception {
        Fixtures fx = new Fixtures();
        try {
            API.login(Fixtures.app(), fx.email, "wrong");
            fail();
        } catch (RequestException e) {
            // A refusal, not a server error: the status is below 500.
            assertTrue(e.getStatusCode() < 500);
            String[] lines = e.getResponseBody().split("\n");
            // The server's message is the body's last line, in parentheses.
            assertEquals("(Wrong e-mail or password)", lines[lines.length - 1]);
        }
    }

    @Test
    public void locationEventChangesTheMembersStatusAndPath() throws Exception {
        Fixtures fx = new Fixtures();
        MemberModel kid = fx.loginAs("Kid");
        LocationEventModel event = new LocationEventModel(Fixtures.app());
        event.setLocation(location(45.25, 19.84));
        API.sendEvent(Fixtures.app(), event);

        // Refreshing the feed copies the member's latest status into the app's models, which
        // Fixtures.member reads.
        API.getFamilyFeed();
        Location seen = Fixtures.member("Kid").getStatus().getLocation();
        assertEquals(45.25, seen.getLatitude(), 1e-6);
        assertEquals(19.84, seen.getLongitude(), 1e-6);

        try {
            // The 24 is passed through as it stands.
            API.getPath(kid.getId(), 24);
            fail("the path is behind the payment gate");
        } catch (PaymentRequiredException e) {
            assertEquals(402, e.getStatusCode());
        }
        // Turning the trial on opens the path; its single entry is the one event sent above.
        Host.server.setTrial(fx.email, true);
        FeedModel[] path = API.getPath(kid.getId(), 24);
        assertEquals(1, path.length);
        assertEquals(45.25, path[0].getLocation().getLatitude(), 1e-6);
    }

    @Test
    public void aMalformedEventInABatchHoldsBackNoneOfTheOthers() throws Exception {
        MemberModel kid = new Fixtures().loginAs("Kid");
        LocationEventModel event = new LocationEventModel(Fixtures.app());
        event.setLocation(location(45.25, 19.84));
        // The first string is not valid JSON; the second, a real event, must still reach the
        // server in the same call.
        API.sendEvent(Fixtures.app(), new String[] {"{not json", event.toJSON().toString()});
        assertEquals(45.25, Host.server.getMemberStatus(kid.getId()).getDouble("latitude"), 1e-6);
    }

    @Test
    public void aMemberWithoutATypeStillParses() throws Exception {
        // The JSON has no type key, only an id and a name.
        MemberModel m = new MemberModel(new FamilyModel(), new JSONObject().put("oid", "m9").put("name", "Gran"));
        assertEquals("Gran", m.getName());
    }

    @Test
    public void chatEchoTakesTheServerIdInPlaceOfTheTemporaryOne() throws Exception {
        Fixtures fx = new Fixtures();
        fx.loginAs("Mom");
        AlertUs app = Fixtures.app();
        ChatEventModel chat = new ChatEventModel(app);
        chat.setRecipient(Fixtures.member("Kid"));
        chat.setMessage("hello");
        // The chat goes into the local feed under its temporary id before it is sent.
        app.getFamily().addFeedItem(FeedModel.fromChatEvent(chat));
        API.sendEvent(app, chat);

        API.getFamilyFeed();
        // Once the echo arrives, the entry under the temporary id is gone from the feed.
        assertNull(app.getFamily().getFeedItem(chat.getTemporaryId()));
        List<FeedModel> chats = new ArrayList<>();
        // Builds Kid's chat list into an empty list, so only items from the feed are counted.
        for (FeedModel item : app.getFamily().refreshChatList(new ArrayList<FeedModel>(), Fixtures.member("Kid").getId())) {
            if ("hello".equals(item.getMessage())) chats.add(item);
        }
        assertEquals(1, chats.size());
        // One "hello" remains and its id lacks the "and_" prefix, so the echo replaced the local
        // copy rather than sitting beside it.
        assertFalse(chats.get(0).getId().startsWith("and_"));
    }

    @Test
    public void zonesNeedATrialOrSubscription() throws Exception {
        Fixtures fx = new Fixtures();
        fx.loginAs("Mom");
        ZoneModel zone = new ZoneModel();
        zone.setName("School");
        zone.setLatitude(45.0);
        zone.setLongitude(19.0);
        zone.setRadius(200);
        try {
            API.saveZone(Fixtures.app(), zone);
            fail("zones are behind the payment gate");
        } catch (PaymentRequiredException e) {
            assertEquals(402, e.getStatusCode());
        }
        Host.server.setTrial(fx.email, true);
        API.saveZone(Fixtures.app(), zone);
        // getZones fills the app's zone list, which is read next.
        API.getZones(Fixtures.app());
        assertEquals(1, Fixtures.app().getZoneList().size());
        assertEquals("School", Fixtures.app().getZoneList().get(0).getName());
    }

    @Test
    public void aSecondLoginOfTheMemberTakesTheSessionOver() throws Exception {
        Fixtures fx = new Fixtures();
        MemberModel kid = fx.loginAs("Kid");
        String firstSession = Fixtures.app().getSessionToken();
        // The same member logs in on another device.
        Host.server.call("POST", "/member/" + kid.getId() + "/login/" + fx.family.getId(),
                fx.family.getSession(), java.util.Collections.singletonMap("device_type", "0"));
        // The app still holds its old token; only the server has moved the session to the other
        // login.
        assertEquals(firstSession, Fixtures.app().getSessionToken());
        try {
            API.getFamilyFeed();
            fail();
        } catch (RequestException e) {
            assertEquals(409, e.getStatusCode());
        }
        // The 409 answer also logs the app out.
        assertFalse(Fixtures.app().isUserLogged());
    }
}
