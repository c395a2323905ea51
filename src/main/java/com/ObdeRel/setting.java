/*
 * Runs a settings screen that sends user actions and reward callbacks to a grant endpoint and
 * shows the server's reply in dialogs. Sign-in clicks and successful social shares start
 * th_getscore threads with different granttype codes. The RG balance query in onResume and the
 * AppConnect points callback also start such threads when they report a positive amount, and then
 * spend that amount. The recommend row starts th_getshareinfo, whose result opens the share panel.
 * Worker threads never touch views: they post a Bundle holding a "state" int and an optional "ret"
 * string to one of two main-looper handlers.
 */
package com.ObdeRel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.waps.AppConnect;
import cn.waps.UpdatePointsNotifier;

import com.lantetix.RGListener;
import com.lantetix.RGManager;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

public class setting extends Activity {
	/**
	 * Social service that handler_fenxiang fills with text and image before opening the share
	 * panel; it is assigned in onCreate before the recommend row can start a share-info thread.
	 */
	UMSocialService controller ;  
	private String displayPointsText = "";
	int usedScore = 0;
	/**
	 * Second '&'-separated field of the latest share-grant reply, set on the main thread by
	 * handler_fenxiang.
	 */
	String param;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);

		Intent intent = getIntent();
		// The "isshowret" extra is read without a fallback, so callers pass it; "no" hides the
		// back button but keeps its layout space.
		String isshowret = intent.getExtras().getString("isshowret");
		ImageButton btnback = (ImageButton) findViewById(R.id.btnback);
		if (isshowret.equals("no")) {
			btnback.setVisibility(View.INVISIBLE);
		}
		btnback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		// Routes balance query and spend results to rglistener; onDestroy clears it so the
		// callbacks stop reaching this activity.
		RGManager.getInstance().setListener(rglistener);

		LinearLayout layline_sign = (LinearLayout) findViewById(R.id.layline_sign);
		LinearLayout layline_recommend = (LinearLayout) findViewById(R.id.layline_recommend);

		LinearLayout lay_appdown = (LinearLayout) findViewById(R.id.lay_appdown);
		lay_appdown.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConnect.getInstance(setting.this).showOffers(setting.this);

			}
		});
		LinearLayout lay_aderappdown = (LinearLayout) findViewById(R.id.lay_aderappdown);
		lay_aderappdown.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {

				RGManager.getInstance().show();

			}
		});

		// Sign-in asks for granttype 1; the reply reaches handler, where "-1" becomes the
		// already-signed notice.
		layline_sign.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				th_getscore sign = new th_getscore();
				sign.type = "1";
				sign.start();
			}
		});
		controller = UMServiceFactory.getUMSocialService("随便",
				RequestType.SOCIAL);

		layline_recommend.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				th_getshareinfo getshare = new th_getshareinfo();
				getshare.start();

			}
		});

		// Only status code 200 counts as a completed share; it asks for granttype 2, whose reply
		// goes to handler_fenxiang.
		snsPostListener = new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,
					SocializeEntity entity) {
				if (eCode == 200) {
					th_getscore share = new th_getscore();
					share.type = "2";
					share.start();

				}
			}
		};
		// onDestroy unregisters using the same service key string, so the two keys must stay
		// identical for the listener to be removed.
		UMServiceFactory.getUMSocialService("随便填",
				RequestType.SOCIAL).registerListener(snsPostListener);
	}

	protected void onDestroy() {
		UMServiceFactory.getUMSocialService("随便填",
				RequestType.SOCIAL).unregisterListener(snsPostListener);
		RGManager.getInstance().setListener(null);
		super.onDestroy();
	}

	RGListener rglistener = new RGListener() {

		@Override
		public void RGSpendCallback(boolean success, String description) {
			Toast.makeText(getApplicationContext(), "消费话费:", Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void RGQueryCallback(boolean success, long money,
				String description) {

			// A positive balance is reported as granttype 4 with the amount, then spent, so the
			// next query does not report it again. For example, money 5 sends "&money=5" and then
			// calls spend().
			if (money > 0) {
				th_getscore addmoney = new th_getscore();
				addmoney.type = "4";
				addmoney.money = String.valueOf(money);
				addmoney.start();
				// 发送扣分指令
				RGManager.getInstance().spend();
			}

			// Runs whether or not money was found, so one RG query also triggers the AppConnect
			// points check.
			AppConnect.getInstance(setting.this).getPoints(updatePoint);

		}

		@Override
		public void RGLoadSuccessCallback() {
		}

		@Override
		public void RGLoadFailedCallback(int code, String description) {

		}

		@Override
		public void RGCloseActionCallback() {

		}
	};

	/**
	 * Re-queries on every resume, so returning from an offer wall picks up newly earned balance.
	 */
	protected void onResume() {
		RGManager.getInstance().query();
		super.onResume();
	}

	UpdatePointsNotifier updatePoint = new UpdatePointsNotifier() {
		@Override
		public void getUpdatePoints(String currencyName, int pointTotal) {
			// Same pattern as the RG balance: 30 points sends granttype 3 with "&min=30", then
			// spends all 30 with this notifier as the callback. A later callback with 0 points
			// ends the chain.
			if (pointTotal > 0) {
				th_getscore addmin = new th_getscore();
				addmin.type = "3";
				addmin.min = String.valueOf(pointTotal);
				addmin.start();
				AppConnect.getInstance(setting.this).spendPoints(pointTotal,
						this);

			}
		}

		@Override
		public void getUpdatePointsFailed(String error) {

		}
	};

	/************* 积分处理 ******************/

	private final Handler handler = new Handler(Looper.getMainLooper()) {

		// Shows replies from granttype 1, 3 and 4 requests. Any reply other than "-1" is shown
		// verbatim as the dialog text.
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int state = b.getInt("state");
			String ret;

			switch (state) {

			case STATE_ERROR:
				Toast.makeText(getApplicationContext(), "提交服务出错，请检查网络!",
						Toast.LENGTH_SHORT).show();
				break;
			case STATE_FINISH:
				ret = b.getString("ret");
				if (ret.equals("-1")) {
					String infoString = "您今天已经签过到了,谢谢使用!";
					DialogHelper.alertDialog(setting.this, "提示", infoString, "确定");
				} else {
					DialogHelper.alertDialog(setting.this, "提示", ret, "确定");
				}

			}
		}

	};

	/**
	 * Handles share-grant replies (STATE_FINISH) and share content (STATE_DATA), all on the main
	 * thread because it touches dialogs and the share panel.
	 */
	private final Handler handler_fenxiang = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int state = b.getInt("state");
			String ret;
			String[] parts;

			switch (state) {

			case STATE_ERROR:
				Toast.makeText(getApplicationContext(), "提交服务出错,请检查网络!",
						Toast.LENGTH_SHORT).show();
				break;
			case STATE_FINISH:
				ret = b.getString("ret");
				// Expects "text&message". "abc&Got 5" shows "Got 5"; "abc&-1" shows the
				// already-shared notice; "&x" shows the empty-content notice. A reply without '&'
				// shows nothing.
				parts = ret.split("&");
				ret = parts[0];
				if (parts.length == 2) {
					param = parts[1];
					if (!ret.equals("") && !param.equals("-1")) {
						// 弹出提示信息
						DialogHelper.alertDialog(setting.this, "提示", param, "确定");
					} else if (param.equals("-1")) {
						// 弹出提示信息
						DialogHelper.alertDialog(setting.this, "提示", "您今天已经分享过了",
								"确定");
					} else if (ret.equals("")) {
						// 弹出提示信息
						DialogHelper.alertDialog(setting.this, "提示", "发送内容不能为空!",
								"确定");
					}
				}
				break;
			case STATE_DATA:
				ret = b.getString("ret");

				// 设置分享内容
				controller.setShareContent(ret);

				// The image is decoded again each time share info arrives.
				Bitmap downBitmap = BitmapFactory.decodeStream(getResources()
						.openRawResource(R.drawable.download));

				// 设置分享图片

				UMImage shareImage = new UMImage(setting.this, downBitmap);

				controller.setShareMedia(shareImage);

				// Opens the share panel. A finished share is reported later to snsPostListener,
				// which requests the share reward.
				controller.openShare(setting.this, false);
			}
		}

	};

	/**
	 * Message states shared by the worker threads and both handlers through the "state" Bundle
	 * key.
	 */
	private static final int STATE_ERROR = 0;
	private static final int STATE_FINISH = 1;
	private static final int STATE_SCORE = 2;
	private static final int STATE_DATA = 3;
	public SocializeListeners.SnsPostListener snsPostListener;

	/**
	 * Callers set type and, for types 3 and 4, min or money before start(); run() reads them on
	 * the worker thread.
	 */
	private class th_getscore extends Thread {
		public String type;
		public String min = "0";
		public String money = "0";

		public th_getscore() {

		}

		public void run() {
			// Base request URL; only type "3" appends "&min=" and only type "4" appends "&money=".
			String url = ObdeRelActivity.rooturl + "server/grant.aspx?id="
					+ ObdeRelActivity.account + "&granttype=" + type
					+ "&projectid="
					+ getString(R.string.project_id);
			if (type.equals("3")) {
				url = url + "&min=" + min;
			}
			if (type.equals("4")) {
				url = url + "&money=" + money;
			}
			// HTTP通信
			HTTPHelper helper = new HTTPHelper(getApplicationContext());

			// A null result is reported as STATE_ERROR, which the handler shows as a network-error
			// toast.
			String ret = helper.httppost(url);
			// Share grants go to handler_fenxiang because their reply carries two '&'-separated
			// fields; all other types go to handler.
			if (type.equals("2")) {

				if (ret != null) {
					ret = encode.decodeUnicode(ret);
					Message msg = handler_fenxiang.obtainMessage();
					Bundle b = new Bundle();
					// 存入数据
					b.putInt("state", STATE_FINISH);
					b.putString("ret", ret);
					msg.setData(b);
					handler_fenxiang.sendMessage(msg);
				} else {
					Message msg = handler_fenxiang.obtainMessage();
					Bundle b = new Bundle();
					// 存入数据
					b.putInt("state", STATE_ERROR);
					msg.setData(b);
					handler_fenxiang.sendMessage(msg);
				}

			} else {

				if (ret != null) {
					ret = encode.decodeUnicode(ret);
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					// 存入数据
					b.putInt("state", STATE_FINISH);
					b.putString("ret", ret);
					msg.setData(b);
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					// 存入数据
					b.putInt("state", STATE_ERROR);
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}

		}

	}

	// 分享线程
	private class th_getshareinfo extends Thread {

		public th_getshareinfo() {

		}

		public void run() {
			String url = ObdeRelActivity.rooturl + "server/shareinfo.aspx?id="
					+ ObdeRelActivity.account + "&projectid="
					+ getString(R.string.project_id);

			// HTTP通信
			HTTPHelper helper = new HTTPHelper(getApplicationContext());

			String ret = helper.httppost(url);
			// A null or "-1" reply posts nothing, so the recommend tap then gives no feedback.
			if (ret != null && !ret.equals("-1")) {
				ret = encode.decodeUnicode(ret);

				Message msg = handler_fenxiang.obtainMessage();
				Bundle b = new Bundle();
				// 存入数据
				b.putInt("state", STATE_DATA);
				b.putString("ret", ret);
				msg.setData(b);
				handler_fenxiang.sendMessage(msg);
			}

		}

	}

}
