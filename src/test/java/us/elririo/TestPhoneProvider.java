/*
 * Answers the app's contact and gallery queries from an in-memory SQLite database that lives as
 * long as the provider, with a temporary directory that holds the image files. Each query picks
 * its table by the last segment of the URI path: contacts, phones, emails and media are table
 * names that match the ends of the content URIs the app asks for. A numeric last segment is a row
 * id in the table named by the segment before it. Tests fill the contacts with addContact, and an
 * image the app inserts gets a path that file and openFile later resolve through the same query.
 */
package us.elririo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's contacts and gallery for the tests: a content provider over an in-memory database
 * that answers the app's queries on the contacts (names, numbers, e-mails) and on the media store
 * (images and their files).
 */
public class TestPhoneProvider extends ContentProvider {

    private SQLiteDatabase mDb;
    private File mDir;

    /** Registers a new provider for the contacts and the media store. */
    public static TestPhoneProvider install() {
        return Robolectric.setupContentProvider(TestPhoneProvider.class, ContactsContract.AUTHORITY + ";" + MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database in memory, so every install starts with empty tables.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, in_visible_group INTEGER)");
        mDb.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT)");
        mDb.execSQL("CREATE TABLE emails (contact_id INTEGER, data1 TEXT, data2 INTEGER)");
        mDb.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, orientation INTEGER DEFAULT 0)");
        try {
            // createTempFile reserves a name that no other file has; the file is then deleted and
            // a directory is made under that name, and onCreate reports failure if either step
            // fails.
            mDir = File.createTempFile("media", "");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return mDir.delete() && mDir.mkdir();
    }

    @Override
    public void shutdown() {
        mDb.close();
    }

    /** A contact with its numbers and e-mails. */
    public void addContact(String name, String[] numbers, String... mails) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("has_phone_number", 1);
        v.put("in_visible_group", 1);
        // The row id becomes the contact_id of every number and e-mail below. Every contact is
        // marked as having a phone number and as visible, even when numbers is empty.
        long id = mDb.insert("contacts", null, v);
        for (String number : numbers) {
            v = new ContentValues();
            v.put("contact_id", id);
            v.put("data1", number);
            mDb.insert("phones", null, v);
        }
        for (String mail : mails) {
            v = new ContentValues();
            v.put("contact_id", id);
            v.put("data1", mail);
            v.put("data2", ContactsContract.CommonDataKinds.Email.TYPE_HOME);
            mDb.insert("emails", null, v);
        }
    }

    /** The file of a media store image. */
    public File file(Uri uri) {
        Cursor c = query(uri, new String[] {"_data"}, null, null, null);
        try {
            // Null when no media row has this id; otherwise the path stored by insert.
            return c.moveToFirst() ? new File(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String last = path.get(path.size() - 1);
        // An id URI such as .../media/7 becomes a lookup of _id = 7 in the media table, ignoring
        // the selection and the sort order. Any other URI passes them through to its table.
        if (last.matches("\\d+")) {
            return mDb.query(path.get(path.size() - 2), projection, "_id = ?", new String[] {last}, null, null, null);
        }
        return mDb.query(last, projection, selection, args, null, null, sortOrder);
    }

    /** A new image (the media store's only insert here) gets an empty file of its own. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues();
        // The values given are ignored. An empty row can only be inserted by naming a column to
        // set to NULL, here _data, and the path can only be built once the row id is known, hence
        // the update that follows.
        long id = mDb.insert("media", "_data", v);
        v.put("_data", new File(mDir, id + ".jpg").getPath());
        mDb.update("media", v, "_id = ?", new String[] {String.valueOf(id)});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A write mode such as "w" includes creating the file, so an image's file first exists on
        // disk when the app opens it to write.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
