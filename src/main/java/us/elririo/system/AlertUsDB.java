/*
 * Stores pending event JSON strings in a local SQLite table used as a queue capped at the 128
 * newest rows. insertPendingItem adds a row and then trims older ones, getPendingItems reads every
 * row newest first, and deletePendingItem removes one row by the ID the other two expose. Each of
 * these three opens its own database handle and closes it before returning.
 */
package us.elririo.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

import us.elririo.model.event.BaseEventModel;

public class AlertUsDB  extends SQLiteOpenHelper {

	private static final String TAG = "AlertUsDB";
	public static final String DATABASE_NAME = "ALERTUS_DB";
	private static final int DATABASE_VERSION = 1;
	private static final String ID_COLUMN = "ID";
	private static final String EVENT_ID = "EVENT_ID";
	private static final String JSON = "JSON";
	private static final String EVENT_TABLE_NAME = "pending_events";
	/**
	 * ID is declared INTEGER PRIMARY KEY, so it aliases SQLite's rowid and equals the value insert
	 * returns.
	 */
	private static final String EVENT_TABLE_CREATE = "CREATE TABLE "  
			+ EVENT_TABLE_NAME + " (" + ID_COLUMN + " INTEGER PRIMARY KEY , " 
			+ EVENT_ID + " LONG, " 
			+ JSON + " TEXT);";
	
	/**
	 * Kept as a string because it is spliced into the SQL as the LIMIT offset; offset 128 with
	 * limit -1 (no bound) skips the 128 highest IDs and selects the rest, so with IDs 1 to 130
	 * rows 2 and 1 are deleted.
	 */
	private static final String MAX_QUEUE_LENGTH = "128";
	// Keeps only the newest MAX_QUEUE_LENGTH rows
	private static final String SQL_MAINTAIN_QUEUE_LENGTH = "DELETE FROM " + EVENT_TABLE_NAME + " WHERE id IN (SELECT id FROM " + EVENT_TABLE_NAME + " ORDER BY id DESC LIMIT " + MAX_QUEUE_LENGTH + ",-1)";

	public AlertUsDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(EVENT_TABLE_CREATE);	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Rows come back by descending ID with only id and json filled in; an empty table makes
	 * moveToFirst false and yields a zero-length array.
	 */
	public PendingItem[] getPendingItems() {
        ArrayList<PendingItem> result = new ArrayList<PendingItem>();
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "select * from " + EVENT_TABLE_NAME + " order by ID DESC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
		        int idc = cursor.getColumnIndex(ID_COLUMN);
		        int jsonc = cursor.getColumnIndex(JSON);
                do {
		            PendingItem pi = new PendingItem();
                    pi.id = cursor.getLong(idc);
                    pi.json = cursor.getString(jsonc);
                    result.add(pi);
	                Log.d(TAG, "Preparing to send event item with DB_ID: " + pi.id);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
	    db.close();
        PendingItem[] pi = new PendingItem[result.size()];
        return result.toArray(pi);
	}

	/**
	 * The trim runs after the insert so the new row is among the 128 kept; the returned ID is -1
	 * if the insert fails.
	 */
	public long insertPendingItem(String json) {
		SQLiteDatabase db = this.getWritableDatabase();
	    ContentValues cv = new ContentValues();
	    cv.put(JSON, json);
	    long id = db.insert(EVENT_TABLE_NAME, null, cv);
		db.execSQL(SQL_MAINTAIN_QUEUE_LENGTH);
	    db.close();
		return id;
	}

	/**
	 * An ID with no matching row deletes nothing.
	 */
	public void deletePendingItem(long itemId){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(EVENT_TABLE_NAME, ID_COLUMN + " = ?", new String[]{String.valueOf(itemId)});
		db.close();
	}
	
	public long countPendingItems(){
		String pendingEventsCount = "SELECT COUNT(*) FROM " + EVENT_TABLE_NAME;
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteStatement statement = db.compileStatement(pendingEventsCount);
		long count = statement.simpleQueryForLong();
		statement.close();
		return count;
	}

	public class PendingItem {
	    public long id;
	    public String json;
		BaseEventModel.EventType eventType;
	}
}
