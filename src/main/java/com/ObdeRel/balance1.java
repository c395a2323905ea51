/*
 * Shows a server-built balance page in a WebView and a tappable label that fetches the current
 * balance as text. A tap runs a worker thread that reads the stored id from DBHelper, posts to the
 * balance endpoint and decodes the reply with encode.decodeUnicode. The thread passes the result
 * through a main-looper Handler, which is the only place the label and spinner change after a
 * fetch. onResume puts the label back to its fixed caption each time the screen returns.
 */
package com.ObdeRel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class balance1 extends Activity {
    public WebView web;
    String url;
	TextView btn_blance;
	ProgressBar proDetail;
	private static final int STATE_ERROR = -1;
	private static final int STATE_FINISH = 1;
	ProgressDialog mDialog1;
	/**
	 * Runs on the main looper so the worker thread can hand results to views; the state key picks
	 * the branch, and the error branch leaves the label and spinner as they are.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			String ret=msg.getData().getString("ret");
			switch (state) {
			case STATE_FINISH:
				btn_blance.setText(ret);
				proDetail.setVisibility(View.INVISIBLE);
				break;
			case STATE_ERROR:
				break;
			}

		}

	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance1);
		web = (WebView) findViewById(R.id.web1);
		btn_blance = (TextView) findViewById(R.id.button2);
		proDetail = (ProgressBar) findViewById(R.id.progressBar1);
		// Each tap starts a new fetch thread, so repeated taps can run several requests at once.
		btn_blance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshblance();
			}
		});
	    load();
	}
	@Override

	protected void onResume() {
		super.onResume();
		// Resets the caption on every resume, so a balance fetched earlier is not shown again
		// after returning to the screen.
		btn_blance.setText("余额");
		btn_blance.setGravity(Gravity.CENTER);
	}

	/**
	 * The spinner is shown after the thread starts and is hidden only by the handler's finish
	 * branch.
	 */
	public void refreshblance() {
		GetBlance getblance = new GetBlance();
		getblance.start();
		proDetail.setVisibility(View.VISIBLE);
		
	}

	public void load(){

        DisplayMetrics dm = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        
        // This local url holds the whole query: account, project id, ver=2, mytype, then imei and
        // screen size, e.g. a 720x1280 display adds "&pix=Android720-1280".
        String url=ObdeRelActivity.rooturl+"server/balance.aspx?id="+ObdeRelActivity.account+"&projectid="+getString(R.string.project_id)+"&ver=2&mytype="+ObdeRelActivity.mytype;

         	
        url+="&imei="+ObdeRelActivity.imei;
        url+="&pix=Android"+Integer.toString(dm.widthPixels)+"-"+Integer.toString(dm.heightPixels);

        // Clearing cache and history and loading about:blank first means an old balance page is
        // not shown or reachable with back while the new one loads.
        web.clearCache(true);
        web.clearHistory();
        web.loadUrl("about:blank");
        web.setVisibility(View.VISIBLE);
        web.setWebViewClient(new DownLoadWebViewClient(this));
        web.getSettings().setJavaScriptEnabled(true);
        web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        web.loadUrl(url);
        web.requestFocusFromTouch();
        
        final WebView webDetail = (WebView) findViewById(R.id.web1);
        webDetail.setWebChromeClient(new WebChromeClient()
        {	
        	ProgressBar proDetail=(ProgressBar) findViewById(R.id.progressBar1);
    		public void onProgressChanged(WebView view, int progress)
    		{ 
    		
   			 	proDetail.setProgress(progress);
   			 	// The page is hidden until progress reaches 100 and the spinner is shown
   			 	// meanwhile, so a half-drawn page is never visible.
   			 	if(progress>=100)
   			 	{
   			 		proDetail.setVisibility(View.INVISIBLE);
   			 		web.setVisibility(View.VISIBLE);
   			 	}
   			 	else
   			 	{
   			 		proDetail.setVisibility(View.VISIBLE);
   			 		web.setVisibility(View.INVISIBLE);
   			 	}
    			super.onProgressChanged(view, progress);
    		}		
        });
    }
    public void reload()
    {
    	this.load();
    }
    
	/**
	 * Expects search_serialno to return at least one row; column 1 holds the id sent to the
	 * server.
	 */
	private class GetBlance extends Thread {
		public void run() {
			DBHelper db = new DBHelper(balance1.this);
			Cursor cur = db.search_serialno();
			cur.moveToFirst();
			String id = cur.getString(1);
			cur.close();
			db.close();
			String url = ObdeRelActivity.rooturl + "server/getbalance.aspx?id="+ id+"&projectid="+getString(R.string.project_id);
			HTTPHelper helper = new HTTPHelper(getApplicationContext());
			String ret1 = helper.httppost(url);
			// A null reply from httppost becomes STATE_ERROR; any other reply is decoded and sent
			// as the label text.
			if (ret1 != null) {
				String ret = encode.decodeUnicode(ret1);
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("state", STATE_FINISH);
				b.putString("ret", ret);
				msg.setData(b);
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("state", STATE_ERROR);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}
	}
}
