// Stand-in for the SIP engine's Receiver: holds the single SipdroidEngine the app dials through.
package org.sipdroid.sipua.ui;

import android.content.Context;

import org.sipdroid.sipua.SipdroidEngine;

public class Receiver {

	public static SipdroidEngine mSipdroidEngine;

	private static boolean pos;

	public static synchronized SipdroidEngine engine(Context context) {
		if (mSipdroidEngine == null) {
			SipdroidEngine engine = new SipdroidEngine();
			engine.StartEngine();
			mSipdroidEngine = engine;
		}
		return mSipdroidEngine;
	}

	public static void pos(boolean enabled) {
		pos = enabled;
	}

	public static synchronized void reRegister(int renewTime) {
		if (mSipdroidEngine != null) {
			mSipdroidEngine.register();
		}
	}
}
