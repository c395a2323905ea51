/*
 * Robolectric tests that drive the account flow through the real screens against a server on
 * localhost:8912. They cover first start, sign-up, log-in, password recovery and change, the "my"
 * page and logout. The inherited follow yields the started screen of a given class, and waitFor
 * polls a condition while replies arrive. The local helpers post to the server directly, read the
 * stored account row, fill in fields and wait for toasts. Each test uses a fresh phone number from
 * newPhone.
 */
package com.ObdeRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.sipdroid.sipua.SipdroidEngine;
import org.sipdroid.sipua.ui.Receiver;

/** Start, sign-up, log-in, passwords and the "my" page, through the app's screens. */
public class AccountTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startOpensRegisterOnlyWhileSignedOut() {
		// Clearing the statics shows that onCreate refills them from resources and does not keep
		// old values.
		ObdeRelActivity.rooturl = ObdeRelActivity.projectid = ObdeRelActivity.mytype = null;
		Robolectric.buildActivity(ObdeRelActivity.class).setup();
		assertEquals("http://localhost:8912/", ObdeRelActivity.rooturl);
		assertEquals("1", ObdeRelActivity.projectid);
		assertEquals("1", ObdeRelActivity.mytype);
		// A fresh database seeds the row from R.string.account, so the account is "0" and register
		// is opened.
		assertEquals("0", ObdeRelActivity.account);
		assertEquals(ObdeRelService.class.getName(),
				shadowOf(app).peekNextStartedService().getComponent().getClassName());
		follow(register.class);

		DBHelper db = new DBHelper(app);
		// This writes the account into every serialno row, since update_serialno has no where
		// clause, as a log-in would.
		db.update_serialno("4711");
		db.close();
		// Drops the first start's activities so that the null check below sees only the second
		// start.
		shadowOf(app).clearNextStartedActivities();
		Robolectric.buildActivity(ObdeRelActivity.class).setup();
		assertEquals("4711", ObdeRelActivity.account);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void signUpShowsThePasswordAndSavesTheAccount() {
		Robolectric.buildActivity(ObdeRelActivity.class).setup();
		register reg = follow(register.class);
		String phone = newPhone();
		type(reg, R.id.editnum, phone);
		reg.findViewById(R.id.btngetnum).performClick();
		// The reply comes back asynchronously, and the wait ends once it starts the next screen.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		String info = follow(showreginfo.class).getIntent().getStringExtra("keyinfo");
		// The info holds the six-digit password after "密码为", and logging in with it must return a
		// numeric id.
		Matcher m = Pattern.compile("密码为(\\d{6})").matcher(info);
		assertTrue(info, m.find());
		String id = login(phone, m.group(1));
		assertTrue(id, id.matches("\\d+"));
		// login posts to the server directly and saves nothing, so the matching row shows that the
		// sign-up screen stored the id.
		assertEquals(id, stored());
		assertEquals(id, ObdeRelActivity.account);
	}

	@Test
	public void signUpRefusesKnownEmptyAndShortNumbers() {
		Robolectric.buildActivity(ObdeRelActivity.class).setup();
		register reg = follow(register.class);
		String phone = newPhone();
		// Registering the number first sends the screen's attempt into the "already registered"
		// branch, which forwards to register2 with the number.
		signUp(phone);
		type(reg, R.id.editnum, phone);
		reg.findViewById(R.id.btngetnum).performClick();
		toast("此号已经注册，请登陆!");
		assertEquals(phone, follow(register2.class).getIntent().getStringExtra("phone"));

		type(reg, R.id.editnum, "");
		reg.findViewById(R.id.btngetnum).performClick();
		toast("手机号不能为空!");
		// Seven digits are refused on the device as malformed; neither refusal starts a screen.
		type(reg, R.id.editnum, "1390000");
		reg.findViewById(R.id.btngetnum).performClick();
		toast("请输入正确的手机号!");
		assertNull(shadowOf(app).getNextStartedActivity());

		// a sign-up address that answers with a page of its own, with no "&" in it
		ObdeRelActivity.rooturl += "rg/show?";
		type(reg, R.id.editnum, newPhone());
		reg.findViewById(R.id.btngetnum).performClick();
		toast("注册出错，请检查网络!");
		// Restores the static root so that later tests use the real server address.
		ObdeRelActivity.rooturl = app.getString(R.string.rooturl);
	}

