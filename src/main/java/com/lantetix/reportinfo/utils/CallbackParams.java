package com.lantetix.reportinfo.utils;

/**
 * Holds the arguments of a WebCallback: a String url, a WebRequest and a WebView.
 */
public class CallbackParams {
	public Object url;
	public Object request;
	public Object view;
}
