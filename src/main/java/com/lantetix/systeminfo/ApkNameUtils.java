package com.lantetix.systeminfo;

public final class ApkNameUtils {
	private ApkNameUtils() {
	}

	/**
	 * The last path segment of url, without the query string and a trailing ".apk".
	 */
	public static String fileNameOf(String url) {
		String name = url;
		int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.endsWith(".apk"))
			name = name.substring(0, name.length() - 4);
		return name;
	}
}
