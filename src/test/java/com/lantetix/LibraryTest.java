package com.lantetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import com.ObdeRel.AppTestBase;
import com.lantetix.download.AppDownloadHelper;
import com.lantetix.reportinfo.data.QueryResult;
import com.lantetix.reportinfo.utils.CallbackParams;
import com.lantetix.systeminfo.ImageBase64;
import com.lantetix.systeminfo.RgLog;
import com.lantetix.utils.CallbackWrapper;
import com.lantetix.utils.PointsManager;
import com.lantetix.utils.PrefsHelper;
import com.lantetix.utils.WebCallback;
import com.lantetix.utils.WebRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StandInServer;

public class LibraryTest extends AppTestBase {
	/**
	 * The listener appends here and next() reads by index. Entries are never removed, so indices
	 * keep growing through a test.
	 */
	private final List<String> events = new ArrayList<String>();
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each callback becomes one line made of its kind and arguments, so a test can assert the
	 * exact text, e.g. "query true 7 查询成功".
	 */
	private final RGListener recorder = new RGListener() {
		public void RGSpendCallback(boolean success, String description) {
			events.add("spend " + success + " " + description);
		}

		public void RGQueryCallback(boolean success, long points, String description) {
			events.add("query " + success + " " + points + " " + description);
		}

		public void RGLoadSuccessCallback() {
			events.add("loaded");
		}

		public void RGLoadFailedCallback(int code, String description) {
			events.add("failed " + code + " " + description);
		}

		public void RGCloseActionCallback() {
			events.add("closed");
		}
	};

	/** Waits for the next listener call and gives it. */
	private String next() {
		// The index to wait for is the size before waiting, so the result is the first call made
		// after next() began, not the latest one.
		int n = events.size();
		waitFor(() -> events.size() > n);
		return events.get(n);
	}

	private String uid() {
		String uid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Empty instead of null, so the expected URL and the uid credited on the server match what
		// the library builds.
		return uid == null ? "" : uid;
	}

	private static ByteArrayInputStream xml(String inner) {
		// Wraps the fragment in a response element, like the /rg/ replies of the server, but
		// without the XML declaration.
		return new ByteArrayInputStream(("<response>" + inner + "</response>").getBytes(StandardCharsets.UTF_8));
	}

	private static String query(String inner) {
		QueryResult q = PointsManager.parseQueryResult(xml(inner));
		// Joins the six fields with spaces so one assertEquals checks them all; unset fields show
		// as the getters give them, 0 or null.
		return q.getCode() + " " + q.getA() + " " + q.getKv() + " " + q.getK() + " " + q.getU() + " " + q.getNh();
	}

	private RGManager manager() {
		// A new ANDROID_ID on every call (with a nanoTime suffix) gives each test its own uid, so
		// points credited on the shared server in one test don't show up in another.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev" + System.nanoTime());
		RGManager m = RGManager.getInstance();
		m.init(app, "rgapp", "rgkey");
		m.setListener(recorder);
		return m;
	}

