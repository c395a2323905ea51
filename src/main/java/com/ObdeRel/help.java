/*
 * Opens a page under the configured web root, named by the "url" extra, in a WebView with a title
 * bar and optional browser buttons. load finds the stored id, creating a default DBHelper row when
 * none exists, and adds it with the screen size to the query. It then sets up the WebView's
 * clients, so pressing home runs the whole setup again. Downloads are handed to another app
 * through a VIEW intent.
 */
package com.ObdeRel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class help extends Activity {
	String url1;
	ImageButton btnback;
	public WebView web;
	String title;
	TextView txttitle;
	LinearLayout layview2;
	ProgressDialog mDialog1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		Intent intent = getIntent();
		// Both extras are read and trimmed without checks, so the launching intent must supply
		// "url" and "title".
		url1 = intent.getExtras().getString("url").trim();
		title = intent.getExtras().getString("title").trim();
		txttitle = (TextView) findViewById(R.id.txttitle);
		txttitle.setText(title);
		this.btnback = (ImageButton) findViewById(R.id.btnback);
		this.btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layview2 = (LinearLayout) findViewById(R.id.layoutbottom);
		// The back, forward, refresh and home bar shows only for the page named exactly
		// "appcenter.aspx".
		if (url1.equals("appcenter.aspx")) {
			layview2.setVisibility(View.VISIBLE);
		} else {
			layview2.setVisibility(View.GONE);
		}
		load();
		// This local btnback is the bar's back Button, which steps back in web history; the
		// btnback field is the ImageButton that closes the screen.
		Button btnback = (Button) findViewById(R.id.back);
		Button btnforward = (Button) findViewById(R.id.forward);
		Button btnrefresh = (Button) findViewById(R.id.refresh);
		Button btnhome = (Button) findViewById(R.id.home);

		btnback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				web.goBack();
			}
		});
		btnforward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				web.goForward();
			}
		});
		btnrefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				web.reload();
			}
		});
		// Home runs load again, which rebuilds the URL from url1 and reinstalls the clients
		// instead of going back through history.
		btnhome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				load();
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void load() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		String id = "";
		DBHelper db = new DBHelper(this);
		Cursor cur = db.search_serialno();
		// With no stored row, one is written from string resources and the phone's subscriber id,
		// and the account resource becomes the id, so later calls find that row.
		if (cur.getCount() == 0) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String im = tm.getSubscriberId();
			db.insert_serialno(getString(R.string.account),
					getString(R.string.backphone), im,
					getString(R.string.cat));
			id = getString(R.string.account);
		} else {
			cur.moveToFirst();
			id = cur.getString(1);
		}
		cur.close();
		db.close();
		// url1 is a path relative to the web root; with id 1234 on a 720x1280 screen this gives
		// "<webroot>appcenter.aspx?id=1234&pix=Android720-1280".
		String url = getString(R.string.webroot) + url1 + "?id=" + id;

		url += "&pix=Android" + Integer.toString(dm.widthPixels) + "-"
				+ Integer.toString(dm.heightPixels);

		web = (WebView) findViewById(R.id.web1);
		web.setWebViewClient(new DownLoadWebViewClient(this));
		web.getSettings().setJavaScriptEnabled(true);
		web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Any download link is passed to the system as a VIEW intent rather than fetched by the
		// WebView.
		web.setDownloadListener(new MyWebViewDownLoadListener());
		web.loadUrl(url);
		web.requestFocusFromTouch();

		final WebView webDetail = (WebView) findViewById(R.id.web1);
		webDetail.setWebChromeClient(new WebChromeClient() {
			ProgressBar proDetail = (ProgressBar) findViewById(R.id.progressBar1);

			public void onProgressChanged(WebView view, int progress) {

				proDetail.setProgress(progress);
				// Unlike the balance screen, only the spinner toggles here; the page stays visible
				// while it loads.
				if (progress >= 100) {
					proDetail.setVisibility(View.INVISIBLE);
				} else {
					proDetail.setVisibility(View.VISIBLE);
				}
				super.onProgressChanged(view, progress);
			}
		});
	}

	/**
	 * Reloads whatever page is current, unlike home, which returns to the starting URL.
	 */
	public void reload() {
		this.web.reload();
		this.web.requestFocusFromTouch();
	}

	/**
	 * Uses the outer activity's startActivity, so the chosen app opens on top of this screen.
	 */
	public class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

	}

}
