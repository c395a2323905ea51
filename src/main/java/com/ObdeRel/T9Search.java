package com.ObdeRel;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * T9 search over the phone contacts. ds holds iCount entries: the matches first, in table order,
 * then the other entries with an empty phonenum.
 */
public class T9Search {
	public static DataStruct[] ds = new DataStruct[0];
	public int iCount;
	private Context context;
	private String[] names;
	private String[] numbers;
	private String[] keys;
	private boolean[] matched;

	public T9Search(Context context) {
		this.context = context;
	}

	public static final class DataStruct {
		public String disname;
		public String phonenum;

		DataStruct(String disname, String phonenum) {
			this.disname = disname;
			this.phonenum = phonenum;
		}
	}

	public void init() {
		Cursor cur = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { "display_name", "data1" }, null, null, null);
		iCount = cur.getCount();
		names = new String[iCount];
		numbers = new String[iCount];
		keys = new String[iCount];
		matched = new boolean[iCount];
		for (int i = 0; cur.moveToNext(); i++) {
			names[i] = cur.getString(0) == null ? "" : cur.getString(0);
			numbers[i] = cur.getString(1) == null ? "" : cur.getString(1);
			keys[i] = toKeys(names[i]);
		}
		cur.close();
		ds = new DataStruct[iCount];
		MySearchAlg(-1, "");
	}

	// 字母转为键盘数字: abc 2 … wxyz 9; other characters stay as they are
	private static String toKeys(String name) {
		String pad = "22233344455566677778889999";
		StringBuilder sb = new StringBuilder();
		for (char ch : name.toLowerCase().toCharArray()) {
			sb.append(ch >= 'a' && ch <= 'z' ? pad.charAt(ch - 'a') : ch);
		}
		return sb.toString();
	}

	/**
	 * mode -1 puts every entry back, 0 searches the whole table and 1 searches only the current
	 * matches (the input grew).
	 */
	public void MySearchAlg(int mode, String digits) {
		int k = 0;
		for (int i = 0; i < iCount; i++) {
			matched[i] = mode == -1 || ((mode == 0 || matched[i])
					&& (numbers[i].contains(digits) || keys[i].contains(digits)));
			if (matched[i]) {
				ds[k++] = new DataStruct(names[i], numbers[i]);
			}
		}
		for (int i = 0; i < iCount; i++) {
			if (!matched[i]) {
				ds[k++] = new DataStruct(names[i], "");
			}
		}
	}
}
