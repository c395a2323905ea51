/*
 * Adapts a WebCallback passed as Object. The constructor casts it, and dispatch casts the url,
 * request and view fields of CallbackParams before invoking it, so a mismatched type throws
 * ClassCastException.
 */
package com.lantetix.utils;

import android.webkit.WebView;

import com.lantetix.reportinfo.utils.CallbackParams;

public final class CallbackWrapper {
	private WebCallback handler;

	public CallbackWrapper(Object handler) {
		this.handler = (WebCallback) handler;
	}

	public final void dispatch(CallbackParams request) {
		String url = (String) request.url;
		WebRequest webRequest = (WebRequest) request.request;
		WebView view = (WebView) request.view;
		handler.invoke(url, webRequest, view);
	}
}
