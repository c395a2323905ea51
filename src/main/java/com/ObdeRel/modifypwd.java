/*
 * Lets the user set a new six-character password and sends it to the server from a worker thread.
 * onClick checks both fields, starts the thread and shows a wait dialog. The thread reads the
 * stored id, calls the edit-password endpoint and reports through a main-looper Handler. That
 * Handler closes the dialog and, when the reply is "0", clears stored login data and relaunches
 * the app from its launch intent.
 */
package com.ObdeRel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

public class modifypwd extends Activity implements View.OnClickListener {
	EditText newpwd1, newpwd2;
	ImageButton btnback;
	Button btnok;
	ProgressDialog m_pDialog;
	/**
	 * getInt returns 0 for a missing key, so a message without a state falls into this error case.
	 */
	private static final int STATE_ERROR = 0;
	private static final int STATE_FINISH = 1;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// Cancels the dialog shown in onClick for both outcomes before any toast appears.
			m_pDialog.cancel();
			int state = msg.getData().getInt("state");
			switch (state) {
			case STATE_FINISH:
				String ret = msg.getData().getString("ret"); //服务器返回结果
				// Only the exact reply "0" counts as success; any other text gets the failure
				// toast.
				if(ret.equals("0"))
				{
					Toast.makeText(getApplicationContext(), "修改密码成功!",Toast.LENGTH_SHORT).show();
					DBHelper dbHelper=new DBHelper(getApplicationContext());
					// The serial value is set to "0" and VoIP details are blanked, so the
					// relaunched app starts from a cleared login state.
					dbHelper.update_serialno("0");					
					dbHelper.update_voipinfo("","");
					dbHelper.close();
					/*****************重启app*******************/
					Intent i = getBaseContext().getPackageManager()
							.getLaunchIntentForPackage(getBaseContext().getPackageName());
					// CLEAR_TOP clears the activities above the launcher activity, returning the
					// user to it.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					/*****************重启app*******************/
				}
				else 
				{
					Toast.makeText(getApplicationContext(), "修改密码失败!", Toast.LENGTH_SHORT).show();
				}
				break;
			case STATE_ERROR:
				Toast.makeText(getApplicationContext(), "修改密码出错，请检查网络!", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifypwd);
		btnback = (ImageButton) findViewById(R.id.btnback);

		newpwd1 = (EditText) findViewById(R.id.newpwd1);
		newpwd2 = (EditText) findViewById(R.id.newpwd2);
		btnok = (Button) findViewById(R.id.btnok);
		btnback.setOnClickListener(this);
		btnok.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v == btnok) {
			// Length is checked on trimmed text but the comparison below uses untrimmed text, so
			// "123456 " against "123456" passes this check and then gets the mismatch toast.
			if (newpwd1.getText().toString().trim().length() == 6&& newpwd2.getText().toString().trim().length() == 6) {
				if(!newpwd1.getText().toString().equals(newpwd2.getText().toString()))
				{
					Toast.makeText(getApplicationContext(), "两次输入的新密码不一致!", Toast.LENGTH_LONG).show();
				}
				else if(newpwd1.getText().toString().equals(newpwd2.getText().toString()))
				{
					// The untrimmed text of the first field is what gets sent.
					thread_modifypwd modifypwd=new thread_modifypwd(newpwd1.getText().toString());	
					modifypwd.start();	
					m_pDialog = DialogHelper.logindialog(this, "请等待", "正在修改，请稍候");
					m_pDialog.show();
				}
			}
			else
			{
				Toast.makeText(getApplicationContext(), "请输入6位的新密码!", Toast.LENGTH_LONG).show();
			}
		} 
		else if (v == btnback) {
			this.finish();
		}
		}
	final class thread_modifypwd extends Thread {
		String newpwd1;
		public thread_modifypwd(String password)
		{
			newpwd1=password;
		}
		public void run() {
			DBHelper db = new DBHelper(modifypwd.this);
			Cursor cur = db.search_serialno();
			cur.moveToFirst();
			String id = cur.getString(1);
			cur.close();
			db.close();
			// Uri.encode escapes the password so characters such as '&' or spaces cannot break the
			// query string.
			String url = ObdeRelActivity.rooturl+"server/"+"editpass.aspx?id="+id+"&password="+Uri.encode(newpwd1);
			HTTPHelper helper = new HTTPHelper(getApplicationContext());
			String ret1 = helper.httppost(url);
			// A null reply means the request failed and gives the network error toast; any text is
			// decoded and judged by the handler.
			if (ret1 != null) {
                String ret=encode.decodeUnicode(ret1);
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("state", STATE_FINISH);
				b.putString("ret", ret);
				msg.setData(b);
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("state", STATE_ERROR);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}
	}
	}
