/*
 * Drives the call-log screen (phonelog) and the contacts screen (phone) from the launcher's
 * buttons, checking how they list, filter and place calls. Each test signs up a fresh account,
 * seeds contacts and call-log rows through Host, opens a screen with open(), then acts on list
 * rows through row() and panel(). Without wifi, a call goes through callscreen and an ACTION_CALL
 * tel: intent. Once Host.wifi() is set and the SIP engine is registered, it goes through
 * Receiver.engine with a 99 or 8 prefix. Asynchronous results are awaited with started(), dialog()
 * and waitFor(), which run the host until a condition holds.
 */
package com.ObdeRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sipdroid.sipua.ui.Receiver;

import standin.Host;

/** Jobs 7-11 and callscreen, through phonelog and phone. */
public class CallTest extends AppTestBase {
	/**
	 * Application context used for string resources, the HTTP helper, the database and the SIP
	 * engine in every helper and test.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Opens a main screen through the launcher's button. */
	private static <T extends Activity> ActivityController<T> open(int button, Class<T> cls) {
		// The click's started intent is taken off the queue with getNextStartedActivity, so a
		// later started() or follow() sees only intents started after this screen.
		Robolectric.buildActivity(ObdeRelActivity.class).setup().get().findViewById(button).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// setup() runs create, start and resume, so the returned controller can later be paused
		// and resumed by a test.
		return Robolectric.buildActivity(cls, next).setup();
	}

