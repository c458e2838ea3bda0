/*
 * Opens the settings screen from a logged-in member's dashboard and checks what its dialogs,
 * notification preferences, subscription banner and about links do, on screen and on the test
 * server that Host exposes. Each test builds a family with Fixtures and reaches SettingsActivity
 * through the settings helper. Dialogs are then driven through their fragment tags with in, and
 * text is tapped with tap or host.click. Server effects are read back with Host.server.getFamily
 * or getMemberStatus, most of them inside host.await so the reply has time to arrive.
 */
package us.elririo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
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
import us.elririo.model.MemberModel;
import us.elririo.system.API;
import us.elririo.system.Preferences;

/** Settings, notifications and logout, from the dashboard's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final Host host = new Host();

    /** Logs the member in, opens its dashboard and from there the settings. */
    private SettingsActivity settings(Fixtures fx, String name) throws Exception {
        fx.loginAs(name);
        host.launch(DashboardBase.class);
        // Only the name Kid takes the child route, through the child dashboard's menu item; any
        // other name is expected to open a parent dashboard with a Settings button.
        if ("Kid".equals(name)) {
            shadowOf(host.awaitScreen(DashboardChild.class)).clickMenuItem(R.id.menu_settings);
        } else {
            host.click(host.awaitScreen(DashboardParent.class), "Settings");
        }
        return host.awaitScreen(SettingsActivity.class);
    }

    /** The view with the given id in the dialog fragment shown under the tag. */
    private static View in(Activity a, String tag, int id) {
        // The dialog must already be shown under that tag; with none, Host.dialog yields null and
        // the call fails.
        return Host.dialog(a, tag).getDialog().findViewById(id);
    }

    /** Taps the text: the tap goes to the clickable view that holds it. */
    private void tap(Activity a, String text) {
        // A label holding the text may not be clickable itself, so the walk climbs to the first
        // clickable ancestor; if none is clickable the walk runs off the view tree and fails.
        View v = Host.byText(a.getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        host.step();
    }

    private void awaitToast(String text) {
        // Waits up to ten seconds for the most recent toast to equal the text; any other latest
        // toast keeps the wait going.
        host.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private static Map<String, String> params(String... kv) {
        Map<String, String> p = new HashMap<>();
        // Arguments pair up as key then value: params("radius", "100") gives {radius=100}. A
        // repeated key keeps its last value, and an odd count fails on the missing value.
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return p;
    }

    @Test
    public void theFamilysNameAndEmailChangeThroughTheirDialogs() throws Exception {
        Fixtures fx = new Fixtures();
        SettingsActivity s = settings(fx, "Mom");
        TextView name = (TextView) s.findViewById(R.id.txtFamilyName);
        // The fixture family's name before the rename.
        assertEquals("Smiths", name.getText().toString());
        host.click(s, "Change the family name");
        ((TextView) in(s, "ChangeFamilyNameDialog", R.id.edtFamilyName)).setText("Joneses");
        // The label is awaited first, then the server's copy is read directly.
        host.click(s, R.id.btnYes);
        host.await(() -> "Joneses".contentEquals(name.getText()), 10000);
        assertEquals("Joneses", Host.server.getFamily(fx.email).getString("name"));

        host.click(s, "Change the family e-mail");
        ((TextView) in(s, "ChangeFamilyEmailDialog", R.id.edtFamilyEmail)).setText("new-" + fx.email);
        host.click(s, R.id.btnYes);
        // The family is looked up by its new address, so the wait ends once the server has taken
        // the change.
        host.await(() -> Host.server.getFamily("new-" + fx.email) != null, 10000);
    }

    @Test
    public void theOldPasswordMustBeRightForANewOne() throws Exception {
        Fixtures fx = new Fixtures();
        SettingsActivity s = settings(fx, "Mom");
        host.click(s, "Change the family password");
        ((TextView) in(s, "ChangeFamilyPasswordDialog", R.id.edtFamilyPasswordOld)).setText("wrong");
        ((TextView) in(s, "ChangeFamilyPasswordDialog", R.id.edtFamilyPasswordNew)).setText("newer");
        // A wrong old password is refused with a toast.
        host.click(s, R.id.btnYes);
        awaitToast("The old password is wrong");
        // The refused change leaves the server's password as the fixture's.
        assertEquals(Fixtures.PASSWORD, Host.server.getFamily(fx.email).getString("password"));

        host.click(s, "Change the family password");
        ((TextView) in(s, "ChangeFamilyPasswordDialog", R.id.edtFamilyPasswordOld)).setText(Fixtures.PASSWORD);
        ((TextView) in(s, "ChangeFamilyPasswordDialog", R.id.edtFamilyPasswordNew)).setText("newer");
        host.click(s, R.id.btnYes);
        // With the right old password the server's copy becomes newer; optString keeps the check
        // from throwing while it polls.
        host.await(() -> "newer".equals(Host.server.getFamily(fx.email).optString("password")), 10000);
        // The new password is then used for an API login against the same server.
        API.login(Fixtures.app(), fx.email, "newer");
    }

    @Test
    public void loggingOutNeedsTheFamilyPasswordAndLeadsToTheWelcomeScreen() throws Exception {
        Fixtures fx = new Fixtures();
        SettingsActivity s = settings(fx, "Mom");
        // Read while still logged in, so Mom's server session flag can be checked after the
        // logout.
        String mom = Fixtures.app().getMember().getId();
        host.click(s, "Log out");
        ((TextView) in(s, "LogoutDialog", R.id.edtInput)).setText("wrong");
        host.click(s, R.id.btnYes);
        // A wrong password only toasts: settings stays on top, the app stays logged in and Mom's
        // server session stays active.
        awaitToast("Wrong password");
        assertEquals(s, host.top());
        assertTrue(Fixtures.app().isUserLogged());
        assertTrue(Host.server.getMemberStatus(mom).getBoolean("active_session"));

        host.click(s, "Log out");
        ((TextView) in(s, "LogoutDialog", R.id.edtInput)).setText(Fixtures.PASSWORD);
        host.click(s, R.id.btnYes);
        // The right password ends on the welcome screen, with the app logged out, member_oid
        // cleared and the server session closed.
        host.awaitScreen(WelcomeActivity.class);
        assertFalse(Fixtures.app().isUserLogged());
        assertNull(Preferences.read(Fixtures.app(), "member_oid"));
        assertFalse(Host.server.getMemberStatus(mom).getBoolean("active_session"));
    }

    @Test
    public void inATrialTurningOffZoneEmailsReachesTheServerAndOutlivesALogin() throws Exception {
        Fixtures fx = new Fixtures();
        // Traced to the banner: 7200 seconds of trial time less Kid's 3600 used leaves 3600, shown
        // as 1h 0m, and the 3 passed to setTrialUsage shows as 3 alerts remaining.
        Host.server.setTrial(fx.email, true);
        Host.server.setTrialUsage(fx.email, 7200, 3, 5);
        Host.server.setTrialUsed(Fixtures.member("Kid").getId(), 3600);
        SettingsActivity s = settings(fx, "Mom");
        assertEquals("1h 0m left, 3 alerts remaining",
                ((TextView) s.findViewById(R.id.txtSubscriptionMessage)).getText().toString());
        host.click(s, R.id.prefNotifications);
        // The notifications preference opens a tree of kinds; tapping Zones opens a second level
        // with its channels.
        TreePreferenceActivity kinds = host.awaitScreen(TreePreferenceActivity.class);
        tap(kinds, "Zones");
        // Both levels are TreePreferenceActivity, so waiting by class would match the first one at
        // once; the wait is for another instance on top.
        host.await(() -> host.top() != kinds, 5000);
        TreePreferenceActivity channels = host.top(TreePreferenceActivity.class);
        tap(channels, "E-mail");
        MemberModel.PushKind zones = MemberModel.PushKind.ZONES;
        // push_email is a bit mask of kinds; the wait ends once the zones bit is clear on the
        // server.
        host.await(() -> (memberOnServer(fx).optInt("push_email") & zones.getMask()) == 0, 10000);

        // After logging out and back in, the zones bit is still clear while the alert bit is still
        // set, so only zone e-mails were turned off.
        Fixtures.app().logout();
        fx.loginAs("Mom");
        MemberModel mom = Fixtures.app().getMember();
        assertEquals(0, mom.getNotificationSettingsFlag(MemberModel.PushChannel.EMAIL) & zones.getMask());
        assertEquals(MemberModel.PushKind.ALERT.getMask(), mom.getNotificationSettingsFlag(MemberModel.PushChannel.EMAIL) & MemberModel.PushKind.ALERT.getMask());
    }

    private static JSONObject memberOnServer(Fixtures fx) {
        // Returns the first member named Mom in the server's copy of the family, or null when none
        // has that name.
        JSONArray members = Host.server.getFamily(fx.email).optJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if ("Mom".equals(members.optJSONObject(i).optString("name"))) return members.optJSONObject(i);
        }
        return null;
    }

    @Test
    public void forAnUnpaidFamilyTheNotificationsDoNotOpen() throws Exception {
        // This family has neither trial nor subscription set, so the banner reads Subscription
        // expired.
        SettingsActivity s = settings(new Fixtures(), "Mom");
        assertTrue(s.findViewById(R.id.subscriptionFrame).isShown());
        assertEquals("Subscription expired", ((TextView) s.findViewById(R.id.txtSubscriptionHeader)).getText().toString());
        TextView label = (TextView) s.findViewById(R.id.txtSecurityPotential);
        // The percentage is awaited; it reads 25% here and 50% in the next test, which has a trial
        // and two zones.
        host.await(() -> "Security potential: 25%".contentEquals(label.getText()), 10000);
        assertFalse(s.findViewById(R.id.prefNotifications).isEnabled());
        // The disabled preference ignores the click, so settings stays on top.
        host.click(s, R.id.prefNotifications);
        assertEquals(s, host.top());
    }

    @Test
    public void theSecurityPotentialDialogTicksWhatTheFamilyHas() throws Exception {
        Fixtures fx = new Fixtures();
        Host.server.setTrial(fx.email, true);
        // Two zones are created on the server with the family's session before settings opens.
        for (String zone : new String[] {"Home", "School"}) {
            Host.server.call("POST", "/zone", fx.family.getSession(),
                    params("name", zone, "latitude", "51.5", "longitude", "-0.1", "radius", "100"));
        }
        SettingsActivity s = settings(fx, "Mom");
        TextView label = (TextView) s.findViewById(R.id.txtSecurityPotential);
        host.await(() -> "Security potential: 50%".contentEquals(label.getText()), 10000);
        tap(s, "Security potential: 50%");
        host.await(() -> Host.dialog(s, "SecurityPotential") != null, 5000);
        // With a trial on, the dialog ticks one child and two zones but neither five protectors
        // nor an active subscription.
        assertTrue(((CheckBox) in(s, "SecurityPotential", R.id.chkOneChild)).isChecked());
        assertTrue(((CheckBox) in(s, "SecurityPotential", R.id.chkTwoZones)).isChecked());
        assertFalse(((CheckBox) in(s, "SecurityPotential", R.id.chkFiveProtectors)).isChecked());
        assertFalse(((CheckBox) in(s, "SecurityPotential", R.id.chkActiveSubscription)).isChecked());
    }

    @Test
    public void aChildSeesNeitherTheSubscriptionNorTheManageSections() throws Exception {
        SettingsActivity s = settings(new Fixtures(), "Kid");
        // A child's settings hide both sections.
        assertEquals(View.GONE, s.findViewById(R.id.subscriptionFrame).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.manageFrame).getVisibility());
        // The about links open other apps: the store, mail and the browser.
        for (String link : new String[] {"Rate this app", "Send us feedback", "Terms and conditions", "Need help?"}) {
            // Each link starts an activity outside the app, and host.outside collects those
            // intents in the order clicked.
            host.click(s, link);
        }
        assertEquals(4, host.outside.size());
        assertEquals("market://details?id=us.elririo", host.outside.get(0).getDataString());
        assertEquals(Intent.ACTION_SEND, host.outside.get(1).getAction());
        // The feedback subject names both the member and the family.
        assertEquals("Feedback from Kid (family Smiths)", host.outside.get(1).getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://example.com/terms", host.outside.get(2).getDataString());
        assertEquals("http://example.com/help", host.outside.get(3).getDataString());
        // None of the links replaced settings as the top screen.
        assertEquals(s, host.top());
    }
}
