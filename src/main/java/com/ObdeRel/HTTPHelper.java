/*
 * Posts to a server address whose parameters sit in its query string and reads the whole reply as
 * UTF-8 text, with null standing for every kind of failure; it also reports whether the active
 * network is Wi-Fi.
 */
package com.ObdeRel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPHelper {
	private Context context;

	public HTTPHelper(Context context) {
		this.context = context;
	}

	/**
	 * Posts to the address (its parameters stand in the query string) and returns the reply's
	 * text, or null when the request fails.
	 */
	public String httppost(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Closing the empty body sends the POST with no payload before the status is read.
			conn.getOutputStream().close();
			// Any status besides 200, such as a redirect or a 500, gives null just as a network
			// error does.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			conn.disconnect();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public boolean isWifi() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network this is false, as it is on mobile data.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