	private static View row(ListView list, int i) {
		// populateItems lays out the adapter's rows as children so getChildAt returns a bound
		// view; it runs again on every call because rows are rebound after each change.
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	/** Taps row i and gives it back bound again, its action panel open. */
	private static View panel(ListView list, int i) {
		// The tap rebinds the list, so the row is fetched again instead of reusing the clicked
		// view, and its lay_pan must then be visible.
		list.performItemClick(row(list, i), i, 0);
		View r = row(list, i);
		assertEquals(View.VISIBLE, r.findViewById(R.id.lay_pan).getVisibility());
		return r;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static void dial(Activity a, String keys) {
		for (char k : keys.toCharArray()) {
			// '<' maps to the delete key; every other character is looked up as the view id named
			// phone_btn_ plus that character, so dialled strings hold only digits or other keys
			// with such an id.
			a.findViewById(k == '<' ? R.id.phone_btn_del
					: a.getResources().getIdentifier("phone_btn_" + k, "id", a.getPackageName())).performClick();
		}
	}

	private static long daysAgo(int days) {
		// Noon of the day that many days back in the local zone; for example daysAgo(1) is
		// yesterday at 12:00, which is why every log row reads 12:00:00.
		return LocalDate.now().minusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private Intent started(String cls) {
		// Peeks rather than pops, so the intent stays queued for follow(); it matches either an
		// action such as ACTION_SENDTO or an explicit component's class name.
		waitFor(() -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return i != null && (cls.equals(i.getAction()) || i.getComponent() != null
					&& cls.equals(i.getComponent().getClassName()));
		});
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	private void dialog(int message) {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Waits until the latest alert is showing and its message equals the given string
			// resource, for example R.string.offline.
			return d != null && d.isShowing() && ctx.getString(message).equals(shadowOf(d).getMessage().toString());
		});
	}

	/** Signs phone up, loads the friends through phone's friend view; gives its id. */
	private String friend(String phone) {
		// The phone is URL-encoded because friend numbers carry a leading +86; the server id is
		// the part of the reply before the first &.
		String id = new HTTPHelper(ctx).httppost(ObdeRelActivity.rooturl + "server/register1.aspx?Phone=" + Uri.encode(phone))
				.split("&")[0];
		phone book = open(R.id.btn_phone, phone.class).get();
		// Clicking chkbook loads the friend list; the adapter is set once loading ends, and the
		// new friend is expected as its last row.
		book.findViewById(R.id.chkbook).performClick();
		ListView friends = book.findViewById(R.id.phone_listView1);
		waitFor(() -> friends.getAdapter() != null);
		int last = friends.getAdapter().getCount() - 1;
		assertEquals(phone, text(friends.getAdapter().getView(last, null, friends), R.id.list_txt_name));
		// The friend must also be stored locally under the name Pal.
		assertTrue(new DBHelper(ctx).friendlistSel("Pal", phone));
		return id;
	}

	@Test
	public void callLogAndT9Pad() {
		startSignedUp();
		Host.addContact("Alice", "13800000001");
		Host.addContact("Bob", "13800000002");
		Host.addContact("张三", "13900000003");
		Host.addCall("13800000001", "Alice", Calls.INCOMING_TYPE, daysAgo(0));
		Host.addCall("13800000002", "Bob", Calls.OUTGOING_TYPE, daysAgo(1));
		Host.addCall("13900000003", "张三", Calls.MISSED_TYPE, daysAgo(2));
		Host.addCall("13700000004", "Old", Calls.INCOMING_TYPE, daysAgo(10));
		// Rows with numbers -1, -2 and an empty number must be dropped, which is why only 4 of the
		// 7 added calls are listed.
		for (String junk : new String[] { "-1", "-2", "" }) {
			Host.addCall(junk, null, Calls.INCOMING_TYPE, daysAgo(0));
		}
		phonelog log = open(R.id.btn_phonelog, phonelog.class).get();
		ListView list = log.findViewById(R.id.phone_listView1);
		assertEquals(4, list.getAdapter().getCount());
		// Rows run newest first: today, yesterday and the day before are shown as words, older
		// days as the ISO date followed by two spaces, and the bracket holds the call type
		// (incoming, dialled, missed).
		String[] dates = { "今天    12:00:00(来电)", "昨天    12:00:00(已拨)", "前天    12:00:00(未接)",
				LocalDate.now().minusDays(10) + "  12:00:00(来电)" };
		for (int i = 0; i < dates.length; i++) {
			assertEquals(dates[i], text(row(list, i), R.id.list_txt_date));
		}

		// "2": Alice (25423) and Bob (262); "25423": Alice; back to "2" widens again
		int[] counts = { 2, 1, 1, 1, 1, 1, 1, 1, 2, 4, 1 };
		String[] keys = { "2", "5", "4", "2", "3", "<", "<", "<", "<", "<", "139" };
		for (int i = 0; i < keys.length; i++) {
			dial(log, keys[i]);
			assertEquals(keys[i], counts[i], list.getAdapter().getCount());
		}
		assertEquals("139", text(log, R.id.edtphone));
		assertEquals("张三", text(row(list, 0), R.id.list_txt_name));

		// btnkey toggles the keypad between GONE and VISIBLE and swaps its own background between
		// btn_keypan2 (hidden) and btn_keypan (shown).
		View key = log.findViewById(R.id.btnkey);
		View pad = log.findViewById(R.id.leykeypan);
		key.performClick();
		assertEquals(View.GONE, pad.getVisibility());
		assertEquals(R.drawable.btn_keypan2, shadowOf(key.getBackground()).getCreatedFromResId());
		key.performClick();
		assertEquals(View.VISIBLE, pad.getVisibility());
		assertEquals(R.drawable.btn_keypan, shadowOf(key.getBackground()).getCreatedFromResId());

		TextView state = log.findViewById(R.id.btnstate);
		// The state label reads 离线 (offline) at first; clicking it registers the engine at once,
		// but the label turns to 在线 (online) only later, so it is awaited.
		assertEquals("离线", state.getText().toString());
		state.performClick();
		assertTrue(Receiver.engine(ctx).isRegistered());
		waitFor(() -> "在线".equals(state.getText().toString()));
	}

	@Test
	public void callDialsWifiPrefixOrGoesToCallscreen() {
		startSignedUp();
		Host.addContact("Alice", "13800000001");
		Host.addCall("13800000002", "Bob", Calls.OUTGOING_TYPE, daysAgo(0));
		phonelog log = open(R.id.btn_phonelog, phonelog.class).get();
		// Without wifi, the call button goes through callscreen with the name extra, and
		// callscreen then fires ACTION_CALL for the plain number.
		row(log.findViewById(R.id.phone_listView1), 0).findViewById(R.id.list_btn_call).performClick();
		assertEquals("Bob", started(callscreen.class.getName()).getStringExtra("name"));
		callscreen screen = follow(callscreen.class);
		assertEquals("13800000002", text(screen, R.id.txt_called));
		assertEquals("Bob", text(screen, R.id.txt_name));
		Intent tel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, tel.getAction());
		assertEquals("tel:13800000002", tel.getDataString());

		// With wifi and a registered engine, the pad's 10086 goes out over SIP as 9910086, while
		// calledphone keeps the plain number and the field is emptied afterwards.
		Host.wifi();
		Receiver.engine(ctx).StartEngine();
		Receiver.engine(ctx).register();
		phonelog pad = open(R.id.btn_phonelog, phonelog.class).get();
		assertEquals("在线", text(pad, R.id.btnstate));
		dial(pad, "10086");
		// Clicking the number field itself places the call.
		pad.findViewById(R.id.edtphone).performClick();
		waitFor(() -> "9910086".equals(Receiver.engine(ctx).lastCalled()));
		assertEquals("10086", ObdeRelActivity.calledphone);
		assertEquals("9910086", ObdeRelActivity.calledvoip);
		waitFor(() -> text(pad, R.id.edtphone).isEmpty());

		phone book = open(R.id.btn_phone, phone.class).get();
		TextView search = book.findViewById(R.id.edt_search);
		// The search narrows the list to Alice; her call goes out as 99 plus 13800000001, and the
		// search box is emptied once it is placed.
		search.setText("Alice");
		row(book.findViewById(R.id.phone_listView1), 0).findViewById(R.id.list_btn_call).performClick();
		waitFor(() -> "9913800000001".equals(Receiver.engine(ctx).lastCalled()));
		assertEquals("Alice", ObdeRelActivity.calledname);
		assertEquals("13800000001", ObdeRelActivity.calledphone);
		waitFor(() -> search.getText().length() == 0);
	}

