package com.lantetix.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpHelper {
	private HttpHelper() {
	}

	/**
	 * GETs url and returns the reply body. A status other than 200 throws IOException.
	 */
	public static InputStream openStream(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setRequestMethod("GET");
		int status = conn.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + status);
		}
		return conn.getInputStream();
	}
}
