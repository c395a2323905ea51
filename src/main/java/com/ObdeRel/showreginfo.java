/*
 * Shows a password prompt. When the input matches the "keyinfo" extra, it returns RESULT_OK and
 * relaunches the app's launch activity; otherwise it shows an error toast and clears the field.
 */
package com.ObdeRel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class showreginfo extends Activity {
	ImageButton btnback;
	EditText editText;
	String showinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showreginfo);
		TextView editTextfist = (TextView)findViewById(R.id.editTextfist);
		TextView fistgongxi = (TextView)findViewById(R.id.fistgongxi);
		btnback = (ImageButton) findViewById(R.id.btnback);
		editText = (EditText) findViewById(R.id.editText2);
		Button button1 = (Button) findViewById(R.id.button1);
		
		Intent intent = getIntent();
		// Trimmed once here; the extra is read without a fallback, so callers pass it.
		showinfo = intent.getExtras().getString("keyinfo").trim();
		
		
		btnback.setOnClickListener(new View.OnClickListener() {
		public void onClick(View view)
			{
				finish();
			}
		}); 
		
		
		 button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				
				// Accepts any input found as a substring of showinfo. For example, with "abc123",
				// both "abc" and an empty field pass, because indexOf("") returns 0.
				if (showinfo.indexOf(editText.getText().toString())==-1)
				{
					Toast.makeText(getApplicationContext(), "密码错误,请重新输入", Toast.LENGTH_LONG).show();
					editText.setText("");
				}
				else
				{
					// The result is set before finish() so the caller receives RESULT_OK.
					setResult(RESULT_OK, null);
					finish();
					
					// 重新打开应用的启动界面
					Intent i = getBaseContext().getPackageManager()
							.getLaunchIntentForPackage(getBaseContext().getPackageName());
					// CLEAR_TOP reuses a running launch activity and removes the activities above
					// it.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					
		            

				}
				
			}
		 });
	}
}
