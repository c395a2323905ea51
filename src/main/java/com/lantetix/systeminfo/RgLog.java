/*
 * Wraps android.util.Log under one fixed tag and writes only when RGUtils.DEBUG is set; otherwise
 * each method returns 0 without logging. The plain methods prefix the text with a "Class->
 * method():" tag that callerTag derives from the current stack trace. The WithThrowable variants
 * write "label: text" with the throwable and no caller prefix. logException formats an exception
 * into text and sends it through warn.
 */
package com.lantetix.systeminfo;

import android.util.Log;

import com.lantetix.utils.RGUtils;

public final class RgLog {
	private static String TAG = "com.example.RG";
	private static final boolean ENABLED = RGUtils.DEBUG;

	/**
	 * Builds the class name, then ":message" when a message exists, then one stack frame per line.
	 * Any failure while formatting is swallowed, and whatever was built is still logged.
	 */
	public static int logException(Exception exception) {
		StackTraceElement[] stackTrace = exception
				.getStackTrace();
		StringBuilder stringBuilder = new StringBuilder();
		try {
			String str = exception.getClass().getName();
			String msg = exception.getMessage();
			if (msg != null)
				str = str + ":" + msg;
			stringBuilder.append(str + "\n");
			for (StackTraceElement element : stackTrace) {	
				stringBuilder.append(element.toString() + "\n");
			}
		} catch (Exception ex) {

		}
		// Because warn is reached from here, callerTag names this method, so the prefix reads
		// "RgLog-> logException():" instead of naming the code that caught the exception.
		return warn("", stringBuilder.toString());
	}

	public static int debug(String text) {
		return debug("", text);
	}

	/**
	 * Returns what Log.d returns, or 0 when logging is off.
	 */
	public static int debug(String label, String text) {
		if (ENABLED)
			return Log.d(TAG, callerTag("debug") + label + " "
					+ text);
		return 0;
	}

	private static int verbose(String label, String text,
			Throwable throwable) {
		if (ENABLED)
			return Log.v(TAG, label + ": " + text, throwable);
		return 0;
	}

	public static int info(String text) {
		return info("", text);
	}

	public static int info(String label, String text) {
		if (ENABLED)
			return Log.i(TAG, callerTag("info") + label + " "
					+ text);
		return 0;
	}

	private static int debugWithThrowable(String label,
			String text, Throwable throwable) {
		if (ENABLED)
			return Log.d(TAG, label + ": " + text, throwable);
		return 0;
	}

	public static int warn(String text) {
		return warn("", text);
	}

	public static int error(String label, String text) {
		if (ENABLED)
			return Log.e(TAG, callerTag("error") + label + " "
					+ text);
		return 0;
	}

	private static int infoWithThrowable(String label,
			String text, Throwable throwable) {
		if (ENABLED)
			return Log.i(TAG, label + ": " + text, throwable);
		return 0;
	}

	public static int error(String text) {
		return error("", text);
	}

	private static int warn(String label, String text) {
		if (ENABLED)
			return Log.w(TAG, callerTag("warn") + label + " "
					+ text);
		return 0;
	}

	private static int warnWithThrowable(String label,
			String text, Throwable throwable) {
		if (ENABLED)
			return Log.w(TAG, label + ": " + text, throwable);
		return 0;
	}

	private static int verbose(String text) {
		if (ENABLED)
			return Log.v(TAG, callerTag("verbose") + text);
		return 0;
	}

	private static int errorWithThrowable(String label,
			String text, Throwable throwable) {
		if (ENABLED)
			return Log.e(TAG, label + ": " + text, throwable);
		return 0;
	}

	private static int verboseTag(String text) {
		if (ENABLED)
			return Log.v(TAG, callerTag("verboseTag") + text);
		return 0;
	}

	// Builds a "Class-> method():" prefix from the frame that called the named logging method
	private static String callerTag(String tag) {
		// The first frame whose method name matches tag (ignoring case) is the logging method. If
		// the next frame has the same name, it is a one-argument overload, so the caller sits two
		// frames down. Example: caller → debug(text) → debug(label, text) → callerTag puts the
		// caller at i + 2.
		StackTraceElement[] elements = new Throwable().getStackTrace();
		StackTraceElement traceElement = null;
		for (int i = 0; i < elements.length; ++i) {
			String methodName = elements[i].getMethodName();
			// A match is used only when two more frames exist, even when only i + 1 will be read;
			// with no usable match the prefix is empty.
			if (methodName.equalsIgnoreCase(tag) && i + 2 < elements.length) {
				String nextMethodName = elements[i + 1].getMethodName();
				if (nextMethodName.equalsIgnoreCase(tag)) {
					traceElement = elements[i + 2];
				} else {
					traceElement = elements[i + 1];
				}
				break;
			}
		}

		String result = "";
		if (traceElement != null) {
			String cls = traceElement.getClassName();
			// Keeps the simple name of the outermost class: "a.b.Outer$Inner" becomes "Outer".
			if (cls.contains("$")) {
				cls = cls.substring(cls.lastIndexOf(".") + 1,
						cls.indexOf("$"));
			} else {
				cls = cls.substring(cls.lastIndexOf(".") + 1);
			}
			result = cls + "-> " + traceElement.getMethodName() + "():";
		}
		return result;
	}
}