	@Test
	public void repliesKeepALiteralPercent() {
		// "%u" followed by four hex digits becomes one character, while a "%" without them, as in
		// "5%" and "100%", stays literal.
		assertEquals("余额 5% 或 100%", encode.decodeUnicode("%u4F59%u989D 5% %u6216 100%"));
	}

	@Test
	public void confirmingThePasswordRestartsTheApp() {
		String reply = signUp(newPhone());
		// The direct reply has the form "<id>&<info>", and the part after the first "&" is what
		// showreginfo receives as keyinfo.
		String info = reply.substring(reply.indexOf('&') + 1);
		Matcher m = Pattern.compile("密码为(\\d{6})").matcher(info);
		assertTrue(m.find());
		showreginfo show = Robolectric.buildActivity(showreginfo.class,
				new Intent(app, showreginfo.class).putExtra("keyinfo", info)).setup().get();
		// Counts up from 100000 until the number does not occur in info, so it cannot be the
		// password.
		String wrong = "100000";
		while (info.contains(wrong)) {
			wrong = String.valueOf(Integer.parseInt(wrong) + 1);
		}
		type(show, R.id.editText2, wrong);
		show.findViewById(R.id.button1).performClick();
		toast("密码错误,请重新输入");
		// A wrong entry empties the field and keeps the screen open.
		assertEquals("", ((TextView) show.findViewById(R.id.editText2)).getText().toString());
		assertFalse(show.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		type(show, R.id.editText2, m.group(1));
		show.findViewById(R.id.button1).performClick();
		assertTrue(show.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
		assertRestarted();
	}

	@Test
	public void logInSavesTheIdAndClosesSignUp() {
		String phone = newPhone();
		String reply = signUp(phone);
		// The id is the text before the first "&".
		String id = reply.substring(0, reply.indexOf('&'));
		Matcher m = Pattern.compile("密码为(\\d{6})").matcher(reply);
		assertTrue(m.find());
		Robolectric.buildActivity(ObdeRelActivity.class).setup();
		register reg = follow(register.class);
		type(reg, R.id.editnum, phone);
		reg.findViewById(R.id.btnlog).performClick();
		// Kept so that the log-in result can be delivered back to register at the end.
		Intent toLogin = shadowOf(app).peekNextStartedActivity();
		register2 login = follow(register2.class);
		assertEquals(phone, ((TextView) login.findViewById(R.id.editphone)).getText().toString());

		// Picks a six-digit password that is sure to differ from the real one.
		type(login, R.id.editphonepwd, m.group(1).equals("000000") ? "111111" : "000000");
		login.findViewById(R.id.btnok).performClick();
		toast("登陆失败，请检查手机号和密码!");
		type(login, R.id.editphone, newPhone());
		login.findViewById(R.id.btnok).performClick();
		toast("此手机号未注册!");
		assertFalse(login.isFinishing());
		// Failed log-ins leave the stored account at "0".
		assertEquals("0", stored());

		type(login, R.id.editphone, phone);
		type(login, R.id.editphonepwd, m.group(1));
		login.findViewById(R.id.btnok).performClick();
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(id, stored());
		assertEquals(id, ObdeRelActivity.account);
		// Delivering register2's OK result to register makes it finish with OK as well.
		shadowOf(reg).receiveResult(toLogin, Activity.RESULT_OK, null);
		assertTrue(reg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
	}

	@Test
	public void askingForThePasswordKnowsTheNumber() {
		Robolectric.buildActivity(ObdeRelActivity.class).setup();
		String phone = newPhone();
		signUp(phone);
		register2 login = Robolectric.buildActivity(register2.class,
				new Intent(app, register2.class).putExtra("phone", phone)).setup().get();
		// The request uses the number in the phone field, which the "phone" extra filled.
		login.findViewById(R.id.btn_getpwd).performClick();
		toast("已提交找回密码申请，请等待短信通知!");
		type(login, R.id.editphone, newPhone());
		login.findViewById(R.id.btn_getpwd).performClick();
		toast("此手机号未注册!");
	}

	@Test
	public void changingThePasswordLogsOutAndTheNewOneWorks() {
		String phone = startSignedUp();
		String id = ObdeRelActivity.account;
		modifypwd mod = Robolectric.buildActivity(modifypwd.class).setup().get();
		changePassword(mod, "123456", "123457");
		toast("两次输入的新密码不一致!");
		changePassword(mod, "123456", "12345");
		toast("请输入6位的新密码!");
		// Both refusals happen before any request, so the stored account is unchanged.
		assertEquals(id, stored());

		shadowOf(app).clearNextStartedActivities();
		// The password contains "+" and "&", which must reach the server encoded; the later log-in
		// with the same text shows that they did.
		changePassword(mod, "6+4&21", "6+4&21");
		toast("修改密码成功!");
		// A successful change logs the user out: the row becomes "0" and the app restarts into
		// sign-up.
		assertEquals("0", stored());
		assertRestarted();
		follow(register.class);
		assertEquals(id, login(phone, "6+4&21"));
	}

	@Test
	public void myPageLinks() {
		startSignedUp();
		recommend my = Robolectric.buildActivity(recommend.class).setup().get();
		my.findViewById(R.id.layline_help).performClick();
		// help is started with the relative address "help.aspx" in its "url" extra.
		assertEquals("help.aspx", shadowOf(app).peekNextStartedActivity().getStringExtra("url"));
		follow(help.class);
		my.findViewById(R.id.layline_modifypwd).performClick();
		follow(modifypwd.class);
		my.findViewById(R.id.layline_about).performClick();
		// About shows the package version, which is "1.0" in the test build.
		assertEquals("版本 1.0", ((TextView) follow(about.class).findViewById(R.id.txt_version)).getText().toString());
		my.findViewById(R.id.layline_appcenter).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void logoutForgetsTheAccountAndHaltsTheEngine() {
		startSignedUp();
		SipdroidEngine engine = Receiver.engine(app);
		// The engine is registered first so that logout can be seen to halt it.
		engine.register();
		recommend my = Robolectric.buildActivity(recommend.class).setup().get();
		shadowOf(app).clearNextStartedActivities();
		my.findViewById(R.id.btnlogout).performClick();
		assertEquals("0", stored());
		assertEquals("0", ObdeRelActivity.account);
		assertFalse(engine.isRegistered());
		// After logout the engine refuses calls, and Receiver drops its engine reference.
		assertFalse(engine.call("13800000001", false));
		assertNull(Receiver.mSipdroidEngine);
		assertTrue(my.isFinishing());
		assertRestarted();
		follow(register.class);
	}

	/** The app's launch intent was started, and it builds. */
	private void assertRestarted() {
		// The relaunch must carry FLAG_ACTIVITY_CLEAR_TOP so that the screens above the launcher
		// are closed.
		assertTrue((shadowOf(app).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		follow(ObdeRelActivity.class);
	}

	private String signUp(String phone) {
		// Skips the screens and decodes the %u escapes the same way the app does.
		return encode.decodeUnicode(new HTTPHelper(app)
				.httppost("http://localhost:8912/server/register1.aspx?Phone=" + phone));
	}

	private String login(String phone, String pwd) {
		// Encodes the password so that characters such as "+" and "&" survive the query string.
		return new HTTPHelper(app).httppost("http://localhost:8912/server/login.aspx?phone=" + phone + "&pwd=" + Uri.encode(pwd));
	}

	private String stored() {
		DBHelper db = new DBHelper(app);
		Cursor cur = db.search_serialno();
		// Relies on the row that the launcher's first start creates.
		cur.moveToFirst();
		String account = cur.getString(1);
		cur.close();
		db.close();
		return account;
	}

	private static void changePassword(modifypwd mod, String first, String second) {
		type(mod, R.id.newpwd1, first);
		type(mod, R.id.newpwd2, second);
		mod.findViewById(R.id.btnok).performClick();
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static void toast(String text) {
		// Waits until the latest toast has this text, then resets so that a later wait cannot
		// match an old toast.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}
}
