/*
 * Login screen, started with a "phone" extra, that also offers password recovery. Login needs a
 * non-empty phone and password; it shows the progress dialog and runs a thread that posts to
 * login.aspx. Recovery needs an 11-character phone and runs a thread that posts to getnumber.aspx.
 * Each thread sends a Message with a "state" int and an optional "ret" string to its own
 * main-looper handler. Both handlers cancel the shared dialog, and a successful login stores the
 * returned account id and finishes with RESULT_OK.
 */
package com.ObdeRel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

public class register2 extends Activity   {
	ProgressDialog m_pDialog;
	private static final int STATE_FINISH = 1;
	private static final int STATE_ERROR = 0;
	/* 登陆 */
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
				Toast.makeText(getApplicationContext(), "登陆出错，请检查网络!",
						Toast.LENGTH_SHORT).show();
				break;
			case STATE_FINISH:
				String ret = msg.getData().getString("ret");
				// The replies "-1" (number not registered) and "-2" (wrong phone or password) are
				// the only failures. Any other reply is taken as the account id.
				if (ret.equals("-1") || ret.equals("-2")) {
					if (ret.equals("-1")) {
						Toast.makeText(getApplicationContext(), "此手机号未注册!",
								Toast.LENGTH_SHORT).show();
					} else {
						if (ret.equals("-2")) {
							Toast.makeText(getApplicationContext(),
									"登陆失败，请检查手机号和密码!", Toast.LENGTH_SHORT)
									.show();
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), "登陆成功!",Toast.LENGTH_SHORT).show();
					DBHelper mydb = new DBHelper(register2.this);
					mydb.update_serialno(ret.trim());
					ObdeRelActivity.account = ret;
					mydb.close();
					// RESULT_OK tells the register screen, which started this one with request
					// code 1, to finish as well.
					setResult(RESULT_OK, null);
					finish();
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
				break;
			}
		}

	};

	/* 找回密码 */
	private final Handler handler_getpwd = new Handler(Looper.getMainLooper()) {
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
				Toast.makeText(getApplicationContext(), "找回密码出错，请检查网络!",
						Toast.LENGTH_SHORT).show();
				break;
			case STATE_FINISH:
				String ret = msg.getData().getString("ret");
				// Only "0" counts as an accepted recovery request. Any other reply is reported as
				// an unregistered number.
				if (ret.equals("0")) {
					Toast.makeText(getApplicationContext(),
							"已提交找回密码申请，请等待短信通知!", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "此手机号未注册!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register2);
		// 登陆
		Button btnok = (Button) findViewById(R.id.btnok);
		// 上一步传过来的手机号码
		Intent intent = getIntent();
		// getExtras() must be non-null and hold a "phone" string. Both starts from register supply
		// one, which may be empty.
		String phonenum = intent.getExtras().getString("phone").trim();
		m_pDialog=DialogHelper
                .logindialog(this, "请等待", "正在登陆，请稍候");
		final EditText myEditText = (EditText) findViewById(R.id.editphone);
		myEditText.setText(phonenum);
		final EditText phonepwd = (EditText) findViewById(R.id.editphonepwd);
		final Button btngetpwd = (Button) findViewById(R.id.btn_getpwd);
		// When a phone is already filled in, focus moves straight to the password field.
		if (!phonenum.equals("")) {
			phonepwd.setFocusable(true);
			phonepwd.requestFocus();
		}
		btnok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					String lognum = myEditText.getText().toString().trim();
					String logpwd = phonepwd.getText().toString().trim();
					if (lognum.equals("")){
						Toast.makeText(getApplicationContext(), "手机号不能为空!",Toast.LENGTH_SHORT).show();
					} else {
						if (logpwd.equals("")) {
							Toast.makeText(getApplicationContext(), "密码不能为空!",
										 Toast.LENGTH_SHORT).show();
						} else {
							// The trimmed values are captured in the thread's constructor, so
							// later edits to the fields don't change the request.
							Bt_LogCheck logCheck = new Bt_LogCheck(lognum, logpwd);
							logCheck.start();
							m_pDialog.show();
						}
					}
			}

		});
		// 找回密码按钮
		btngetpwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recovery requires exactly 11 characters, while login only requires a non-empty
				// phone. No dialog is shown while recovery runs.
				if (!myEditText.getText().toString().trim().equals("") && myEditText.getText().toString().trim().length()==11) {
					Bt_GetPwdTread bt_getpwdtread = new Bt_GetPwdTread(myEditText.getText().toString().trim());
					bt_getpwdtread.start();
				} else {
					if (myEditText.getText().toString().trim().equals("")) {
						Toast.makeText(getApplicationContext(), "手机号不能为空!",
								 Toast.LENGTH_SHORT).show();
					} else {
						if (myEditText.getText().toString().trim()
								.length() != 11)
							Toast.makeText(getApplicationContext(), "请输入正确手机号!",
								Toast.LENGTH_SHORT).show();		            
					}
				}
			}

		});

		// 返回键
		ImageButton btnback = (ImageButton) findViewById(R.id.btnback);
		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register2.this.finish();
			}
		});
	}

	/* 验证线程 */
	private class Bt_LogCheck extends Thread {
		String username;
		String userpwd;

		public Bt_LogCheck(String num, String pwd) {
			this.username = num;
			this.userpwd = pwd;
		}

		@Override
		public void run() {
			// 参数需编码，防止密码中的 & # 等字符破坏查询串
			String url = ObdeRelActivity.rooturl + "server/" + "login.aspx"
					+ "?id=" + ObdeRelActivity.account + "&phone=" + Uri.encode(username)
					+ "&pwd=" + Uri.encode(userpwd);
			HTTPHelper helper = new HTTPHelper(getApplicationContext());
			String ret1 = helper.httppost(url);
			// Here both a null reply and an empty reply count as STATE_ERROR. Otherwise an empty
			// string would reach the success branch of handler as an account id.
			if (ret1 != null && ret1.length() != 0) {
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

	/* 找回密码线程 */
	private class Bt_GetPwdTread extends Thread {

		String username;

		public Bt_GetPwdTread(String num) {
			this.username = num;
		}

		@Override
		public void run() {
			// The phone has already passed the 11-character check before this thread was created.
			String url = ObdeRelActivity.rooturl + "server/"
					+ "getnumber.aspx?phone=" + username;
			HTTPHelper helper = new HTTPHelper(getApplicationContext());
			String ret1 = helper.httppost(url);
			// Only a null reply is an error here, so an empty reply reaches handler_getpwd and is
			// reported as an unregistered number.
			if (ret1 != null) {
				String ret = encode.decodeUnicode(ret1);
				Message msg = handler_getpwd.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("state", STATE_FINISH);
				b.putString("ret", ret);
				msg.setData(b);
				handler_getpwd.sendMessage(msg);
			} else {
				Message msg = handler_getpwd.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("state", STATE_ERROR);
				msg.setData(b);
				handler_getpwd.sendMessage(msg);
			}

		}
	}

}
