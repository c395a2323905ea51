package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device's part under Robolectric, for the launcher and the tests: the stand-in server, the
 * contacts and call-log providers with the rows the caller gives, Wi-Fi, and a main looper that
 * runs, and starts the services the app asked for, while the app's worker threads answer.
 */
public final class Host {
	private Host() {
	}

	/** Starts the stand-in server in-process, or goes on with one started alone on its port. */
	public static void setUp() {
		try {
			StandInServer.running();
		} catch (UncheckedIOException portTaken) {
			System.out.println("Using the stand-in server that already listens on port " + StandInServer.PORT);
		}
		DeviceProvider.install();
	}

	public static void addContact(String name, String number) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("data1", number);
		v.put("sort_key", name);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
	}

	public static void addCall(String number, String name, int type, long date) {
		ContentValues v = new ContentValues();
		v.put("date", date);
		v.put("number", number);
		v.put("name", name);
		v.put("type", type);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	public static void wifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper until done holds or ms have passed; gives done's last value. */
	public static boolean runUntil(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				try {
					Robolectric.buildService(Class.forName(service.getComponent().getClassName())
							.asSubclass(Service.class), service).create().startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			if (done.getAsBoolean() || System.currentTimeMillis() > end) {
				return done.getAsBoolean();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return done.getAsBoolean();
			}
		}
	}
}
