/*
 * Helpers for the points library's server calls. It signs request addresses with the app id, the
 * device id and the key, and maps numeric reply codes to Chinese messages. The encoded constants
 * hold the library's addresses.
 */
package com.lantetix.utils;

import android.content.Context;
import android.provider.Settings;

import com.lantetix.systeminfo.RgLog;

import java.security.MessageDigest;

public final class RGUtils {
	public static final boolean DEBUG = true;
	// Base64 of "http://localhost:8912/rg/config"
	public static final String CONFIG_URL_ENCODED = "aHR0cDovL2xvY2FsaG9zdDo4OTEyL3JnL2NvbmZpZw==";
	// Base64 of "http://localhost:8912/rg"
	public static final String INTEGRAL_ADDRESS_ENCODED = "aHR0cDovL2xvY2FsaG9zdDo4OTEyL3Jn";

	private RGUtils() {
	}

	/**
	 * Appends appid, uid (ANDROID_ID) and sign, the lower-case MD5 hex of appid + uid + key.
	 */
	public static String signUrl(Context context, String url, String appId,
			String key) {
		String uid = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// A missing ANDROID_ID is signed as empty text, so the sign is then the MD5 of appid +
		// key.
		if (uid == null)
			uid = "";
		String sign = md5(appId + uid + key);
		// Keeps any existing query string: "…/show?x=1" gets "&appid=…", while "…/show" gets
		// "?appid=…".
		String separator = url.contains("?") ? "&" : "?";
		return url + separator + "appid=" + appId + "&uid=" + uid + "&sign="
				+ sign;
	}

	/**
	 * Returns null for code "0", which means success.
	 */
	public static String errorMessage(String code) {
		if ("0".equals(code))
			return null;
		// Codes are compared as text, so null or "5" fall through to 其他错误.
		if ("1".equals(code))
			return "参数错误";
		if ("2".equals(code))
			return "签名错误";
		if ("3".equals(code))
			return "应用不存在";
		if ("4".equals(code))
			return "积分不足";
		return "其他错误";
	}

	private static String md5(String text) {
		StringBuilder sb = new StringBuilder();
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(text.getBytes("UTF-8"));
			for (byte b : bytes) {
				// Masking gives 0–255, so a negative byte still prints as two hex digits: -1
				// becomes "ff", and 16 bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (Exception e) {
			// On failure the digest text may be empty, so sign ends up empty instead of an
			// exception being thrown.
			RgLog.logException(e);
		}
		return sb.toString();
	}
}
