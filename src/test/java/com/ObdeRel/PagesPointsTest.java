/*
 * Covers the account's web pages, the one-time welcome notice, and the points screen (setting):
 * daily sign-in, sharing, offer-wall points, and what happens when the server cannot be reached.
 * home() signs up an account and gives the device its own ANDROID_ID, which the wall uses as its
 * uid. Results arrive through worker threads and the main looper, so settle() waits until the
 * threads started since setUp have ended and the looper is idle. Outcomes are then read from the
 * alert dialogs shown and from the balance the server reports. tearDown destroys the setting
 * activity last opened through open().
 */
package com.ObdeRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.waps.AppConnect;
import cn.waps.UpdatePointsNotifier;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class PagesPointsTest extends AppTestBase {
	private Application app;
	/**
	 * Threads alive before the test; settle() waits only on other non-daemon threads named
	 * Thread-.
	 */
	private Set<Thread> known;
	private String phone;
	private String uid;
	/**
	 * The setting controller last opened, kept so tearDown can destroy it.
	 */
	private ActivityController<setting> ctl;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		known = Thread.getAllStackTraces().keySet();
	}

	/** Closes the points screen, so that its share listener does not outlive the test. */
	@After
	public void tearDown() {
		if (ctl != null) {
			ctl.pause().stop().destroy();
		}
	}

	private setting open(Intent intent) {
		// Requires an explicit start of setting, such as the intent the launcher's btn_setting
		// fires.
		assertEquals(setting.class.getName(), intent.getComponent().getClassName());
		ctl = Robolectric.buildActivity(setting.class, intent).setup();
		return ctl.get();
	}

	/** Runs the main looper until the worker threads the app started in this test have ended. */
	private void settle() {
		// Thread- is the default name given to Thread objects created without a name, so named and
		// daemon threads are not waited on; the looper must also be idle so that results posted by
		// the workers have run.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !known.contains(t)
				&& !t.isDaemon() && t.getName().startsWith("Thread-"))
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	private static List<String> messages() {
		List<String> m = new ArrayList<>();
		// Collects every alert shown in the test, in order, so a count also catches a message
		// shown twice after a resume.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog) {
				m.add(shadowOf((AlertDialog) d).getMessage().toString());
			}
		}
		return m;
	}

	private static boolean shown(String start) {
		return messages().stream().anyMatch(s -> s.startsWith(start));
	}

	private String balance(String id) {
		// The server's reply is decoded with decodeUnicode and compared as text such as 余额:5.00元,
		// where the number is the balance in yuan.
		return encode.decodeUnicode(new HTTPHelper(app).httppost(ObdeRelActivity.rooturl
				+ "server/getbalance.aspx?id=" + id + "&projectid=1"));
	}

	private static String url(WebView web) {
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Starts the app signed up, with an ANDROID_ID (the offer wall's uid) of its own. */
	private ObdeRelActivity home() {
		phone = startSignedUp();
		uid = "t3-" + newPhone();
		// Each test gets a distinct uid prefixed t3-, so points credited to one test's uid cannot
		// reach another test.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, uid);
		return Robolectric.buildActivity(ObdeRelActivity.class).setup().get();
	}

	@Test
	public void webPagesLoadForTheAccount() {
		ObdeRelActivity home = home();
		String id = ObdeRelActivity.account, root = ObdeRelActivity.rooturl;
		home.findViewById(R.id.btn_search1).performClick();
		// startsWith lets further parameters follow the ones checked.
		assertTrue(url(follow(search1.class).web).startsWith(root + "server/search.aspx?id=" + id
				+ "&projectid=1&ver=2&mytype=1&pix=Android"));

		home.findViewById(R.id.btn_balance1).performClick();
		balance1 bal = follow(balance1.class);
		assertTrue(url(bal.web).startsWith(root + "server/balance.aspx?id=" + id
				+ "&projectid=1&ver=2&mytype=1&imei=" + ObdeRelActivity.imei + "&pix=Android"));
		TextView button = bal.findViewById(R.id.button2);
		assertEquals("余额", button.getText().toString());
		// button2 starts as a bare label and shows the fetched balance after the click; a new
		// account starts at 5.00.
		button.performClick();
		waitFor(() -> button.getText().toString().equals("余额:5.00元"));

		home.findViewById(R.id.btn_recommend).performClick();
		follow(recommend.class).findViewById(R.id.layline_help).performClick();
		help page = follow(help.class);
		assertEquals("帮助说明", ((TextView) page.findViewById(R.id.txttitle)).getText().toString());
		assertTrue(url(page.web).startsWith(root + "server/help.aspx?id=" + id + "&pix=Android"));
		assertEquals(View.GONE, page.findViewById(R.id.layoutbottom).getVisibility());

		// help opened with url and title extras shows its bottom navigation bar, while the help
		// page reached from recommend hides it.
		help centre = Robolectric.buildActivity(help.class, new Intent(app, help.class)
				.putExtra("url", "appcenter.aspx").putExtra("title", "应用中心")).setup().get();
		assertEquals(View.VISIBLE, centre.findViewById(R.id.layoutbottom).getVisibility());
		String start = url(centre.web);
		assertTrue(start.startsWith(root + "server/appcenter.aspx?id=" + id + "&pix=Android"));
		String other = root + "server/help.aspx";
		// With two history entries, back returns to the start page, forward goes to help.aspx,
		// refresh reloads once, and home loads the start page again.
		shadowOf(centre.web).pushEntryToHistory(start);
		shadowOf(centre.web).pushEntryToHistory(other);
		centre.findViewById(R.id.back).performClick();
		assertEquals(start, centre.web.getOriginalUrl());
		centre.findViewById(R.id.forward).performClick();
		assertEquals(other, centre.web.getOriginalUrl());
		centre.findViewById(R.id.refresh).performClick();
		assertEquals(1, shadowOf(centre.web).getReloadInvocations());
		centre.findViewById(R.id.home).performClick();
		assertEquals(start, centre.web.getOriginalUrl());
	}

	@Test
	public void welcomeNoticeOpensNotifiOnce() {
		startSignedUp();
		String id = ObdeRelActivity.account;
		shadowOf(app).clearStartedServices();
		// url and NotifiOpen are statics that outlive a test, so they are reset before the
		// launcher starts the notice fetch.
		ObdeRelService.url = "";
		ObdeRelService.NotifiOpen = false;
		Robolectric.buildActivity(ObdeRelActivity.class).setup();
		waitFor(() -> ObdeRelService.NotifiOpen);
		assertEquals(ObdeRelActivity.rooturl + "server/notice.aspx", ObdeRelService.url);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		// Exactly one notification is posted, and its content intent opens notifi.
		assertEquals(1, posted.size());
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(notifi.class.getName(), open.getComponent().getClassName());

		// Opening notifi loads the notice URL for the account, sets NotifiOpen back to false and
		// removes the notification.
		notifi page = Robolectric.buildActivity(notifi.class, open).setup().get();
		assertTrue(url(page.web).startsWith(ObdeRelService.url + "?id=" + id + "&pix=Android"));
		assertFalse(ObdeRelService.NotifiOpen);
		assertEquals(0, shadowOf(nm).size());

		// A second launch posts nothing new and leaves NotifiOpen false, so the notice appears
		// only once.
		Robolectric.buildActivity(ObdeRelActivity.class).setup();
		settle();
		assertFalse(ObdeRelService.NotifiOpen);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void dailySignInAndShareGrantOncePerDay() {
		ObdeRelActivity home = home();
		String id = ObdeRelActivity.account;
		home.findViewById(R.id.btn_setting).performClick();
		setting s = open(shadowOf(app).getNextStartedActivity());
		// Opened from the launcher without isshowret, setting keeps the back button hidden, and no
		// dialog may appear on entry.
		assertEquals(View.INVISIBLE, s.findViewById(R.id.btnback).getVisibility());
		settle();
		assertEquals(0, messages().size());

		s.findViewById(R.id.layline_sign).performClick();
		// Sign-in grants 0.50 once a day: 5.00 becomes 5.50, and the second click gets only the
		// already-signed message.
		waitFor(() -> shown("签到成功,获得0.50元话费,当前余额5.50元。"));
		s.findViewById(R.id.layline_sign).performClick();
		waitFor(() -> shown("您今天已经签过到了,谢谢使用!"));
		settle();
		assertEquals("余额:5.50元", balance(id));

		s.findViewById(R.id.layline_recommend).performClick();
		// Sharing grants 1.00 once a day (5.50 to 6.50) and opens a chooser around an ACTION_SEND
		// whose text names the phone as inviter.
		waitFor(() -> shown("分享成功,获得1.00元话费,当前余额6.50元。"));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("邀请人手机号" + phone));
		s.findViewById(R.id.layline_recommend).performClick();
		waitFor(() -> shown("您今天已经分享过了"));
		settle();
		assertEquals("余额:6.50元", balance(id));
	}

	@Test
	public void wallPointsAreGrantedAndSpent() {
		home();
		String id = ObdeRelActivity.account;
		// 3 points wait on the server for this uid and 2 are awarded through AppConnect; opening
		// setting turns them into 3.00 and 2.00, so 5.00 + 5.00 = 10.00.
		StandInServer.running().creditPoints(uid, 3);
		AppConnect.getInstance(app).awardPoints(2);
		setting s = open(new Intent(app, setting.class).putExtra("isshowret", "yes"));
		assertEquals(View.VISIBLE, s.findViewById(R.id.btnback).getVisibility());
		waitFor(() -> shown("广告积分兑换成功,获得3.00元话费") && shown("积分兑换成功,获得2.00元话费"));
		settle();
		assertEquals("余额:10.00元", balance(id));
		// After the exchange the server holds 0 points for the uid.
		assertTrue(new HTTPHelper(app).httppost(ObdeRelActivity.rooturl + "rg/query?uid=" + uid)
				.contains("<points>0</points>"));
		// left starts at -1, so the check fails if the callback never reports a total.
		int[] left = { -1 };
		AppConnect.getInstance(app).getPoints(new UpdatePointsNotifier() {
			public void getUpdatePoints(String currency, int total) {
				left[0] = total;
			}

			public void getUpdatePointsFailed(String error) {
			}
		});
		assertEquals(0, left[0]);

		// After a pause and resume, the dialog count stays 2 and the balance stays 10.00, so no
		// points are exchanged twice.
		ctl.pause().resume();
		settle();
		assertEquals(2, messages().size());
		assertEquals("余额:10.00元", balance(id));
		s.findViewById(R.id.btnback).performClick();
		assertTrue(s.isFinishing());
	}

	@Test
	public void rgWallOpensTheSignedShowPage() throws Exception {
		home().findViewById(R.id.btn_setting).performClick();
		setting s = open(shadowOf(app).getNextStartedActivity());
		settle();
		// lay_aderappdown opens the wall's show page through an ACTION_VIEW intent.
		s.findViewById(R.id.lay_aderappdown).performClick();
		waitFor(() -> {
			Intent i = shadowOf(app).peekNextStartedActivity();
			return i != null && Intent.ACTION_VIEW.equals(i.getAction());
		});
		// The expected sign is the MD5 of obderel + uid + obderel-key written as 32 lowercase hex
		// digits; %032x keeps leading zeros.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("obderel" + uid + "obderel-key").getBytes("UTF-8"));
		assertEquals(ObdeRelActivity.rooturl + "rg/show?appid=obderel&uid=" + uid + "&sign="
				+ String.format("%032x", new BigInteger(1, md5)),
				shadowOf(app).getNextStartedActivity().getData().toString());
	}

	@Test
	public void serverDownGivesTheNetworkToastAndNoChange() {
		home().findViewById(R.id.btn_setting).performClick();
		setting s = open(shadowOf(app).getNextStartedActivity());
		settle();
		shadowOf(app).clearNextStartedActivities();
		String root = ObdeRelActivity.rooturl;
		// No server is expected on port 1 of localhost, and because rooturl is static it is
		// restored in finally even if an assertion fails.
		ObdeRelActivity.rooturl = "http://localhost:1/";
		try {
			s.findViewById(R.id.layline_sign).performClick();
			// Sign-in shows the network error toast; share then shows no dialog and starts no
			// chooser.
			waitFor(() -> "提交服务出错，请检查网络!".equals(ShadowToast.getTextOfLatestToast()));
			s.findViewById(R.id.layline_recommend).performClick();
			settle();
			assertEquals(0, messages().size());
			assertEquals(null, shadowOf(app).peekNextStartedActivity());
		} finally {
			ObdeRelActivity.rooturl = root;
		}
		// The balance is still the starting 5.00, so nothing was granted.
		assertEquals("余额:5.00元", balance(ObdeRelActivity.account));
	}
}
