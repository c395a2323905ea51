/*
 * Opens the page a notification points to, after clearing the service's notification state. load
 * marks the notification as handled, cancels all of its notifications, finds or creates the stored
 * id, and adds it with the screen size to ObdeRelService.url. Download links are passed to another
 * app through a VIEW intent.
 */
package com.ObdeRel;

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
import android.widget.ProgressBar;

public class notifi extends Activity{
	public WebView web;
	String url;
	ProgressDialog mDialog1;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notifi);
		load();
	}


	public void load(){
    	// Resets the service's flag so it no longer treats the notification as open; the cancelAll
    	// that follows runs either way.
    	if(ObdeRelService.NotifiOpen)
    	{
    		ObdeRelService.NotifiOpen=false;
    	}
    	ObdeRelService.mNotificationManager.cancelAll();
    	
        DisplayMetrics dm = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        
        String id = "";
		DBHelper db = new DBHelper(this);
		Cursor cur = db.search_serialno();
		// Same fallback as the help screen: with no stored row, a default one is written from
		// resources and the account resource becomes the id.
		if (cur.getCount() == 0) {
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			String im = tm.getSubscriberId();
			db.insert_serialno(this.getString(R.string.account),this.getString(R.string.backphone), im, this.getString(R.string.cat));
			id = this.getString(R.string.account);
		} else {
			cur.moveToFirst();
			id = cur.getString(1);
		}
		cur.close();
		db.close();
		
		url=ObdeRelService.url;
    	// ObdeRelService.url must not already have a query string, because "?id=" is appended,
    	// e.g. "...?id=1234&pix=Android720-1280".
    	url+="?id="+id+"&pix=Android"+Integer.toString(dm.widthPixels)+"-"+Integer.toString(dm.heightPixels);
        web=(WebView)findViewById(R.id.web1);
        web.setWebViewClient(new DownLoadWebViewClient(this));
        web.getSettings().setJavaScriptEnabled(true); 
        web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        web.setDownloadListener(new MyWebViewDownLoadListener());  
        web.loadUrl(url);  
        web.requestFocusFromTouch();
        
        final WebView webDetail = (WebView) findViewById(R.id.web1);
        webDetail.setWebChromeClient(new WebChromeClient()
        {
        	ProgressBar proDetail=(ProgressBar) findViewById(R.id.progressBar1);
    		public void onProgressChanged(WebView view, int progress)
    		{ 

   			 	proDetail.setProgress(progress);
   			 	if(progress>=100)
   			 	{
   			 		// GONE rather than INVISIBLE frees the spinner's space in the layout once the
   			 		// page has loaded.
   			 		proDetail.setVisibility(View.GONE);
   			 	}
   			 	else
   			 	{
   			 		proDetail.setVisibility(View.VISIBLE);
   			 	}
    			super.onProgressChanged(view, progress);
    		};		
        });
    }
    
    
    /**
     * Hands the download URL to whichever app handles VIEW for it instead of downloading inside
     * the WebView.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {  
  
  
        @Override  
        public void onDownloadStart(String url, String userAgent,  
                String contentDisposition, String mimetype,  
                long contentLength) {  
          
            Uri uri = Uri.parse(url);  
  
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
  
            startActivity(intent);  
            
        }  
          
    }
    
}
