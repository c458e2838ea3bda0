package us.elririo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import us.elririo.activity.DashboardBase;
import us.elririo.activity.Login;
import us.elririo.activity.SelectMember;
import us.elririo.activity.WelcomeActivity;
import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;
import us.elririo.system.API;
import us.elririo.view.AUPictureView;

/** A family signed up on the stand-in server through the app's own API, for the tests to start from. */
public class Fixtures {

    public static final String PASSWORD = "secret";
    private static int sCount;

    public final String email;
    public final FamilyModel family;

    /** Signs up a family with a child "Kid" and a parent "Mom" under a fresh e-mail. */
    public Fixtures() throws Exception {
        email = "family" + (++sCount) + "-" + System.nanoTime() + "@example.com";
        FamilyModel f = new FamilyModel();
        f.setEmail(email);
        f.setPassword(PASSWORD);
        f.setName("Smiths");
        member(f, "0", "Kid", MemberModel.MemberType.CHILD, "111111");
        member(f, "1", "Mom", MemberModel.MemberType.PARENT, "222222");
        family = API.signup(app(), f);
    }

    public static AlertUs app() {
        return (AlertUs) RuntimeEnvironment.getApplication();
    }

    /** The member of the given name in the app's family. */
    public static MemberModel member(String name) {
        for (MemberModel m : app().getFamily().getMembers()) {
            if (name.equals(m.getName())) return m;
        }
        return null;
    }

    /** Logs the family in and then the named member, as the login screens do. */
    public MemberModel loginAs(String name) throws Exception {
        API.login(app(), email, PASSWORD);
        MemberModel m = member(name);
        API.loginMember(app(), m);
        app().setMember(m);
        return m;
    }

    /** Welcome → Login with the family's e-mail and the given password. */
    public Login logInWith(Host host, String password) {
        app().logout();
        host.launch(DashboardBase.class);
        host.click(host.awaitScreen(WelcomeActivity.class), "Log in");
        Login login = host.awaitScreen(Login.class);
        host.type(login, R.id.edtEmail, email);
        host.type(login, R.id.edtPassword, password);
        host.click(login, R.id.btnLogin);
        return login;
    }

    /** Welcome → Login → member selection → the named member, as the user logs in: its dashboard. */
    public Activity logIn(Host host, String name) {
        logInWith(host, PASSWORD);
        SelectMember select = host.awaitScreen(SelectMember.class);
        ViewGroup pages = (ViewGroup) select.findViewById(R.id.viewpager);
        for (int p = 0; p < pages.getChildCount(); p++) {
            GridView grid = (GridView) pages.getChildAt(p).findViewById(R.id.gridMembers);
            ListAdapter adapter = grid.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof MemberModel && name.equals(((MemberModel) item).getName())) {
                    grid.performItemClick(null, i, i);
                }
            }
        }
        host.await(() -> app().getMember() != null && !(host.top() instanceof SelectMember), 15000);
        return host.top();
    }

    /** The picture view shows the plain disc of a member without a picture. */
    public static boolean showsNoPicture(AUPictureView p) {
        return p.getCurrentView().isShown() && p.getInsetPictureView().getDrawable() instanceof GradientDrawable;
    }

    /** The location alarm goes off and the GPS answers with a fix at the given place. */
    public static void locate(Host host, double lat, double lon) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        gpsOn();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isBroadcast()) alarms.fireAlarm(alarm);
        }
        host.step();
        gpsFix(host, lat, lon);
    }

    /** The phone's GPS is switched on. */
    public static void gpsOn() {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The GPS answers those listening with a fix at the given place. */
    public static void gpsFix(Host host, double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        host.step();
    }

    private static void member(FamilyModel f, String id, String name, MemberModel.MemberType type, String phone) {
        MemberModel m = new MemberModel(f);
        m.setId(id);
        m.setName(name);
        m.setType(type);
        m.setPhonePrefix("44");
        m.setPhoneNumber(phone);
        f.addMember(m);
    }
}
