package com.ObdeRel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Takes a call that can't go over SIP: shows the number and name and places the call through the
 * phone.
 */
public class callscreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callscreen);
		String called = getIntent().getStringExtra("called");
		((TextView) findViewById(R.id.txt_called)).setText(called);
		((TextView) findViewById(R.id.txt_name)).setText(getIntent().getStringExtra("name"));
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + called));
		startActivity(intent);
	}
}
