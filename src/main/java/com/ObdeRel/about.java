/*
 * Shows the app name and the installed package's versionName, with "版本 " in front of it.
 */
package com.ObdeRel;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class about extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.txt_appname)).setText(getString(R.string.app_name));
		// If the package lookup throws, this stays empty and the label shows only the prefix.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.txt_version)).setText("版本 " + version);
	}
}
