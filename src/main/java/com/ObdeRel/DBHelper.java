package com.ObdeRel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local store: the account row (serialno), the VoIP login (voipinfo) and the friends
 * fetched from the server (friendlist).
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "obderel.db";
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The account id is column 1 of serialno; the screens read it with cur.getString(1).
		db.execSQL("create table serialno (_id integer primary key autoincrement, account text, backphone text, imsi text, cat text)");
		db.execSQL("create table voipinfo (_id integer primary key autoincrement, name text, password text)");
		db.execSQL("create table friendlist (_id integer primary key autoincrement, name text, number text, voip text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor search_serialno() {
		return getReadableDatabase().query("serialno", null, null, null, null, null, "_id");
	}

	public void insert_serialno(String account, String backphone, String imsi, String cat) {
		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("backphone", backphone);
		values.put("imsi", imsi);
		values.put("cat", cat);
		getWritableDatabase().insert("serialno", null, values);
	}

	public void update_serialno(String id) {
		ContentValues values = new ContentValues();
		values.put("account", id);
		getWritableDatabase().update("serialno", values, null, null);
	}

	// 注销: the stored account becomes "0"
	public void update_account() {
		update_serialno("0");
	}

	public void update_voipinfo(String name, String password) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("password", password);
		db.delete("voipinfo", null, null);
		db.insert("voipinfo", null, values);
	}

	public Cursor getfriendlist() {
		return getReadableDatabase().query("friendlist", new String[] { "_id", "name", "number", "voip" },
				null, null, null, null, "_id");
	}

	/** A friend is known by the number: the server's name and this phone's name for it differ. */
	public boolean friendlistSel(String name, String number) {
		Cursor cur = getReadableDatabase().query("friendlist", new String[] { "_id" },
				"number=?", new String[] { number }, null, null, null);
		boolean found = cur.getCount() > 0;
		cur.close();
		return found;
	}

	public void friendListAdd(String name, String number, String voip) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("number", number);
		values.put("voip", voip);
		getWritableDatabase().insert("friendlist", null, values);
	}
}
