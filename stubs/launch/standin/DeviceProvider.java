package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's contacts and call-log providers, which Robolectric has none of: an
 * in-memory table each, holding the rows that their caller inserts through the ContentResolver.
 */
public class DeviceProvider extends ContentProvider {
	private final String columns;
	private SQLiteDatabase db;

	DeviceProvider(String columns) {
		this.columns = columns;
	}

	/** Contacts' phone rows (ContactsContract.CommonDataKinds.Phone.CONTENT_URI). */
	public static class Contacts extends DeviceProvider {
		public Contacts() {
			super("display_name text, data1 text, sort_key text");
		}
	}

	/** The call log (CallLog.Calls.CONTENT_URI). */
	public static class CallLog extends DeviceProvider {
		public CallLog() {
			super("date integer, number text, name text, type integer");
		}
	}

	public static void install() {
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Robolectric.setupContentProvider(CallLog.class, "call_log");
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table rows (_id integer primary key autoincrement, " + columns + ")");
		return true;
	}

	/**
	 * Unlike the platform providers, this ignores the uri: a row URI from insert still reads the
	 * whole table.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query("rows", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("rows", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("rows", selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("rows", values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI, where the platform providers name a MIME type.
		return null;
	}
}
