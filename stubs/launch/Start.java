import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ObdeRel.ObdeRelActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.sipdroid.sipua.ui.Receiver;

import standin.Host;

/**
 * The host's part, on demand only: starts the stand-in server and the device's providers with a
 * few rows, launches ObdeRelActivity, carries out the steps of -Dsteps and shows the screen.
 * Steps, comma-separated: type:ID=TEXT, click:ID, follow (open the activity a click started),
 * wait:MS (let the main looper run). -Dwifi=true reports Wi-Fi.
 * mvn -B test -Dtest=Start -Dsteps=click:btn_phonelog,follow
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private Activity activity;

	@Test
	public void start() throws Exception {
		Host.setUp();
		String[][] contacts = { { "Alice", "13800000001" }, { "Bob", "13800000002" }, { "张三", "13900000003" } };
		for (int i = 0; i < contacts.length; i++) {
			Host.addContact(contacts[i][0], contacts[i][1]);
			Host.addCall(contacts[i][1], contacts[i][0], i + 1, System.currentTimeMillis() - i * 86400000L);
		}
		if (Boolean.getBoolean("wifi")) {
			Host.wifi();
		}
		Application app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(ObdeRelActivity.class).setup().get();
		Host.runUntil(() -> false, 300);
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("> " + step);
			String arg = step.substring(step.indexOf(':') + 1);
			if (step.startsWith("type:")) {
				((TextView) view(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
			} else if (step.startsWith("click:")) {
				view(arg).performClick();
			} else if (step.equals("follow")) {
				Intent next = shadowOf(app).getNextStartedActivity();
				System.out.println("  " + next + (next == null ? "" : " " + next.getExtras()));
				if (next != null && next.getComponent() != null) {
					activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class), next).setup().get();
				}
			} else if (step.startsWith("wait:")) {
				Host.runUntil(() -> false, Long.parseLong(arg));
				continue;
			}
			Host.runUntil(() -> false, 300);
		}
		show();
	}

	private View view(String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		return activity.findViewById(id);
	}

	private void show() throws Exception {
		String screen = activity.getClass().getSimpleName();
		System.out.println("=== " + screen);
		View root = activity.getWindow().getDecorView();
		texts(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle());
			texts(dialog.getWindow().getDecorView());
		}
		if (Receiver.mSipdroidEngine != null && Receiver.mSipdroidEngine.lastCalled() != null) {
			System.out.println("sip dialled: " + Receiver.mSipdroidEngine.lastCalled());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		File dir = new File("target/screenshots");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(dir, screen + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshots/" + screen + ".png");
	}

	private void texts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof WebView) {
			System.out.println("web: " + shadowOf((WebView) v).getLastLoadedUrl());
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("text: " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
