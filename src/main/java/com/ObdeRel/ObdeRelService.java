/*
 * Background service that, on each start command, asks the server on a new thread whether the
 * current account has a notice. A reply naming a page goes to the main-thread handler, which
 * stores it in the static url, sets NotifiOpen and posts a notification; tapping it opens notifi.
 * The static manager is set in onCreate, which the platform runs before any start command.
 */
package com.ObdeRel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Fetches the newest notice and posts a notification whose tap opens notifi on url.
 */
public class ObdeRelService extends Service {
	public static NotificationManager mNotificationManager;
	public static String url = "";
	public static boolean NotifiOpen = false;
	private static final String CHANNEL_ID = "notice";

	/**
	 * Bound to the main looper, so the statics and the notification are updated on the main thread
	 * and not on the fetch thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			url = msg.getData().getString("ret");
			NotifiOpen = true;
			shownotify();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Th_notify().start();
		// The system does not restart the service after killing it; the next startService, from
		// the launcher's onCreate, fetches again.
		return START_NOT_STICKY;
	}

	private void shownotify() {
		Notification.Builder builder;
		// API 26 and later require a channel, and creating one that already exists with the same
		// id is allowed.
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		Intent intent = new Intent(this, notifi.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent, and API 31
		// targets require a mutability flag.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.download).setContentTitle(getString(R.string.app_name))
				.setContentText("您有新的通知").setContentIntent(pi).setAutoCancel(true);
		// The fixed id 1 makes a newer notice replace the one already shown.
		mNotificationManager.notify(1, builder.build());
	}

	private class Th_notify extends Thread {
		public void run() {
			// This reads the launcher's statics, so the service has to start after they are
			// filled, as ObdeRelActivity does.
			String u = ObdeRelActivity.rooturl + "server/notify.aspx?id=" + ObdeRelActivity.account
					+ "&projectid=" + ObdeRelActivity.projectid;
			// null here covers both a network failure and a non-200 reply.
			String ret = new HTTPHelper(getApplicationContext()).httppost(u);
			// 有新通知: a reply other than empty or "-1" is the notice page's address
			if (ret != null && !ret.equals("") && !ret.equals("-1")) {
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("ret", ret);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}
	}
}
