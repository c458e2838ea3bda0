/*
 * Drives the app's start-up and log-in flows under Robolectric against the server that Host
 * exposes, and checks which screen ends on top and what the app and its preferences hold
 * afterwards. Tests either launch DashboardBase or log in through Fixtures.logInWith, then wait
 * for the screen they expect. Calls to host.step and host.await let queued work and server replies
 * finish before anything is asserted. The choose helper is shared by the tests that reach member
 * selection.
 */
package us.elririo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import us.elririo.Fixtures;
import us.elririo.Host;
import us.elririo.R;
import us.elririo.activity.dashboardparent.DashboardParent;
import us.elririo.model.MemberModel;
import us.elririo.system.Preferences;

/** The start, logging in, and a session taken over elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * The Host rule supplies the launching, waiting and clicking used by every test, and its
     * static server takes the direct requests below.
     */
    @Rule
    public final Host host = new Host();

    /** Chooses the member of that name on the member selection's tab. */
    private void choose(SelectMember select, int tab, String name) {
        // Switching the action-bar tab and stepping lets the pager settle before its pages are
        // searched.
        select.getSupportActionBar().setSelectedNavigationItem(tab);
        host.step();
        GridView grid = (GridView) select.mViewPager.getChildAt(0).getRootView().findViewById(R.id.gridMembers);
        // The first two pager pages are both searched, not only the selected one, so the member is
        // found on whichever page holds it; a third page would not be searched.
        for (View page : new View[] {select.mViewPager.getChildAt(0), select.mViewPager.getChildAt(1)}) {
            GridView g = (GridView) page.findViewById(R.id.gridMembers);
            ListAdapter adapter = g.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                // Items that are not MemberModel entries are skipped, and the first exact name
                // match wins.
                if (item instanceof MemberModel && name.equals(((MemberModel) item).getName())) {
                    // The position doubles as the item id, and the step lets the next screen start
                    // before returning.
                    g.performItemClick(null, i, i);
                    host.step();
                    return;
                }
            }
        }
        // Reached only when neither page holds the name.
        throw new AssertionError("no member " + name + " in " + grid);
    }

    @Test
    public void withNothingSavedTheSplashLeadsToTheWelcomeScreen() {
        host.launch(DashboardBase.class);
        WelcomeActivity welcome = host.awaitScreen(WelcomeActivity.class);
        // No unfinished sign-up was saved, so the continue dialog must be absent.
        assertNull(Host.dialog(welcome, "ContinueSignUp"));
    }

    @Test
    public void aSavedSessionIsRestoredAndTheMembersDashboardOpens() throws Exception {
        new Fixtures().loginAs("Kid");
        // A new start of the app: nothing in memory, the session in the preferences.
        Fixtures.app().setFamily(null);
        Fixtures.app().setMember(null);
        host.launch(DashboardBase.class);
        host.awaitScreen(DashboardChild.class);
        // The name can only come back from what was saved, since the in-memory member was cleared.
        assertEquals("Kid", Fixtures.app().getMember().getName());
    }

    @Test
    public void anUnfinishedSignupIsOfferedToContinue() {
        // Together these two preferences mark a sign-up left unfinished; the dialog is awaited
        // rather than checked at once.
        Preferences.writeBoolean(Fixtures.app(), "signup_started", true);
        Preferences.write(Fixtures.app(), "signupfamilyjson", "{\"name\":\"Smiths\",\"members\":[]}");
        host.launch(DashboardBase.class);
        WelcomeActivity welcome = host.awaitScreen(WelcomeActivity.class);
        host.await(() -> Host.dialog(welcome, "ContinueSignUp") != null, 5000);
    }

    @Test
    public void loggingInOpensMemberSelectionAndTheMembersDashboard() throws Exception {
        Fixtures fx = new Fixtures();
        fx.logInWith(host, Fixtures.PASSWORD);
        SelectMember select = host.awaitScreen(SelectMember.class);
        // Two tabs: Mom is chosen from tab 1 here, and Kid from tab 0 in the next test.
        assertEquals(2, select.getSupportActionBar().getTabCount());
        // A member's tile shows the whole picture: its box is square.
        View image = ((GridView) select.mViewPager.getChildAt(0).findViewById(R.id.gridMembers)).getChildAt(0).findViewById(R.id.image);
        assertTrue(image.getHeight() > 0);
        assertEquals(image.getWidth(), image.getHeight());
        choose(select, 1, "Mom");
        host.awaitScreen(DashboardParent.class);
        assertEquals("Mom", Fixtures.app().getMember().getName());
        // The chosen member's id is kept under member_oid, which the logged-out cases expect to be
        // cleared.
        assertEquals(Fixtures.app().getMember().getId(), Preferences.read(Fixtures.app(), "member_oid"));
        // Back from the dashboard leaves the app, without a second dashboard.
        host.top().onBackPressed();
        host.await(() -> host.top() == null, 5000);
    }

    @Test
    public void aMemberLoggedInElsewhereIsConfirmedFirst() throws Exception {
        Fixtures fx = new Fixtures();
        MemberModel kid = Fixtures.member("Kid");
        // Logging Kid in on the server first, with the family's session, gives it a session
        // elsewhere, so choosing it asks for confirmation.
        Host.server.call("POST", "/member/" + kid.getId() + "/login/" + fx.family.getId(),
                fx.family.getSession(), Collections.singletonMap("device_type", "0"));
        fx.logInWith(host, Fixtures.PASSWORD);
        SelectMember select = host.awaitScreen(SelectMember.class);
        choose(select, 0, "Kid");
        host.await(() -> Host.dialog(select, "ConfirmLogIn") != null, 5000);
        // Confirming with Yes goes on to the child's dashboard.
        host.click(select, R.id.btnYes);
        host.awaitScreen(DashboardChild.class);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndForgotPassword() throws Exception {
        Fixtures fx = new Fixtures();
        Login login = fx.logInWith(host, "wrong");
        // The toast carries the server's message; the wait allows up to ten seconds for the reply.
        host.await(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnForgotPassword).getVisibility());
        // The failed login keeps the Login screen on top.
        assertEquals(login, host.top());
    }

    @Test
    public void aSessionTakenOverElsewhereLeadsToTheWelcomeScreenLoggedOut() throws Exception {
        Fixtures fx = new Fixtures();
        MemberModel mom = fx.loginAs("Mom");
        host.launch(DashboardBase.class);
        host.awaitScreen(DashboardParent.class);
        // Mom logs in again on the server while her dashboard is open here.
        Host.server.call("POST", "/member/" + mom.getId() + "/login/" + fx.family.getId(),
                fx.family.getSession(), Collections.singletonMap("device_type", "0"));
        // The bound feed service's next refresh is answered 409.
        host.awaitRefreshed(() -> host.top(WelcomeActivity.class) != null, 15000);
        // Afterwards the app counts as logged out and the saved member id is gone.
        assertFalse(Fixtures.app().isUserLogged());
        assertNull(Preferences.read(Fixtures.app(), "member_oid"));
    }
}
