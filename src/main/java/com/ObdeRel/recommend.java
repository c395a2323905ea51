/*
 * Settings screen whose rows open other screens: the app center row opens an exchange view, the
 * about and modify-password rows start their activities, and the help row starts the help activity
 * with a page path and a title. The logout button ends the session in a fixed order. It clears the
 * account in the database, turns off the "on" preference, resets the shared account to "0" and
 * halts the SIP engine, then finishes and relaunches the app's launch activity.
 */
package com.ObdeRel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.ExchangeViewManager;

import org.sipdroid.sipua.ui.Receiver;

public class recommend extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myrecommand);
		// 设置帮助
		LinearLayout help = (LinearLayout) findViewById(R.id.layline_help);
		// 注销
		Button btnlogout = (Button) findViewById(R.id.btnlogout);
		// 修改密码
		LinearLayout layline_modifypwd = (LinearLayout) findViewById(R.id.layline_modifypwd);
		LinearLayout layline_about = (LinearLayout)findViewById(R.id.layline_about);
		LinearLayout layline_appcenter = (LinearLayout)findViewById(R.id.layline_appcenter);
		layline_appcenter.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {			
				ExchangeDataService service = new ExchangeDataService();  
				// A new ExchangeDataService is created on each tap, so no exchange state carries
				// over between taps.
				new ExchangeViewManager(recommend.this, service).addView(7, null, new Drawable[0]);
			}
		});
		btnlogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DBHelper db = new DBHelper(recommend.this);
				db.update_account();
				db.close();
	            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(recommend.this).edit();
				edit.putBoolean("on", false);
				edit.commit();
				ObdeRelActivity.account = "0";
				Receiver.pos(true);
				Receiver.engine(recommend.this).halt();
				Receiver.mSipdroidEngine = null;
				Receiver.reRegister(0);
				recommend.this.finish();
				// The launch intent with FLAG_ACTIVITY_CLEAR_TOP returns to the app's entry
				// activity and drops any activities stacked above it, so the user starts again
				// from the entry screen with the account set to "0".
				Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(i);
			}
		});
		//关于信息
		layline_about.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(recommend.this,about.class);
				startActivity(intent);
			}	
		});
			
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent helpIntent = new Intent(recommend.this, help.class);
				// The help activity gets a relative page path and a title through extras; how the
				// path is resolved is up to that activity.
				helpIntent.putExtra("url", "help.aspx");
				helpIntent.putExtra("title", "帮助说明");
				startActivity(helpIntent);
			}
		});
		// 修改密码
		layline_modifypwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent modifyintent = new Intent(recommend.this, modifypwd.class);
				startActivity(modifyintent);
			}
		});
	}
}