	@Test
	public void managerQueriesSpendsAndShowsTheWall() throws Exception {
		RGManager m = manager();
		// A fresh uid has no points on the server, so the first query reports 0.
		m.query();
		assertEquals("query true 0 查询成功", next());
		// Points only appear through creditPoints, so 7 is what the next query must report.
		StandInServer.running().creditPoints(uid(), 7);
		m.query();
		assertEquals("query true 7 查询成功", next());
		// The server's consume handler removes the uid's whole entry, so the query after spend is
		// back to 0.
		m.spend();
		assertEquals("spend true 消费成功", next());
		m.query();
		assertEquals("query true 0 查询成功", next());

		// The wall opens as an ACTION_VIEW intent on the application, checked after the loaded
		// callback.
		m.show();
		assertEquals("loaded", next());
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The expected sign is the MD5 of appid + uid + key as 32 lowercase hex digits. %032x puts
		// back leading zeros that BigInteger drops, so a digest starting 0x0a prints "0a…" and not
		// "a…".
		String sign = String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest(("rgapp" + uid() + "rgkey").getBytes("UTF-8"))));
		assertEquals("http://localhost:8912/rg/show?appid=rgapp&uid=" + uid() + "&sign=" + sign,
				view.getDataString());
	}

	@Test
	public void managerErrorsReachTheListener() {
		RGManager m = manager();
		// A stored address wins over the built-in one; here it points at a path the server lacks.
		app.getSharedPreferences("data", 0).edit().putString("RG_Itgl_Addr", "http://localhost:8912/none").commit();
		m.query();
		// Network failures reach the listener as success false with the same text for query and
		// spend, and the query reports 0 points.
		assertEquals("query false 0 网络错误", next());
		m.spend();
		assertEquals("spend false 网络错误", next());

		// One config load at a time: a second show while loading adds nothing.
		m.show();
		m.show();
		assertEquals("loaded", next());
		// Three events exist so far (two failures and one loaded). A second loaded within 300 ms
		// would make runUntil return true.
		assertFalse(Host.runUntil(() -> events.size() > 3, 300));
		// The wall URL is the stored address plus /show. Only one view intent was started for the
		// two show calls.
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
				.startsWith("http://localhost:8912/none/show?appid=rgapp&"));
		assertNull(shadowOf(app).getNextStartedActivity());

		// The server is gone: the load fails with code 14 and the wall does not open.
		StandInServer.running().stop();
		// try/finally brings the server back even if an assertion fails. running() starts a fresh
		// one once the old one is stopped, and later tests share it.
		try {
			m.show();
			assertEquals("failed 14 其他错误", next());
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			StandInServer.running();
		}
		// The failed load ended, so the next show loads again.
		m.show();
		assertEquals("loaded", next());
	}

	@Test
	public void configFetchAndXmlParsing() {
		// PointsManager is used directly here. Its config listener writes into the same events
		// list as the recorder.
		PointsManager pm = new PointsManager(app, "rgapp", "rgkey", recorder);
		pm.setConfigListener((result, message) -> events.add("config " + result + " " + message));
		pm.fetchConfig();
		// /rg/config answers <code>0</code>, which getConfig gives back as the string "0".
		assertEquals("config true 获取配置成功", next());
		assertEquals("0", pm.getConfig().getCode());

		// All six elements are present, so each getter gives its element's value.
		assertEquals("3 5 6 key http://u 1", query("<code>3</code><a>5</a><kv>6</kv><k>key</k><u>http://u</u><nh>1</nh>"));
		// Only a and u are set. The missing numeric fields stay 0 and the missing text field k
		// stays null.
		assertEquals("0 2 0 null x 0", query("<a>2</a><u>x</u>"));
		// A bad number stops reading: kv and k stay unset.
		assertEquals("4 0 0 null null 0", query("<code>4</code><a>many</a><kv>9</kv><k>z</k>"));

		// parseConfigResult reads code as a number, here 2.
		assertEquals(2, PointsManager.parseConfigResult(xml("<code>2</code>")).getCode());
		// With no code element the code stays 0.
		assertEquals(0, PointsManager.parseConfigResult(xml("<points>8</points>")).getCode());
		// A non-numeric first code leaves 0, and the later <code>5</code> is not read either.
		assertEquals(0, PointsManager.parseConfigResult(xml("<code>x</code><code>5</code>")).getCode());
	}

	@Test
	public void downloadInstallsAndLaunchesTheApp() throws Exception {
		String pkg = "com.example.game";
		String other = "com.example.other";
		// Installs two packages, each with a launcher activity named <pkg>.Main, so either can be
		// launched. The second package shows that broadcasts for other packages are ignored.
		for (String p : new String[] { pkg, other }) {
			PackageInfo info = new PackageInfo();
			info.packageName = p;
			shadowOf(app.getPackageManager()).installPackage(info);
			ComponentName main = new ComponentName(p, p + ".Main");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		}
		// The download URL is the wall page, so the saved APK holds that HTML, which is why the
		// file contains the page title.
		String url = "http://localhost:8912/rg/show";
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));

		// The toast shows right away, and the rest happens asynchronously, hence the waitFor
		// below.
		AppDownloadHelper.downloadAndInstall("g1", url, "Game", pkg, app);
		assertEquals("程序开始下载...", ShadowToast.getTextOfLatestToast());
		// The asserts after this read the saved file and the install intent, and they rely on the
		// added-package receiver being registered only once those exist.
		waitFor(() -> shadowOf(app).hasReceiverForIntent(added));
		// The file is named after the URL's last segment: /rg/show gives show.apk under
		// renrendownloadapks in the cache dir.
		File apk = new File(app.getCacheDir(), "renrendownloadapks/show.apk");
		assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).contains("积分墙"));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());

		// Only the registered package is opened once added.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + other)));
		// Broadcasts are delivered on the main looper, so it must run idle before the started
		// activities are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		app.sendBroadcast(added);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the registered package's launcher activity is started.
		assertEquals(new ComponentName(pkg, pkg + ".Main"), shadowOf(app).getNextStartedActivity().getComponent());

		// Cached: the install view opens at once, with no download.
		AppDownloadHelper.downloadAndInstall("g1", url, "Game", pkg, app);
		assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());
		// No started service is queued, so the cached path did not start a download.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void prefsAndWebCallbacks() {
		// All three values go into the "lib" preferences file. The getters read them back and give
		// the default for absent keys.
		PrefsHelper.setInt(app, "lib", "i", 42);
		// 1L << 40 is beyond the int range, so only a real long round-trip passes.
		PrefsHelper.setLong(app, "lib", "l", 1L << 40);
		PrefsHelper.setString(app, "lib", "s", "text");
		assertEquals(42, PrefsHelper.getInt2(app, "lib", "i", -1));
		assertEquals(1L << 40, PrefsHelper.getLong2(app, "lib", "l", -1));
		assertEquals("text", PrefsHelper.getString2(app, "lib", "s", null));
		// The same key in another file is absent, so the default -1 comes back.
		assertEquals(-1, PrefsHelper.getInt2(app, "other", "i", -1));
		assertEquals("d", PrefsHelper.getString2(app, "lib", "none", "d"));

		List<Object> got = new ArrayList<Object>();
		// Records each argument in order, so each dispatch adds three entries.
		WebCallback cb = (url, request, view) -> {
			got.add(url);
			got.add(request);
			got.add(view);
		};
		CallbackParams params = new CallbackParams();
		params.url = "http://localhost:8912/rg/show";
		params.request = new WebRequest();
		params.view = new WebView(app);
		// Both handleCallback and dispatch must hand the params' url, request and view to the
		// callback. Six entries means one call each.
		new PrefsHelper(cb).handleCallback(params);
		new CallbackWrapper(cb).dispatch(params);
		assertEquals(6, got.size());
		for (int i = 0; i < 6; i += 3) {
			assertEquals(params.url, got.get(i));
			// assertSame requires the very same request and view objects, not equal ones.
			assertSame(params.request, got.get(i + 1));
			assertSame(params.view, got.get(i + 2));
		}
	}

	@Test
	public void base64AndLog() {
		byte[] all = { (byte) 0xfb, (byte) 0xff, 0x00, 0x7f, (byte) 0x80 };
		// The bytes include high-bit values, so signed bytes are exercised. Lengths 1 to 5 cover
		// every padding case: two, one and no '='.
		for (int n = 1; n <= 5; n++) {
			byte[] b = new byte[n];
			System.arraycopy(all, 0, b, 0, n);
			String s = ImageBase64.encode(b);
			// The output must match the JDK encoder exactly, padding included, and decode back to
			// the input.
			assertEquals(Base64.getEncoder().encodeToString(b), s);
			assertArrayEquals("length " + n, b, ImageBase64.decode(s));
		}

		// A 3×2 PNG sent through encode and decodeBitmap must still decode to an image of the same
		// size.
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		Bitmap back = ImageBase64.decodeBitmap(ImageBase64.encode(png.toByteArray()));
		assertEquals(3, back.getWidth());
		assertEquals(2, back.getHeight());

		// Clearing first means only the four lines written below are counted under the tag.
		ShadowLog.clear();
		RgLog.debug("d1");
		RgLog.info("i1");
		RgLog.error("e1");
		RgLog.logException(new IllegalStateException("boom"));
		// All four methods log under the one tag com.example.RG.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("com.example.RG");
		assertEquals(4, logs.size());
		// logException logs at WARN, with the exception's class name and message joined by a
		// colon.
		int[] types = { Log.DEBUG, Log.INFO, Log.ERROR, Log.WARN };
		String[] texts = { "d1", "i1", "e1", "java.lang.IllegalStateException:boom" };
		for (int i = 0; i < 4; i++) {
			assertEquals(types[i], logs.get(i).type);
			assertTrue(logs.get(i).msg, logs.get(i).msg.contains(texts[i]));
		}
		// Debug lines are prefixed with the calling class and method, here this test.
		assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("LibraryTest-> base64AndLog():"));
	}
}
