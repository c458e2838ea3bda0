/*
 * Walks a new family through sign-up: the welcome screen, the account screen, wizard steps one to
 * five and SignupEnd, with members entered by hand or picked from a fake phone contact list. The
 * signUp helper does the whole walk and returns the final screen. The tests then check what the
 * server stored, what the preferences keep, and how a sign-up kept in preferences is resumed,
 * refused and dropped. The signup_started preference is followed throughout: it is set once step
 * one opens and is cleared when the sign-up ends or is left.
 */
package us.elririo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import us.elririo.Fixtures;
import us.elririo.Host;
import us.elririo.R;
import us.elririo.TestPhoneProvider;
import us.elririo.activity.contact.Selector;
import us.elririo.model.FeedModel;
import us.elririo.system.Preferences;
import us.elririo.view.AUPictureView;

/** Signing up a family through the wizard. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    @Rule
    public final Host host = new Host();
    /**
     * Fake contacts provider, installed fresh before each test and shut down after it.
     */
    private TestPhoneProvider phone;

    @Before
    public void setUp() {
        phone = TestPhoneProvider.install();
    }

    @After
    public void tearDown() {
        phone.shutdown();
    }

    /** Presses a menu item (Next, Save, Delete) of the screen. */
    static void menu(Host host, Activity a, int id) {
        // The menu item is clicked through the activity's shadow, and the step lets the resulting
        // screen change run.
        shadowOf(a).clickMenuItem(id);
        host.step();
    }

    /** Taps the contact of that name in the contact selector. */
    static void contact(Host host, Selector selector, String name) {
        ListView lv = (ListView) selector.findViewById(R.id.contactList);
        // Each row is built fresh from the adapter with no recycled view. The first row whose name
        // starts with the given text is clicked, so Dad would match Dad Smith.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View item = lv.getAdapter().getView(i, null, lv);
            if (((TextView) item.findViewById(R.id.name)).getText().toString().startsWith(name)) {
                item.performClick();
                host.step();
                return;
            }
        }
        throw new AssertionError("no contact " + name);
    }

    /** Picks the e-mail in the selector's e-mail dialog. */
    static void mail(Host host, int index) {
        // The index counts from 0 in the latest alert dialog, so 1 picks the second entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        host.step();
    }

    /** A member as the server keeps it: type, name, e-mail, prefix and number. */
    static String onServer(JSONObject m) {
        return m.optInt("type") + " " + m.optString("name") + " " + m.optString("email") + " +"
                + m.optString("phone_prefix") + " " + m.optString("phone_number");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The launcher → Sign up → wizard steps 1-5 (Kid by hand, Dad from the contacts): SignupEnd. */
    private SignupEnd signUp(String email) {
        // One phone and two e-mail addresses, so picking Dad later brings up the e-mail choice.
        phone.addContact("Dad Smith", new String[] {"+49 170 1234567"}, "dad@home.example", "dad@work.example");
        host.launch(DashboardBase.class);
        host.click(host.awaitScreen(WelcomeActivity.class), "Sign up");
        Signup signup = host.awaitScreen(Signup.class);
        host.type(signup, R.id.edtEmail, email);
        host.type(signup, R.id.edtPassword, "pw1");
        host.click(signup, "Next");
        WizardStep1 step1 = host.awaitScreen(WizardStep1.class);
        // Reaching step one marks the sign-up as started.
        assertTrue(Preferences.readBoolean(step1, "signup_started"));
        host.type(step1, R.id.edtFamilyName, "Smiths");
        menu(host, step1, R.id.menu_next);

        WizardStep2 step2 = host.awaitScreen(WizardStep2.class);
        host.type(step2, R.id.edtName, "Mom");
        // Mom, the signing-up parent, is entered with phone 222 and no prefix.
        host.type(step2, R.id.edtPhoneNumber, "222");
        menu(host, step2, R.id.menu_next);
        WizardStep3 step3 = host.awaitScreen(WizardStep3.class);
        // The null choice leads to the contact selector, where the child is entered by hand.
        MembersTest.tap(host, (GridView) step3.findViewById(R.id.gridMembers), null);
        host.click(host.awaitScreen(Selector.class), "Enter manually");
        MemberDetail kid = host.awaitScreen(MemberDetail.class);
        host.type(kid, R.id.edtName, "Kid");
        host.type(kid, R.id.edtPhoneNumber, "111");
        menu(host, kid, R.id.menu_save);
        menu(host, host.awaitScreen(WizardStep3.class), R.id.menu_next);

        WizardStep4 step4 = host.awaitScreen(WizardStep4.class);
        GridView parents = (GridView) step4.findViewById(R.id.gridMembers);
        MembersTest.tap(host, parents, null);
        contact(host, host.awaitScreen(Selector.class), "Dad Smith");
        // Index 1 picks the second address, which the detail screen then shows.
        mail(host, 1);
        MemberDetail dad = host.awaitScreen(MemberDetail.class);
        assertEquals("dad@work.example", text(dad, R.id.edtEmail));
        menu(host, dad, R.id.menu_save);
        host.awaitScreen(WizardStep4.class);
        // Three tiles: Mom, Dad and the add tile, as the Mom,+ listing in the last test shows for
        // a single parent.
        assertEquals(3, parents.getAdapter().getCount());
        menu(host, step4, R.id.menu_next);
        menu(host, host.awaitScreen(WizardStep5.class), R.id.menu_next);
        return host.awaitScreen(SignupEnd.class);
    }

    @Test
    public void aFamilyIsSignedUpThroughTheWizard() throws Exception {
        // nanoTime keeps the address unique across tests and runs on the shared server, which
        // refuses an address already registered.
        String email = "new" + System.nanoTime() + "@example.com";
        SignupEnd end = signUp(email);
        // The finished sign-up clears the started flag, and the end screen shows the e-mail and
        // password to log in with.
        assertFalse(Preferences.readBoolean(end, "signup_started"));
        assertEquals(email, text(end, R.id.tvEmail));
        assertEquals("pw1", text(end, R.id.tvPassword));
        JSONObject family = Host.server.getFamily(email);
        JSONArray members = family.getJSONArray("members");
        List<String> all = new ArrayList<>();
        for (int i = 0; i < members.length(); i++) {
            all.add(onServer(members.getJSONObject(i)));
        }
        Collections.sort(all);
        // Sorted: Kid and Mom, typed without a prefix, are stored with 355 and no e-mail, while
        // Dad's +49 170 1234567 is split into prefix 49 and 1701234567. Kid has type 0 and both
        // parents type 1.
        assertEquals("[0 Kid  +355 111, 1 Dad Smith dad@work.example +49 1701234567, 1 Mom  +355 222]", all.toString());

        // Done before a child has logged in on its phone only says so.
        host.click(end, "Done");
        // Done before any child has logged in only shows SignupEndDialog, closed with OK.
        host.await(() -> Host.dialog(end, "SignupEndDialog") != null, 10000);
        host.click(end, R.id.btnOk);
        // The child logs in on its own phone, which sends a location.
        String kidId = null;
        // The member of type 0 is Kid, as the sorted list shows.
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getInt("type") == 0) kidId = members.getJSONObject(i).getString("oid");
        }
        // The family logs in, then Kid logs in as a member with the family session, and Kid's own
        // token sends one silent location event.
        String session = new JSONObject(Host.server.call("POST", "/family/login", null,
                Map.of("login_email", email, "password", "pw1"))).getString("session_token");
        String own = new JSONObject(Host.server.call("POST", "/member/" + kidId + "/login/" + family.getString("oid"),
                session, Map.of("device_type", "0"))).getString("session_token");
        Host.server.call("POST", "/member/" + kidId + "/events", own,
                Map.of("events", "[{\"type\":" + (int) FeedModel.FeedEventType.SILENT_LOCATION + ",\"latitude\":51.5,\"longitude\":-0.1,\"precision\":10}]"));
        // With a location from the child, Done leaves for the welcome screen and drops the family
        // and the saved password.
        host.click(end, "Done");
        host.awaitScreen(WelcomeActivity.class);
        assertNull(Fixtures.app().getFamily());
        assertEquals("", Preferences.read(end, "password"));
    }

    @Test
    public void backOnSignupEndLeavesTheAppAndItsNextStartShowsTheWelcomeScreen() throws Exception {
        SignupEnd end = signUp("back" + System.nanoTime() + "@example.com");
        // Back leaves the app; the next start shows the welcome screen because the ended sign-up
        // cleared its started flag.
        end.onBackPressed();
        host.await(() -> host.top() == null, 5000);
        host.launch(DashboardBase.class);
        host.awaitScreen(WelcomeActivity.class);
    }

    @Test
    public void aKeptSignupResumesAndATakenEmailOrAnEmptyNameIsRefused() throws Exception {
        Fixtures taken = new Fixtures();
        Fixtures.app().logout();
        // A kept sign-up whose e-mail already belongs to the fixture family, with one parent, Mom,
        // marked as the current user.
        Preferences.writeBoolean(Fixtures.app(), "signup_started", true);
        Preferences.write(Fixtures.app(), "signupfamilyjson", new JSONObject().put("login_email", taken.email)
                .put("password", "pw1").put("members", new JSONArray().put(new JSONObject().put("name", "Mom")
                .put("type", 1).put("phone_prefix", "44").put("phone_number", "222").put("current_user", true))).toString());
        host.launch(DashboardBase.class);
        WelcomeActivity welcome = host.awaitScreen(WelcomeActivity.class);
        host.await(() -> Host.dialog(welcome, "ContinueSignUp") != null, 5000);
        host.click(welcome, "Continue");

        WizardStep1 step1 = host.awaitScreen(WizardStep1.class);
        // Resuming builds a family from the kept JSON, which yields no chats from an empty feed
        // list.
        assertTrue(Fixtures.app().getFamily().refreshChatList(new ArrayList<FeedModel>(), null).isEmpty());
        menu(host, step1, R.id.menu_next);
        // With no family name the wizard toasts and stays on step one.
        assertEquals("Please enter your family name.", ShadowToast.getTextOfLatestToast());
        assertEquals(step1, host.top());
        host.type(step1, R.id.edtFamilyName, "Smiths");
        menu(host, step1, R.id.menu_next);
        WizardStep2 step2 = host.awaitScreen(WizardStep2.class);
        // Step two is filled from the kept member, without a picture.
        assertEquals("Mom", text(step2, R.id.edtName));
        assertTrue(Fixtures.showsNoPicture((AUPictureView) step2.findViewById(R.id.picAvatar)));
        menu(host, step2, R.id.menu_next);
        menu(host, host.awaitScreen(WizardStep3.class), R.id.menu_next);
        WizardStep4 step4 = host.awaitScreen(WizardStep4.class);
        // Only Mom and the add tile.
        assertEquals("Mom,+", MembersTest.names((GridView) step4.findViewById(R.id.gridMembers)));
        menu(host, step4, R.id.menu_next);
        WizardStep5 step5 = host.awaitScreen(WizardStep5.class);
        menu(host, step5, R.id.menu_next);
        // The taken e-mail is refused only at the last step, by the server, and the wizard stays
        // on step five.
        host.await(() -> "This e-mail address is already registered".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(step5, host.top());

        // Leaving the wizard drops the sign-up.
        step5.onBackPressed();
        // Back asks before leaving; Leave returns to the same welcome screen and clears both the
        // started flag and the family.
        host.step();
        host.click(step5, "Leave");
        assertEquals(welcome, host.awaitScreen(WelcomeActivity.class));
        assertFalse(Preferences.readBoolean(welcome, "signup_started"));
        assertNull(Fixtures.app().getFamily());
    }
}
