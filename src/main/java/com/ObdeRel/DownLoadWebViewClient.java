package com.ObdeRel;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The WebViewClient of every web screen: links open inside the WebView, not in a browser.
 */
public class DownLoadWebViewClient extends WebViewClient {

	public DownLoadWebViewClient(Activity activity) {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