	@Test
	public void voipCallNeedsWifiAFriendAndAnOnlineNumber() {
		startSignedUp();
		// The +86 number is signed up and loaded as a friend, while the plain number has no
		// account and is stored only as contact Dave.
		String friend = "+86" + newPhone();
		String stranger = newPhone();
		Host.addCall(friend, "Pal", Calls.INCOMING_TYPE, daysAgo(0));
		Host.addCall(stranger, "Carol", Calls.INCOMING_TYPE, daysAgo(1));
		Host.addContact("Dave", stranger);
		String id = friend(friend);
		phonelog log = open(R.id.btn_phonelog, phonelog.class).get();
		ListView list = log.findViewById(R.id.phone_listView1);
		assertEquals("Pal", text(row(list, 0), R.id.list_txt_name));
		// Before wifi is set, the VoIP action ly_pt is refused with the selfoffline message.
		panel(list, 0).findViewById(R.id.ly_pt).performClick();
		dialog(R.string.selfoffline);

		Host.wifi();
		row(list, 0).findViewById(R.id.ly_pt).performClick();
		// A friend's call goes out as 8 followed by the friend's server id.
		waitFor(() -> ("8" + id).equals(Receiver.engine(ctx).lastCalled()));
		assertEquals("8" + id, ObdeRelActivity.calledvoip);
		// Carol's row has no friend behind it, so the nofriend message is shown instead of a call.
		panel(list, 1).findViewById(R.id.ly_pt).performClick();
		dialog(R.string.nofriend);

		// Dialling the stranger's number filters the log to that row, now named Dave from contacts
		// rather than Carol from the log; the number has no account, so the offline message is
		// shown.
		dial(log, stranger);
		assertEquals("Dave", text(row(list, 0), R.id.list_txt_name));
		panel(list, 0).findViewById(R.id.ly_pt).performClick();
		dialog(R.string.offline);
	}

