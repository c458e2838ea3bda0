/*
 * Robolectric tests drive the family settings' member screens through the Host rule and check both
 * the UI and the family record on Host.server. Most tests go from DashboardBase through the parent
 * dashboard and Settings to ManageMembersActivity, tap a tile in one tab's grid, and edit the
 * member in MemberDetail or pick a contact in Selector. They then read the grid's tiles with
 * names() and the server's copy with onServer(). setUp installs the fake phone provider and logs
 * in as Mom before each test, and tearDown shuts that provider down. The photo tests write a JPEG
 * where the answered Uri points and then wait for Kid's picture URL to appear.
 */
package us.elririo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import us.elririo.Fixtures;
import us.elririo.Host;
import us.elririo.R;
import us.elririo.TestPhoneProvider;
import us.elririo.activity.contact.Contact;
import us.elririo.activity.contact.Selector;
import us.elririo.activity.dashboardparent.DashboardParent;
import us.elririo.model.MemberModel;
import us.elririo.system.Intentor;

/** Managing the family's members from the settings. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {

    /**
     * Supplies the launching, clicking, waiting, recorded outgoing intents and fake server that
     * every test and helper here uses.
     */
    @Rule
    public final Host host = new Host();
    /**
     * Fake phone data, holding contacts and media files; it is installed fresh in setUp and shut
     * down in tearDown.
     */
    private TestPhoneProvider phone;
    /**
     * Holds the test family's email and session; onServer looks the family up by fx.email.
     */
    private Fixtures fx;

    @Before
    public void setUp() throws Exception {
        // The provider is installed before the login so the app sees the fake contacts and media
        // from its first screen.
        phone = TestPhoneProvider.install();
        fx = new Fixtures();
        fx.loginAs("Mom");
        // A new start of the app with the session saved: the splash restores it.
        Fixtures.app().setFamily(null);
        Fixtures.app().setMember(null);
    }

    @After
    public void tearDown() {
        phone.shutdown();
    }

    /** Taps the tile of the member of that name, or the plus tile for null. */
    static void tap(Host host, GridView g, String name) {
        // The plus tile is the adapter item that is null, so a null name matches only that tile,
        // and a named match needs a non-null item with an equal name.
        ListAdapter a = g.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            MemberModel m = (MemberModel) a.getItem(i);
            if (name == null ? m == null : m != null && name.equals(m.getName())) {
                g.performItemClick(null, i, i);
                // Stepping after the click lets the screen the tap starts run before the caller
                // awaits it.
                host.step();
                return;
            }
        }
        // Fails the test when no tile matches, rather than clicking nothing and waiting in vain.
        throw new AssertionError("no tile " + name);
    }

    /** The tiles' names, "+" for the plus tile. */
    static String names(GridView g) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            MemberModel m = (MemberModel) g.getAdapter().getItem(i);
            // Each member is followed by a comma and the plus tile is not, so Grandpa followed by
            // the plus tile gives "Grandpa,+", and a grid holding only the plus tile gives "+".
            s.append(m == null ? "+" : m.getName() + ",");
        }
        return s.toString();
    }

    /** DashboardBase → the parent's dashboard → Settings → the entry → the members' tabs. */
    private ManageMembersActivity manage(String entry) {
        host.launch(DashboardBase.class);
        host.click(host.awaitScreen(DashboardParent.class), "Settings");
        host.click(host.awaitScreen(SettingsActivity.class), entry);
        return host.awaitScreen(ManageMembersActivity.class);
    }

    private static GridView grid(ManageMembersActivity a, int tab) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives each
        // page; the tests use tab 0 for the members and tab 2 for the protectors.
        return (GridView) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab)
                .getView().findViewById(R.id.gridMembers);
    }

    /** Picks the row starting with the text in the list dialog under the tag. */
    private void pick(Activity a, String tag, String text) {
        // Waits up to 5000 ms for the dialog fragment to appear under the tag before reading its
        // list.
        host.await(() -> Host.dialog(a, tag) != null, 5000);
        ListView lv = (ListView) Host.dialog(a, tag).getDialog().findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A prefix match, so "Germany" selects a row that starts with the country's name
            // whatever follows it.
            if (lv.getAdapter().getItem(i).toString().startsWith(text)) {
                lv.performItemClick(null, i, i);
                host.step();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + tag);
    }

    private JSONObject onServer(String name) throws Exception {
        JSONArray members = Host.server.getFamily(fx.email).getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            // Returns the first member whose name matches, and null when none does, which the
            // removal tests assert.
            if (name.equals(members.getJSONObject(i).getString("name"))) return members.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void aProtectorIsAddedFromAContactAndRemovedAgain() throws Exception {
        // Grandpa gets two numbers and two addresses, so the selector must ask which number to
        // use.
        phone.addContact("Grandpa", new String[] {"+44 20 7946 0000", "030 1234567"}, "gp@home.example", "gp@work.example");
        ManageMembersActivity manage = manage("Manage protectors");
        // Entering through "Manage protectors" opens the third tab, at index 2.
        assertEquals(2, manage.getSupportActionBar().getSelectedNavigationIndex());
        TextView bar = (TextView) ((View) grid(manage, 2).getParent()).findViewById(R.id.txtProtectorsSummary);
        assertEquals("Add at least 2 protectors to complete your family's safety net", bar.getText().toString());
        tap(host, grid(manage, 2), null);

        Selector selector = host.awaitScreen(Selector.class);
        SignupTest.contact(host, selector, "Grandpa");
        // The number without a leading "+" is picked, so a country dialog follows to supply its
        // prefix.
        pick(selector, "PickPhoneNumberDialog", "030 1234567");
        pick(selector, "SelectCountryCodeDialog", "Germany");
        SignupTest.mail(host, 1);
        SignupTest.menu(host, host.awaitScreen(MemberDetail.class), R.id.menu_save);
        host.awaitScreen(ManageMembersActivity.class);
        // The saved protector carries the second address, and "030 1234567" in Germany becomes
        // prefix 49 with number 301234567, the leading zero and spaces dropped.
        assertEquals("2 Grandpa gp@work.example +49 301234567", SignupTest.onServer(onServer("Grandpa")));
        assertEquals("Grandpa,+", names(grid(manage, 2)));

        tap(host, grid(manage, 2), "Grandpa");
        MemberDetail detail = host.awaitScreen(MemberDetail.class);
        // The options menu is built by hand to check that an existing member's details offer
        // delete.
        RoboMenu menu = new RoboMenu(detail);
        detail.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(menu.findItem(R.id.menu_delete));
        SignupTest.menu(host, detail, R.id.menu_delete);
        host.awaitScreen(ManageMembersActivity.class);
        // After deleting, the member is gone from the server and only the plus tile remains.
        assertNull(onServer("Grandpa"));
        assertEquals("+", names(grid(manage, 2)));
    }

    /** The contact selector for one contact or several, opened while its countries still load. */
    private Selector selector(boolean multi) throws Exception {
        fx.loginAs("Mom");
        // The Selector is built straight from the intent, without going through the settings
        // screens, so it is still loading its countries when the contact is tapped.
        return Robolectric.buildActivity(Selector.class, Intentor.contactSelector(Fixtures.app(),
                MemberModel.MemberType.PROTECTOR, false, multi)).create().start().resume().get();
    }

    @Test
    public void aContactWithAPrefixTappedBeforeTheCountriesLoadIsTaken() throws Exception {
        phone.addContact("Grandpa", new String[] {"+49 30 1234567"});
        Selector selector = selector(false);
        SignupTest.contact(host, selector, "Grandpa");
        // The tapped contact is returned at once, with no dialog, and is read back from the result
        // intent.
        Contact picked = Contact.intentToArray(shadowOf(selector).getResultIntent())[0];
        // "+49 30 1234567" splits into code 49 and phone 301234567, taken from the number's own
        // prefix.
        assertEquals("49 301234567", picked.code + " " + picked.phone);
    }

    @Test
    public void inMultiSelectTheSelectButtonFollowsTheContactsCheckedOrNot() throws Exception {
        phone.addContact("Grandpa", new String[] {"030 1234567"});
        Selector selector = selector(true);
        View select = selector.findViewById(R.id.selector);
        SignupTest.contact(host, selector, "Grandpa");
        // This number has no prefix, so checking the contact goes through the country dialog
        // first.
        pick(selector, "SelectCountryCodeDialog", "Germany");
        assertTrue(select.isEnabled());
        // Tapping the same contact again unchecks it, which leaves nothing selected and disables
        // the button.
        SignupTest.contact(host, selector, "Grandpa");
        assertFalse(select.isEnabled());
    }

    @Test
    public void aChildsNameIsEditedAndAnEmptyNameRefused() throws Exception {
        ManageMembersActivity manage = manage("Manage members");
        tap(host, grid(manage, 0), "Kid");
        MemberDetail detail = host.awaitScreen(MemberDetail.class);
        host.type(detail, R.id.edtName, "");
        SignupTest.menu(host, detail, R.id.menu_save);
        // Saving with an empty name shows a toast and leaves MemberDetail on top, unsaved.
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        assertEquals(detail, host.top());
        host.type(detail, R.id.edtName, "Kiddo");
        SignupTest.menu(host, detail, R.id.menu_save);
        host.awaitScreen(ManageMembersActivity.class);
        assertNotNull(onServer("Kiddo"));
        assertEquals("Kiddo,+", names(grid(manage, 0)));
    }

    /** Kid's details: taps the picture and picks the source; the other app's screen that starts. */
    private Intent choosePhoto(String source) {
        // Opens the manage screens itself, so each photo test starts from a fresh launch.
        tap(host, grid(manage("Manage members"), 0), "Kid");
        MemberDetail detail = host.awaitScreen(MemberDetail.class);
        detail.findViewById(R.id.picAvatar).performClick();
        host.step();
        pick(detail, "PhotoChooseDialog", source);
        // The intent most recently sent outside the app is the one the chosen source started.
        return host.outside.get(host.outside.size() - 1);
    }

    private static void photo(File f) throws Exception {
        // An all-black 800 by 600 JPEG, wider than it is tall, so the upload has to crop it.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", f);
    }

    private void awaitUploaded() {
        // The picture URL stays empty until the upload finishes; this waits up to 15 seconds for
        // it.
        host.await(() -> Fixtures.member("Kid").getPicture().getUrl().length() > 0, 15000);
    }

    /** Another app's photos: served by Uri (its path), with no file path or orientation column. */
    public static class PhotosProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id"});
            c.addRow(new Object[] {1});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPhotoFromTheGalleryIsCroppedUploadedAndServed() throws Exception {
        // A media store entry whose backing file receives the test photo on the next line.
        Uri picked = phone.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        photo(phone.file(picked));
        Intent gallery = choosePhoto("Choose from the gallery");
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        host.answer(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        awaitUploaded();
        // The app's picture URL is the thumb_url the server now holds for Kid.
        assertEquals(onServer("Kid").getString("thumb_url"), Fixtures.member("Kid").getPicture().getUrl());
        try (InputStream in = new URL(Fixtures.member("Kid").getPicture().getUrl()).openStream()) {
            BufferedImage served = ImageIO.read(in);
            // The 800 by 600 photo comes back from the server as a 512 by 512 square.
            assertEquals(512, served.getWidth());
            assertEquals(512, served.getHeight());
        }
    }

    @Test
    public void aCameraPhotoAnsweredWithAnEmptyIntentIsCroppedAndUploaded() throws Exception {
        Intent camera = choosePhoto("Take a photo");
        // The photo is written to the EXTRA_OUTPUT Uri, and the answer carries no data, so the app
        // has to read the file it asked the camera to fill.
        photo(phone.file((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        host.answer(camera, Activity.RESULT_OK, new Intent());
        awaitUploaded();
    }

    @Test
    public void aPhotoPickedFromAProviderWithoutFilePathIsCroppedAndUploaded() throws Exception {
        // Registers the provider under the authority "photos", which the Uri below names.
        Robolectric.setupContentProvider(PhotosProvider.class, "photos");
        File f = File.createTempFile("photo", ".jpg");
        photo(f);
        host.answer(choosePhoto("Choose from the gallery"), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos" + f.getPath())));
        awaitUploaded();
    }

    @Test
    public void aChildSavedBeforeTheCountriesHaveLoadedKeepsItsPrefix() throws Exception {
        ManageMembersActivity manage = manage("Manage members");
        // A slow phone: the background jobs, the country list's among them, wait their turn.
        CountDownLatch slow = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so this blocking task holds up the tasks
        // queued after it, the country load among them, until the latch opens.
        AsyncTask.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        tap(host, grid(manage, 0), "Kid");
        MemberDetail detail = host.awaitScreen(MemberDetail.class);
        host.type(detail, R.id.edtName, "Kiddo");
        try {
            SignupTest.menu(host, detail, R.id.menu_save);
        } finally {
            // Released in finally so a failing save still unblocks the queued tasks for the tests
            // that follow.
            slow.countDown();
        }
        host.awaitScreen(ManageMembersActivity.class);
        // The child's prefix 44 from the fixture is kept although the country list had not loaded
        // when it was saved.
        assertEquals("0 Kiddo  +44 111111", SignupTest.onServer(onServer("Kiddo")));
    }

    @Test
    public void aChildRemovedWhileTheDashboardWaitsBelowIsGoneFromItsTabs() throws Exception {
        ManageMembersActivity manage = manage("Manage members");
        tap(host, grid(manage, 0), "Kid");
        SignupTest.menu(host, host.awaitScreen(MemberDetail.class), R.id.menu_delete);
        // Backing out of the manage and settings screens returns to the dashboard that stayed open
        // below them.
        host.awaitScreen(ManageMembersActivity.class).onBackPressed();
        host.awaitScreen(SettingsActivity.class).onBackPressed();
        View tabs = host.awaitScreen(DashboardParent.class).findViewById(R.id.memberTabs);
        assertNotNull(Host.byText(tabs, "Smiths"));
        // The family's tab remains and the deleted child's tab is gone.
        assertNull(Host.byText(tabs, "Kid"));
    }
}
