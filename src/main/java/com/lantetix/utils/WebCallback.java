/*
 * Callback taking a URL, a WebRequest and the WebView involved, returning nothing.
 */
package com.lantetix.utils;

import android.webkit.WebView;

public interface WebCallback {
	void invoke(String url, WebRequest request, WebView view);
}
