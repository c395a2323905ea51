/*
 * Phone-number registration screen. A valid number shows a progress dialog and starts a thread
 * that posts to register1.aspx. The thread passes the decoded reply to a main-looper handler as a
 * Message whose Bundle holds a "state" int and, on success, a "ret" string. The handler closes the
 * dialog, then opens login for a known number, reports an error, or saves the new account id and
 * shows the registration info. A RESULT_OK from a child screen closes this one with RESULT_OK too.
 */
package com.ObdeRel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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

public class register extends Activity implements View.OnClickListener {
	ProgressDialog m_pDialog;
	EditText phonenum;// 电话号码
	ImageButton btnback; // 返回
	private static final int SHOW_REGISTER = 1;
	/**
	 * STATE_FINISH and STATE_ERROR are the values of the "state" key that the worker thread sets
	 * and the handler switches on.
	 */
	private static final int STATE_FINISH = 1;
	private static final int STATE_ERROR = 0;
	private static final int SHOW_INFOF = 1;
	
	/* 注册 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int state = b.getInt("state");
			/* 取消进度条 */
			if (m_pDialog.isShowing()) {
				m_pDialog.cancel();
			}

			switch (state) {
			case STATE_ERROR:
				Toast.makeText(getApplicationContext(), "注册出错，请检查网络!",
						Toast.LENGTH_LONG).show();
				break;

			case STATE_FINISH:
				String ret = msg.getData().getString("ret");
				// The reply "-1" means the number is already registered. The login screen opens
				// with the typed phone filled in, under request code 1, so a successful login also
				// closes this screen.
				if (ret.equals("-1")) {
					// 此号码已经注册，进入登陆界面
					Toast.makeText(getApplicationContext(), "此号已经注册，请登陆!",
							Toast.LENGTH_LONG).show();
					Intent intent = new Intent(register.this, register2.class);
					intent.putExtra("phone", phonenum.getText().toString());
					startActivityForResult(intent, 1);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				} else if (ret.indexOf("&") == -1) {
					Toast.makeText(getApplicationContext(), "注册出错，请检查网络!",
							Toast.LENGTH_LONG).show();
				} else {
					// A successful reply has the form accountid&showinfo. For "1024&welcome" the
					// id is "1024" and "welcome" is shown. The database gets the trimmed id, while
					// ObdeRelActivity.account gets the id as received.
					String[] aa = ret.split("&");
					String showinfo = aa[1];
					String accountid = aa[0];
					DBHelper mydb = new DBHelper(register.this);
					mydb.update_serialno(accountid.trim());
					ObdeRelActivity.account = accountid;
					mydb.close();
					
					Intent intent = new Intent(register.this, showreginfo.class);
					intent.putExtra("keyinfo", showinfo);
					startActivityForResult(intent, 1);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		Button btngetnum = (Button) findViewById(R.id.btngetnum);
		phonenum = (EditText) findViewById(R.id.editnum);
		m_pDialog = DialogHelper
                .logindialog(this, "提示", "正在注册，请稍候");

		// 获取号码
		btngetnum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a non-empty trimmed number of exactly 11 characters starts the thread. The
				// handler runs on the main looper, so its cancel can't happen before this show
				// call returns.
				if (!phonenum.getText().toString().trim().equals("")
						&& phonenum.getText().toString().trim().length() == 11) {
					Bt_NetReg bt_netreg = new Bt_NetReg();
					bt_netreg.start();
					m_pDialog.show();
				} else {
					if (phonenum.getText().toString().trim().equals("")) {
						Toast.makeText(getApplicationContext(), "手机号不能为空!",
								Toast.LENGTH_LONG).show();
					} else {
						if (phonenum.getText().toString().trim().length() != 11) {
							Toast.makeText(getApplicationContext(),
									"请输入正确的手机号!", Toast.LENGTH_LONG).show();
						}
					}
				}
			}

		});

		// 已获取号码的—登陆
		Button btnlog = (Button) findViewById(R.id.btnlog);
		btnlog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(register.this, register2.class);
				intent.putExtra("phone", phonenum.getText().toString());
				startActivityForResult(intent, 1);
			}
		});

		// 返回键
		btnback = (ImageButton) findViewById(R.id.btnback);
		btnback.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// Both child screens use request code 1. Only RESULT_OK is passed on, so backing out
			// of a child leaves this screen open.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, null);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v == btnback) {
			this.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);

	}

	private class Bt_NetReg extends Thread {
		@Override
		public void run() {
			String tempString = phonenum.getText().toString();
			String projectid = getString(R.string.project_id);
			// The query carries the current shared account, the phone text as read when the thread
			// runs, and the project id from resources.
			String url = ObdeRelActivity.rooturl + "server/" + "register1.aspx"
					+ "?id=" + ObdeRelActivity.account + "&Phone="
					+ tempString + "&projectid=" + projectid;
			HTTPHelper helper = new HTTPHelper(getApplicationContext());
			String ret1 = helper.httppost(url);
			// Only a null reply from httppost becomes STATE_ERROR. Any non-null reply, including
			// an empty one, is decoded and sent as STATE_FINISH.
			if (ret1 != null) {
				String ret = encode.decodeUnicode(ret1);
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
