/*
 * Shows the server's search page in a WebView. load() finds the account id in the local database
 * and seeds a default row from string resources when the table is empty. It then builds the
 * search.aspx URL from that id, the project id, the version, mytype and the screen size. It clears
 * session cookies and loads the page with JavaScript enabled and a progress bar tied to load
 * progress. reload() repeats the whole sequence, including the database lookup.
 */
package com.ObdeRel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class search1 extends Activity {
	public WebView web;
	String url;
	ProgressDialog mDialog1;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search1);
		load();

	}

	@SuppressLint("SetJavaScriptEnabled")
	public void load() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		DBHelper db = new DBHelper(this);
		String id;
		Cursor cur = db.search_serialno();
		// An empty table gets a default row from resources plus the SIM subscriber id, and the
		// resource account becomes the id. Otherwise the id is column 1 of the first row.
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

		String url = ObdeRelActivity.rooturl + "server/search.aspx?id=" + id
				+ "&projectid=" + getString(R.string.project_id) + "&ver="
				+ "2" + "&mytype=" + ObdeRelActivity.mytype;
		// The pix parameter carries width and height; a 720x1280 display gives
		// pix=Android720-1280.
		url += "&pix=Android" + dm.widthPixels + "-" + dm.heightPixels;
		web = (WebView) findViewById(R.id.web1);

		CookieSyncManager.createInstance(search1.this);
		CookieSyncManager.getInstance().startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		// Removing session cookies before loadUrl drops the ones left by an earlier load or
		// reload.
		cookieManager.removeSessionCookie();

		web.setWebViewClient(new DownLoadWebViewClient(search1.this));

		// 设置JavaScripte可用
		web.getSettings().setJavaScriptEnabled(true);
		
		web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		web.loadUrl(url);

		web.requestFocusFromTouch();

		((WebView) findViewById(R.id.web1)).setWebChromeClient(new WebChromeClient()
        {    
            // 等待进度条
			ProgressBar proDetail = ((ProgressBar) findViewById(R.id.progressBar1));
            @Override
            public void onProgressChanged(WebView view, int progress)
            {         
                proDetail.setProgress(progress);

                // The bar is hidden only at 100 percent and shown again whenever a new load
                // reports less.
                if(progress>=100)
                    proDetail.setVisibility(View.INVISIBLE);
                else
                    proDetail.setVisibility(View.VISIBLE);

                super.onProgressChanged(view, progress);
             }
         });
	}

	public void reload() {
		load();
	}

}
