/*
 * Static helpers read and write one key in a named private SharedPreferences file, and an instance
 * forwards web callback parameters to a WebCallback. Each setter commits synchronously, and each
 * getter returns the given default when the key is absent.
 */
package com.lantetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.lantetix.reportinfo.utils.CallbackParams;

public class PrefsHelper {
	WebCallback callback;

	public PrefsHelper() {
	}

	/**
	 * The argument is cast here, so an object that is not a WebCallback fails at construction with
	 * ClassCastException.
	 */
	public PrefsHelper(Object callback) {
		this.callback = (WebCallback) callback;
	}

	/**
	 * Each call opens the named file and commits immediately, so consecutive writes are separate
	 * disk commits.
	 */
	public static void setInt(Context context, String name, String key, int i) {
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, i);
		editor.commit();
	}

	public static void setLong(Context context, String name, String key,
			long value) {
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static void setString(Context context, String name, String key,
			String value) {
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Returns defaultValue when the key is absent from the named file.
	 */
	public static int getInt2(Context context, String name, String key,
			int defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		int rtn = sp.getInt(key, defaultValue);
		return rtn;
	}

	public static long getLong2(Context context, String name, String key,
			long defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		long result = sp.getLong(key, defaultValue);
		return result;
	}

	public static String getString2(Context context, String name, String key,
			String defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		String result = sp.getString(key, defaultValue);
		return result;
	}

	/**
	 * Same forwarding as CallbackWrapper.dispatch: each CallbackParams field is cast to the type
	 * WebCallback.invoke takes, and a mismatch throws ClassCastException.
	 */
	public void handleCallback(CallbackParams params) {
		String url = (String) params.url;
		WebRequest request = (WebRequest) params.request;
		WebView view = (WebView) params.view;
		callback.invoke(url, request, view);
	}
}