	@Test
	public void inviteBySmsCarriesTheShareInfo() {
		String me = startSignedUp();
		Host.addCall("13800000001", "Alice", Calls.INCOMING_TYPE, daysAgo(0));
		phonelog log = open(R.id.btn_phonelog, phonelog.class).get();
		// no reply (404): nothing is shared, and the worker thread does not die
		List<Throwable> died = new CopyOnWriteArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
		ObdeRelActivity.rooturl += "gone/";
		panel(log.findViewById(R.id.phone_listView1), 0).findViewById(R.id.ly_yq).performClick();
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("phonelog$th_getshareinfo")));
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(List.of(), died);
		// rooturl is a static shared by all tests, so it is restored before the second try.
		ObdeRelActivity.rooturl = ctx.getString(R.string.rooturl);
		row(log.findViewById(R.id.phone_listView1), 0).findViewById(R.id.ly_yq).performClick();
		// With the server reachable, the invite is an SMS to the row's number whose body names the
		// signed-up phone as inviter.
		Intent sms = started(Intent.ACTION_SENDTO);
		assertEquals("smsto:13800000001", sms.getDataString());
		assertEquals("我正在用网络电话打电话,通话清晰又省钱!快来下载注册,注册时填写邀请人手机号" + me
				+ ",双方都能获得免费话费。", sms.getStringExtra("sms_body"));
	}

	@Test
	public void contactsSearchFriendMarkerAndSettings() {
		startSignedUp();
		String friend = "+86" + newPhone();
		Host.addContact("Alice", "13800000001");
		Host.addContact("Pal", friend);
		// This contact is inserted directly with sort_key zhangsan, so the search for zhang can
		// match it.
		ContentValues v = new ContentValues();
		v.put("display_name", "张三");
		v.put("data1", "13900000003");
		v.put("sort_key", "zhangsan");
		ctx.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
		String id = friend(friend);
		ActivityController<phone> screen = open(R.id.btn_phone, phone.class);
		phone book = screen.get();
		ListView list = book.findViewById(R.id.phone_listView1);
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			View r = row(list, i);
			// Only the row whose number equals the friend's shows the friend marker; the others
			// keep it INVISIBLE, not GONE.
			assertEquals(text(r, R.id.list_txt_number).equals(friend) ? View.VISIBLE : View.INVISIBLE,
					r.findViewById(R.id.list_friend).getVisibility());
		}
		Host.wifi();
		assertEquals("Pal", text(row(list, 1), R.id.list_txt_name));
		panel(list, 1).findViewById(R.id.ly_pt).performClick();
		waitFor(() -> ("8" + id).equals(Receiver.engine(ctx).lastCalled()));
		TextView search = book.findViewById(R.id.edt_search);
		// Searches match number digits (1390), the sort key (zhang) or the name itself (张); an
		// empty search restores all 3 and xyz matches none.
		String[] keys = { "1390", "zhang", "xyz", "", "张" };
		int[] counts = { 1, 1, 0, 3, 1 };
		for (int i = 0; i < keys.length; i++) {
			search.setText(keys[i]);
			assertEquals(keys[i], counts[i], list.getAdapter().getCount());
			if (counts[i] == 1) {
				assertEquals("张三", text(row(list, 0), R.id.list_txt_name));
			}
		}
		// ly_zq opens setting with isshowret set to yes, the extra that
		// wallPointsAreGrantedAndSpent shows makes the back button visible.
		panel(list, 0).findViewById(R.id.ly_zq).performClick();
		Intent settings = started(setting.class.getName());
		assertEquals("yes", settings.getStringExtra("isshowret"));

		// back from the settings with the search still narrowed, then the search is cleared
		screen.pause().resume();
		search = book.findViewById(R.id.edt_search);
		search.setText("1");
		// btn_clear empties the narrowed search; after repopulating, all 3 contacts are laid out
		// as children again.
		book.findViewById(R.id.btn_clear).performClick();
		list = book.findViewById(R.id.phone_listView1);
		row(list, 0);
		assertEquals(3, list.getChildCount());
	}
}
