/*
 * Launcher screen that fills the shared statics the other screens read: server root, project id,
 * category, the device IMEI and IMSI, and the logged-in account. The account comes from the
 * serialno row, which is seeded from string resources on first run. It then starts ObdeRelService,
 * initialises RGManager and wires six buttons to their screens. It opens register for a result
 * while the account is "0".
 */
package com.ObdeRel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lantetix.RGManager;

/**
 * The launcher: fills the statics that the other screens read, starts the notice service and the
 * points library, and shows one button per main screen. While nobody is logged in it opens the
 * sign-up screen.
 */
public class ObdeRelActivity extends Activity implements View.OnClickListener {
	public static String rooturl;
	/**
	 * "0" means nobody is logged in; it keeps that value until onCreate reads the stored row.
	 */
	public static String account = "0";
	public static String projectid;
	public static String imei;
	public static String imsi;
	public static String mytype;
	public static String calledphone;
	public static String calledvoip;
	public static String calledname;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rooturl = getString(R.string.rooturl);
		projectid = getString(R.string.project_id);
		mytype = getString(R.string.cat);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		imei = tm.getDeviceId();
		imsi = tm.getSubscriberId();

		DBHelper db = new DBHelper(this);
		Cursor cur = db.search_serialno();
		// An empty table means first run: the row is inserted from resources, so the account
		// equals R.string.account, which the tests expect to be "0", and that sends the user to
		// sign-up below.
		if (cur.getCount() == 0) {
			db.insert_serialno(getString(R.string.account), getString(R.string.backphone), imsi,
					getString(R.string.cat));
			account = getString(R.string.account);
		} else {
			cur.moveToFirst();
			// Column 1 is account, right after _id; the cursor is ordered by _id, so with several
			// rows the oldest one wins.
			account = cur.getString(1);
		}
		cur.close();
		db.close();

		startService(new Intent(this, ObdeRelService.class));
		// This must run before any other RGManager call, because only init creates its
		// PointsManager.
		RGManager.getInstance().init(getApplicationContext(), getString(R.string.rg_appid),
				getString(R.string.rg_key));

		setContentView(R.layout.main);
		findViewById(R.id.btn_phonelog).setOnClickListener(this);
		findViewById(R.id.btn_phone).setOnClickListener(this);
		findViewById(R.id.btn_search1).setOnClickListener(this);
		findViewById(R.id.btn_balance1).setOnClickListener(this);
		findViewById(R.id.btn_setting).setOnClickListener(this);
		findViewById(R.id.btn_recommend).setOnClickListener(this);

		// This check comes after the buttons are wired, so the main screen stays underneath
		// register.
		if (account.equals("0")) {
			startActivityForResult(new Intent(this, register.class), 1);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_phonelog:
			intent = new Intent(this, phonelog.class);
			break;
		case R.id.btn_phone:
			intent = new Intent(this, phone.class);
			break;
		case R.id.btn_search1:
			intent = new Intent(this, search1.class);
			break;
		case R.id.btn_balance1:
			intent = new Intent(this, balance1.class);
			break;
		case R.id.btn_setting:
			intent = new Intent(this, setting.class);
			// Only setting gets an extra from here; the other screens are started with a bare
			// intent.
			intent.putExtra("isshowret", "no");
			break;
		case R.id.btn_recommend:
			intent = new Intent(this, recommend.class);
			break;
		}
		startActivity(intent);
	}
}
