package com.ObdeRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sipdroid.sipua.ui.Receiver;

import standin.Host;

/** The app's tests run on the stand-in server and device, each with a fresh SIP engine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static final AtomicLong numbers = new AtomicLong(System.nanoTime() % 90000000L);

	@Before
	public void setUpDevice() {
		Host.setUp();
		Receiver.mSipdroidEngine = null;
	}

	/** A phone number no account has yet: 137…, so it never matches the 138/139 numbers that tests write in. */
	protected static String newPhone() {
		return String.format("137%08d", numbers.incrementAndGet());
	}

	protected static void waitFor(BooleanSupplier done) {
		assertTrue("timed out", Host.runUntil(done, 10000));
	}

	/** Opens the activity that the app started last, which must be of class cls. */
	protected static <T extends Activity> T follow(Class<T> cls) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Starts the app with a newly signed-up account stored as register stores it; gives its phone. */
	protected static String startSignedUp() {
		String phone = newPhone();
		Robolectric.buildActivity(ObdeRelActivity.class).setup();
		String id = new HTTPHelper(RuntimeEnvironment.getApplication())
				.httppost(ObdeRelActivity.rooturl + "server/register1.aspx?Phone=" + phone).split("&")[0];
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.update_serialno(id);
		db.close();
		ObdeRelActivity.account = id;
		return phone;
	}
}
