/*
 * Reads the device contacts through the ContentResolver and serializes them into a JSON array
 * string, one object per contact with displayname, phones, emails, firstname and lastname.
 * startLoadContacts walks the main contacts cursor and, for each contact flagged as having a phone
 * number, runs three further queries keyed by its _ID: phone rows, email rows and structured-name
 * rows. getDemoContacts returns fixed entries in the same shape. ContactsQuery holds query
 * constants, and of them only SORT_ORDER is read by startLoadContacts.
 */
package us.elririo.activity.contact;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.elririo.system.Utils;

public class BackgroundContactLoader {
private static final String TAG = "AlertUsBackgroundContactLoader";

	public static String startLoadContacts(Context context) throws JSONException 
	{
		ContentResolver cr = context.getContentResolver();
		
		// A null projection returns all columns, and with no selection every contact row the
		// provider exposes is walked, ordered by SORT_ORDER.
		Cursor cur = cr.query(Contacts.CONTENT_URI, null, null, null,
				ContactsQuery.SORT_ORDER);
		
		JSONArray array = new JSONArray();
		
		// With no rows the loop is skipped and the result is "[]".
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) 
			{
				JSONObject obj = new JSONObject();
				String id = cur.getString(
						cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(
						cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				obj.put("displayname", name);
				
				// HAS_PHONE_NUMBER is read as a string and parsed; a contact whose value is 0 is
				// skipped entirely, so its emails and names never reach the array.
				if (Integer.parseInt(cur.getString(
						cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) 
				{
					// Each matching phone row adds one entry, so a contact with several numbers
					// yields several strings in phones.
					Cursor pCur = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null, 
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
							new String[]{id}, null);
					
					JSONArray phones = new JSONArray();
					
					while (pCur.moveToNext()) 
					{
						String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						try
						{
							// Strips every space, e.g. "+1 555 0100" becomes "+15550100"; if the
							// number is null the exception is swallowed and the value goes in
							// unchanged.
							phone = phone.replaceAll(" ", "");
						}
						catch(Exception e)
						{
							
						}
						phones.put(phone);
					}
					obj.put("phones", phones);
					pCur.close();
					
					Cursor emailCur = cr.query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
							null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
							new String[]{id}, null);
					
					JSONArray emailArray = new JSONArray();
					
					// moveToFirst plus do-while visits every email row once; with no rows, emails
					// is an empty array.
					if (emailCur.moveToFirst()) {
					    do {	
					    	String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							emailArray.put(email);
					    } while (emailCur.moveToNext());
					}
					
					obj.put("emails", emailArray);
					
					emailCur.close();
					
					// Builds the contact's data directory URI, contacts/<id>/data, so the next
					// query sees only this contact's data rows, filtered to the structured-name
					// MIME type.
					Uri dataUri = Uri.withAppendedPath(
							ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)), 
							ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
					
					Cursor nameCursor = cr.query(dataUri, null,
							ContactsContract.Data.MIMETYPE + "=?", new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
					
					// Each structured-name row overwrites firstname and lastname, so with several
					// rows the last one wins; with none, both keys are absent.
					while (nameCursor.moveToNext()) 
					{
						String firstName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
			            String lastName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
			            
			            obj.put("lastname", lastName);
			            obj.put("firstname", firstName);
			        }
					nameCursor.close();
					
					array.put(obj);
				}
			}
		}
		// The inner cursors are each closed before the next contact; this one is closed after the
		// loop.
		cur.close();

		log("after start");
		
		return array.toString();
	}

	private static void log(String s) {
		Log.i(TAG, s);
	}

	public static Handler contactHandler;

	public static String contacts;
	
	/**
	 * Returns two hard-coded contacts in the same JSON shape as startLoadContacts, without
	 * touching the ContentResolver.
	 */
	public static String getDemoContacts() throws JSONException
	{
		JSONArray array = new JSONArray();
		
		JSONObject obj = new JSONObject();
		obj.put("displayname", "DEMO SAMPLE");
		obj.put("firstname", "DEMO");
		obj.put("lastname", "SAMPLE");
		
		JSONArray phones = new JSONArray();
		obj.put("phones", phones);
		
		phones.put("23894723894723");
		phones.put("34242323423");
		phones.put("23412");
		
		JSONArray emails = new JSONArray();
		
		obj.put("emails", emails);
		emails.put("demo.one@mail.example");
		emails.put("demo.two@mail.example");
		
		array.put(obj);
		
		JSONObject obj1 = new JSONObject();
		
		obj1.put("displayname", "Test User");
		obj1.put("firstname", "Test");
		obj1.put("lastname", "User");
		
		JSONArray phones1 = new JSONArray();
		obj1.put("phones", phones1);
		
		phones1.put("23894723894723");
		
		JSONArray emails1 = new JSONArray();
		
		obj1.put("emails", emails1);
		emails1.put("test.user@mail.example");
		
		array.put(obj1);
		
		return array.toString();
	}
	
	public interface ContactsQuery {

		/**
		 * Picks SORT_KEY_PRIMARY or DISPLAY_NAME depending on Utils.hasHoneycomb();
		 * startLoadContacts passes it as the query sort order.
		 */
		@SuppressLint("InlinedApi")
		final static String SORT_ORDER = Utils.hasHoneycomb() ? Contacts.SORT_KEY_PRIMARY
				: Contacts.DISPLAY_NAME;

		@SuppressLint("InlinedApi")
		final static String[] PROJECTION = {

				Contacts._ID,
				ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
				Contacts.LOOKUP_KEY,

				// The primary display name
				Utils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY
						: Contacts.DISPLAY_NAME,

				// On Android 3.0 and above, the thumbnail URI is available as a
				// column.
				Utils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI
						: Contacts._ID, SORT_ORDER, };

		final static int SORT_KEY = 4;

		final static int ID = 0;
		final static int LOOKUP_KEY = 1;
		public static final int DISPLAY_NAME = 2;
		public static final int PHOTO_THUMBNAIL_DATA = 3;

		@SuppressLint("InlinedApi")
		final static String SELECTION = buildSelection();

		/**
		 * Builds a filter that drops rows with an empty display name and keeps only those with
		 * IN_VISIBLE_GROUP equal to 1; the branches differ only in which display-name column they
		 * test.
		 */
		private static String buildSelection() {
			String selection = "";

			if (Utils.hasHoneycomb()) {
				selection += Contacts.DISPLAY_NAME_PRIMARY + "<>''"
						+ " AND " + Contacts.IN_VISIBLE_GROUP + "=1";

			} else {
				selection += Contacts.DISPLAY_NAME + "<>''" + " AND "
						+ Contacts.IN_VISIBLE_GROUP + "=1";
			}

			return selection;

		}

		final Uri CONTENT_URI = Contacts.CONTENT_URI;

		final Uri FILTER_URI = Utils.hasHoneycomb() ? Contacts.CONTENT_FILTER_URI
				: Contacts.CONTENT_FILTER_URI;

		public static final int QUERY_ID = 1;
	}
}
