/*
 * Drives the chat through the Host rule the way a user would: a family logs in, the dashboard's
 * pager is moved to a page, and the Chat button opens ChatActivity on that page. Assertions check
 * both the list on screen and the family events the server keeps, which serverChats filters down
 * to chat messages. To check delivery, childsPhone ends the parent's session and logs the child in
 * on the same test process, so each test reads as a send on one phone followed by a receive on the
 * other. The last test rebuilds the chat from saved state with no family loaded and passes as long
 * as handling a feed update throws nothing.
 */
package us.elririo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.elririo.Fixtures;
import us.elririo.Host;
import us.elririo.R;
import us.elririo.model.FeedModel;
import us.elririo.system.Broadcaster;
import us.elririo.view.chat.ChatReceivedView;
import us.elririo.view.chat.ChatSendView;

/** The chat, opened from a dashboard's chat button; the app under test is the parent's phone. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Rule
    public final Host host = new Host();

    /** Opens the chat with the dashboard's button on the given page (0 the family, n the nth member). */
    private ChatActivity openChat(BaseSessionActivity dash, int page) {
        // The child's dashboard first looks for a location.
        host.await(() -> Host.dialog(dash, "SpinnerLocationDialog") == null, 30000);
        ((ViewPager) dash.findViewById(R.id.viewpager)).setCurrentItem(page);
        // Lets the page change be handled before the button is looked up, so the Chat button
        // belongs to the chosen page.
        host.step();
        host.click(dash, "Chat");
        return host.awaitScreen(ChatActivity.class);
    }

    /** The chat list of the page that shows. */
    private static ListView list(ChatActivity chat) {
        ViewPager pager = (ViewPager) chat.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // ViewPager keeps neighbouring pages as children too, so a child's index is not its
            // page number. The page on screen is the child whose left edge equals the scroll
            // offset: with pages 480 wide, page 1 has left 480 when scrollX is 480.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return (ListView) pager.getChildAt(i).findViewById(R.id.lstChat);
        }
        throw new AssertionError("no chat list on page " + pager.getCurrentItem());
    }

    private static FeedModel item(ChatActivity chat, int position) {
        return (FeedModel) list(chat).getItemAtPosition(position);
    }

    private void send(ChatActivity chat, String text) {
        host.type(chat, R.id.edtChatMessage, text);
        host.click(chat, "Send");
    }

    /** The chat events the server keeps for the family. */
    private static JSONArray serverChats(Fixtures fx) {
        try {
            // Only events whose type is CHAT_MESSAGE are kept, in the server's order.
            JSONArray all = Host.server.getFamily(fx.email).getJSONArray("events"), chats = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getInt("type") == FeedModel.FeedEventType.CHAT_MESSAGE) chats.put(all.getJSONObject(i));
            }
            return chats;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The child's phone: nothing of the parent's runs, the child logs in. */
    private ChatActivity childsPhone(Fixtures fx, int page) throws Exception {
        host.end();
        // Logging in as another member of the same family, so the child sees the chats the parent
        // sent.
        BaseSessionActivity dash = (BaseSessionActivity) fx.logIn(host, "Kid");
        // The phone finds where it is, so its dashboard's location spinner closes soon.
        Fixtures.locate(host, 44.8, 20.46);
        return openChat(dash, page);
    }

    @Test
    public void aParentsMessageToAChildShowsAtOnceThenOnceWithTheServerIdAndReachesTheChild() throws Exception {
        Fixtures fx = new Fixtures();
        BaseSessionActivity dash = (BaseSessionActivity) fx.logIn(host, "Mom");
        String kid = Fixtures.member("Kid").getId(), mom = Fixtures.member("Mom").getId();
        ChatActivity chat = openChat(dash, 1);
        // The chat opens on the page the dashboard showed, both in the chat pager and in the
        // member tabs.
        assertEquals(1, ((ViewPager) chat.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(1, ((ViewPager) chat.findViewById(R.id.memberTabsPager)).getCurrentItem());

        send(chat, "hello");
        assertEquals(1, list(chat).getCount());
        // Before the server answers, the message shows with a local id that starts with "and_".
        assertTrue(item(chat, 0).getId().startsWith("and_"));
        assertTrue(list(chat).getChildAt(0) instanceof ChatSendView);
        assertNotNull(Host.byText(list(chat), "hello"));
        assertEquals("", ((TextView) chat.findViewById(R.id.edtChatMessage)).getText().toString());

        host.await(() -> serverChats(fx).length() == 1, 10000);
        JSONObject onServer = serverChats(fx).getJSONObject(0);
        // The event's text field is itself a JSON string holding the recipient and the message, so
        // it is parsed a second time.
        JSONObject text = new JSONObject(onServer.getString("text"));
        assertEquals(mom, onServer.getString("from"));
        assertEquals(kid, text.getString("to"));
        assertEquals("hello", text.getString("message"));

        // The refresh replaces the local id with the server's oid. optString gives "" while oid is
        // absent, and the count staying at 1 shows the item was replaced, not added twice.
        host.awaitRefreshed(() -> onServer.optString("oid").equals(item(chat, 0).getId()), 10000);
        assertEquals(1, list(chat).getCount());

        ChatActivity kids = childsPhone(fx, 1);
        host.awaitRefreshed(() -> list(kids).getCount() == 1, 10000);
        assertEquals("hello", item(kids, 0).getMessage());
        assertTrue(list(kids).getChildAt(0) instanceof ChatReceivedView);
    }

    @Test
    public void aFamilyMessageReachesEveryMembersFamilyChatAndAnEmptyOneSendsNothing() throws Exception {
        Fixtures fx = new Fixtures();
        ChatActivity chat = openChat((BaseSessionActivity) fx.logIn(host, "Mom"), 0);
        // Sending with the field empty must add nothing to the list.
        host.click(chat, "Send");
        assertEquals(0, list(chat).getCount());

        send(chat, "dinner at six");
        host.await(() -> serverChats(fx).length() == 1, 10000);
        // A family message has an empty recipient.
        assertEquals("", new JSONObject(serverChats(fx).getJSONObject(0).getString("text")).getString("to"));
        host.awaitRefreshed(() -> list(chat).getCount() == 1 && !item(chat, 0).getId().startsWith("and_"), 10000);
        assertTrue(list(chat).getChildAt(0) instanceof ChatSendView);

        ChatActivity kids = childsPhone(fx, 0);
        host.awaitRefreshed(() -> list(kids).getCount() == 1, 10000);
        assertEquals("dinner at six", item(kids, 0).getMessage());
        assertTrue(list(kids).getChildAt(0) instanceof ChatReceivedView);
        // Still one chat on the server: the empty send reached nothing, and the child's reading
        // added none.
        assertEquals(1, serverChats(fx).length());
    }

    @Test
    public void aChatRestoredBeforeItsFamilyIsLoadedTakesAFeedUpdate() throws Exception {
        ChatActivity chat = openChat((BaseSessionActivity) new Fixtures().logIn(host, "Mom"), 1);
        Bundle state = new Bundle();
        // Saving the state of a chat that is open on page 1 is what a process restart would bring
        // back.
        chat.onSaveInstanceState(state);
        host.end();
        // The process starts again: the chat's pages come back from its state, the family is not loaded yet.
        Fixtures.app().setFamily(null);
        Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup(state);
        Fixtures.app().broadcast(Broadcaster.FEED_UPDATE);
        // Running the main looper delivers the broadcast to the restored chat; any exception
        // thrown while it is handled fails the test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
