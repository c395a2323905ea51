/*
 * Shows the device's phone contacts in a searchable list and places calls, invitations and friend
 * lookups from each row. The list is backed by a shared contacts cursor that the search box
 * re-queries on every keystroke, and Th_showview rebuilds the adapter and the per-row checked
 * flags from it. Row buttons start worker threads that post to the web server and send Bundles
 * with a "state" int to one of three main-looper handlers. The handlers then start a call through
 * Receiver.engine, clear the search box, show the friend list or open an SMS composer. A toggle
 * button swaps the screen to a friend list loaded from the local database and refreshed from the
 * server.
 */
package com.ObdeRel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sipdroid.sipua.ui.Receiver;

/**
 * 拨号盘.
 *电话列表界面
 */
@SuppressLint("HandlerLeak")
public class phone extends Activity implements View.OnClickListener {
	
	ProgressBar progressBar1;
	/**
	 * Friend rows for MyAdapter1, each a map with "name" and "number" keys; filled by showfriend
	 * and by both friend-fetch threads.
	 */
	private List<Map<String, Object>> listdata = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> listdata1 = new ArrayList<Map<String, Object>>();
	ListAdapter adapter;
	ListView phoneListView;
	EditText edt_search;
	/**
	 * Columns read from the phone-number data rows; "data1" is the number column of
	 * ContactsContract.CommonDataKinds.Phone.
	 */
	private final static String[] PROJECTION = new String[] {"_id",  
		  				"display_name",
		  				"data1"
	};
	private int mNumberColumnIndex;//columns index
	private int mNameColumnIndex ;//columns index
	Cursor contactCursor;
	/**
	 * One flag per row of contactCursor; the item click handler keeps at most one true, and a true
	 * flag makes that row show its lay_pan action panel.
	 */
	private Boolean[] checkedItems ;
	LinearLayout ly_yq	;
	LinearLayout ly_sq	;
	LinearLayout ly_pt ;
	LinearLayout ly_zq ;
	
	ToggleButton chkbook;
	
	
	/**
	 * Values repeat across constants (2 and 3 are each used twice), so a state only has meaning
	 * inside the switch of the handler it is sent to.
	 */
	private static final int STATE_ERROR = -1;//网络错误
	private static final int STATE_LUODI = 0;//落地呼叫
	private static final int STATE_SCORE = 2;//判断积分
	private static final int STATE_FINISH = 1;//操作成功
	private static final int STATE_GETFRIEND = 2;//获取好友
	private static final int STATE_OFFLINE = 4;//通道离线
	private static final int STATE_LUODIERR = 3;//落地通接入错误
	private static final int STATE_DATA = 3;
	/* Handle */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		// Kept as handler fields, so they still hold the previous call's values until the next
		// STATE_LUODI message overwrites them.
		String prefix;
		String called;
		String name;
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			switch (state) {
			// Sent by Th_CallPre after a successful callwifi request: the server's reply is
			// prepended to the number, e.g. prefix "9" with called "555" dials "9555".
			case STATE_LUODI:
				called = msg.getData().getString("called");
				name = msg.getData().getString("name");
				prefix = msg.getData().getString("prefix");
				//呼叫
				
				ObdeRelActivity.calledphone = called;
				ObdeRelActivity.calledvoip =prefix +called;
				ObdeRelActivity.calledname = name;
				
				Receiver.engine(getApplicationContext())
					.call(ObdeRelActivity.calledvoip, true);
				
				
				break;
			// Sent by Th_cleardate; clearing the text triggers onTextChanged, which re-queries
			// every contact and rebuilds the list.
			case STATE_FINISH:
				edt_search.setText( "");
				break;
			// Sent by the friend-fetch threads after they fill listdata; builds a new adapter so
			// the list reads the updated rows.
			case STATE_GETFRIEND:
				progressBar1.setVisibility(View.INVISIBLE);
				MyAdapter1 adapter1 = new MyAdapter1(
						getApplicationContext());
				phoneListView.setAdapter(adapter1);
				break;
			// Also reached from th_getvoipstate when the server reply is null or blank, because
			// that thread sends its error message through this handler.
			case STATE_ERROR:
				Toast.makeText(phone.this
						, getString(R.string.neterror), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Receives the invitation text from th_getshareinfo and opens the SMS composer addressed to
	 * the row's number with the text as the message body.
	 */
	private final Handler handler_fenxiang = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			String called = msg.getData().getString("number");
			switch (state) {
			case STATE_DATA: 
				String ret2  = msg.getData().getString("ret");
				
				String contextString = "smsto:" + called; 
				Uri uri = Uri.parse(contextString);
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				it.putExtra("sms_body", ret2);
				startActivity(it);
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Receives results of th_getvoipstate and of the voip dial path; each state shows a message or
	 * starts a call through Receiver.engine.
	 */
	private final Handler handler1 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			switch (state) {
			case STATE_OFFLINE:
				DialogHelper.alertDialog(phone.this, "提示", getString(R.string.offline), "确定");
				
				break;
			case STATE_FINISH:
				// Here "called" is the number the server returned, not the contact's number, and
				// it is dialled as is.
				String called = msg.getData().getString("called");
				
				ObdeRelActivity.calledvoip = called;
				
				Receiver.engine(getApplicationContext())
					.call(ObdeRelActivity.calledvoip, true);
				break;
			case STATE_ERROR:
				Toast.makeText(phone.this, "拨打 voip帐户出错!", Toast.LENGTH_LONG).show();
				break;
			case STATE_LUODIERR:
				Toast.makeText(phone.this, "服务器异常", Toast.LENGTH_LONG).show();
				break;
			case STATE_LUODI:
				// The contact number gets the fixed "600" prefix, so "123" is dialled as "600123".
				String called1 = msg.getData().getString("called");
				
				String preStr = "600";//线路 替换前缀
				called1 = preStr + called1;//替换请求
				ObdeRelActivity.calledvoip = called1;
				Receiver.engine(getApplicationContext())
				.call(ObdeRelActivity.calledvoip, true);
				break;
			default:
				break;
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// managedQuery ties the cursor to the activity lifecycle; this unfiltered, name-sorted
		// query is what showphone first displays.
		contactCursor = managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
		   null,// 选择条件字节    Selection clause for which rows are included, for example,"display_name = ?"  
		   null, // 条件的参数    Values (as Strings) to match   
		   "display_name COLLATE LOCALIZED ASC "// 排序
		   );
		
	}

	/**
	 * Rebuilds the whole phone screen on every resume, so returning from the friend list or
	 * another activity always lands back on the contact list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showphone(); 
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Detaches the adapter so its getView, which reads contactCursor and the database, is not
		// called while the activity is paused.
		phoneListView.setAdapter(null);
	}
	
	

	/**
	 * Replaces the content view with the friend layout; rows already saved in the local database
	 * are shown at once and the server is asked only for additions, otherwise a progress bar stays
	 * until th_getfriend fills the list.
	 */
	private void showfriend(){
		setContentView(R.layout.friend);
    	phoneListView = (ListView) findViewById(R.id.phone_listView1);
    	progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
    	DBHelper db = new DBHelper(this) ;
    	Cursor cur = db.getfriendlist();
    	if (cur.getCount() > 0) {
    		progressBar1.setVisibility(View.INVISIBLE);
    		// Cleared before reading so repeated toggles do not append the same friends twice.
    		listdata.clear();
    		while (cur.moveToNext()) {
				String name = cur.getString(1);
				String number = cur.getString(2);
				
				Map<String, Object> map = new HashMap<String, Object>();
				
				map.put("name", name);
				map.put("number", number);
				
				listdata.add(map);
			}
    		MyAdapter1 adapter1 = new MyAdapter1(getApplicationContext());
    		phoneListView.setAdapter(adapter1);
    		
    		//后台获取
    		th_getfriend2 friend2 = new th_getfriend2();
    		friend2.start();
		}else {
			progressBar1.setVisibility(View.VISIBLE);
			//获取
			th_getfriend getfriend = new th_getfriend();
			getfriend.start();
		}
    	// Closed here right after reading, even though the fetch thread opens its own DBHelper.
    	cur.close();
    	db.close();
	}

	public void clear() {
		edt_search.setText( "");
	}
	
	
	/**
	 * Inflates the phone layout and wires the search box, clear button, toggle and row clicks; it
	 * must run after onCreate, since it reads column indexes from contactCursor.
	 */
	public void showphone(){
		setContentView(R.layout.phone);
		
		mNumberColumnIndex = contactCursor.getColumnIndex("data1");
		mNameColumnIndex = contactCursor.getColumnIndex("display_name");//人名
		
		
		phoneListView = (ListView) findViewById(R.id.phone_listView1);
		edt_search = (EditText) findViewById(R.id.edt_search);
		chkbook = (ToggleButton) findViewById(R.id.chkbook);
		chkbook.setOnClickListener(this);
		ImageButton btn_clear = (ImageButton) findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					edt_search.setText("");
			}

	});
		
		// run() is called directly instead of start(), so the adapter is built on the UI thread
		// before the listeners below are attached.
		Th_showview th_showview = new Th_showview();
		th_showview.run();
		
		
	  phoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		  public void onItemClick(AdapterView<?> parent, View view, int position,long id){
			  if (parent == phoneListView) {  
			       // Toggles the tapped row and switches off any other open row; e.g. with row 1
			       // open, tapping row 2 leaves only row 2 open, and tapping row 2 again closes
			       // it.
			       for (int i = 0; i < checkedItems.length; i++) {  
			       if (i == position) {  
			         checkedItems[i] = !checkedItems[i];    
			        } 
			       else if (checkedItems[i]) {  
			         checkedItems[i] = false;  
			        }  
			       }  
			       // 当用户选择了某项后，通知listview数据已经改变。  
			       ((BaseAdapter) phoneListView.getAdapter()).notifyDataSetChanged();   
			      }        
			}
		  });
	  
		edt_search.addTextChangedListener(new TextWatcher(){  
		    public void afterTextChanged(Editable s) { 
		    	
		    	
		    	} 
		   public void beforeTextChanged(CharSequence s, int start, int count,int after) {

				} 
		   public void onTextChanged(CharSequence s, int start, int before,
				 int count) {
		    	
					// Any non-empty text is wrapped as "%text%" and matched against the number
					// first, then the contact's sort key, then the display name, taking the first
					// query that returns rows; e.g. "138" finds numbers containing 138.
					if (!edt_search.getText().toString().equals("") && edt_search.getText() != null) {
						
						String nei = "%"+edt_search.getText().toString()+"%";
						contactCursor = managedQuery(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								PROJECTION, 
								"data1 like ? ", 
								(new String[] { nei }), 
								"display_name COLLATE LOCALIZED ASC ");
						
						if (contactCursor.getCount() == 0) {
							contactCursor = managedQuery(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									PROJECTION, 
									" sort_key like ? ", 
									(new String[] { nei }), 
									"display_name COLLATE LOCALIZED ASC ");
						}
						if (contactCursor.getCount() == 0) {
							contactCursor = managedQuery(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									PROJECTION, 
									"display_name like ? ", 
									(new String[] { nei }), 
									"display_name COLLATE LOCALIZED ASC ");
						}
						
						// Each new cursor needs a new adapter and a new checkedItems array sized
						// to its row count, otherwise getView would index stale flags.
						new Th_showview().run();
						
						
					}else{
						// Empty text restores the full unfiltered contact list.
						contactCursor = managedQuery(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								PROJECTION, 
							   null,// 选择条件字节    Selection clause for which rows are included, for example,"display_name = ?"  
							   null, // 条件的参数    Values (as Strings) to match   
							   "display_name COLLATE LOCALIZED ASC "// 排序
							   );
						new Th_showview().run();
					}
		       }
		   });
	}
	
	@Override
	public void onClick(View v) {
		// The toggle only opens the friend list; nothing here switches back, that happens on the
		// next onResume through showphone.
		if (v == chkbook) {
			showfriend();
		}
	}
	
	/**
	 * Builds a MyAdapter_phone over the current contactCursor, resets every row flag to false and
	 * installs the adapter; it is only ever run() directly, on the caller's thread.
	 */
	private class Th_showview extends Thread{
		@Override
		public void run() {
			MyAdapter_phone adapter1 = new MyAdapter_phone(phone.this);
			checkedItems = new Boolean[adapter1.getCount()];    
			for (int i = 0; i < checkedItems.length; i++) {
			    checkedItems[i] = false;    
			} 
			phoneListView.setAdapter(adapter1);
		}
	}
	
	/**
	 * Adapter whose rows come straight from the shared contactCursor; getCount follows whatever
	 * cursor the search last assigned.
	 */
	private class MyAdapter_phone extends BaseAdapter {  
		private LayoutInflater mInflater;  
		public MyAdapter_phone(Context context) {  
		 mInflater = LayoutInflater.from(context);  
		}  
		public int getCount() {  
			return contactCursor.getCount();
		}  
		public Object getItem(int position) {  
		 return null;  
		} 
		public long getItemId(int position) {  
		 return 0;  
		} 
		public View getView(final int position , View convertView, ViewGroup parent) {
		 
			// A fresh holder is made each call but replaced by the tagged one when a recycled view
			// is passed in.
			ViewHolder holder = new ViewHolder();
		
		 if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list, null);
		 
		 holder.txt_name = (TextView) convertView.findViewById(R.id.list_txt_name);  
		 holder.txt_number = (TextView) convertView.findViewById(R.id.list_txt_number);  
		 holder.btn_call = (ImageButton) convertView.findViewById(R.id.list_btn_call);  
		 holder.btn_friendButton = (ImageView) convertView.findViewById(R.id.list_friend);  
		 holder.lay_pan = (LinearLayout) convertView.findViewById(R.id.lay_pan);  
		 // Hidden on inflation; the checkedItems test below decides visibility for every row,
		 // recycled or not.
		 holder.lay_pan.setVisibility(View.GONE);
		 convertView.setTag(holder);  
	 
		 }else {
			holder = (ViewHolder) convertView.getTag(); 
		 }
		
		 if (checkedItems[position]) {
			 holder.lay_pan.setVisibility(View.VISIBLE);
		 }else {
			holder.lay_pan.setVisibility(View.GONE); 
		 }
		 
		 
		// The shared cursor is moved to the row position before reading, so name and number always
		// come from that position of the current query.
		if (contactCursor.moveToPosition(position)) {
			holder.txt_name.setText(contactCursor.getString(mNameColumnIndex));
			holder.txt_number.setText(contactCursor.getString(mNumberColumnIndex));
		}
		 
		 // Name and number are read back from the TextViews so the click listeners below capture
		 // this row's values.
		 final String called = (String) holder.txt_number.getText();
		 final String name = (String) holder.txt_name.getText();
		 
		//判断数据库，是否是好友
		 DBHelper db = new DBHelper(getApplicationContext());
		 boolean isFriend = db.friendlistSel(name, called);
		 db.close();
		 if (isFriend) {
			 holder.btn_friendButton.setVisibility(View.VISIBLE);
		}else {
			holder.btn_friendButton.setVisibility(View.INVISIBLE);
		}
		 
		 // Listeners are rebound on every getView because recycled views would otherwise still
		 // call the number of the row they last showed.
		 holder.btn_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
 
				//线程 获取前缀并呼叫
				Th_CallPre callPre = new Th_CallPre(called,name);
				callPre.start();
		  		     
				//延时清空搜索框
				Th_cleardate clear = new Th_cleardate();
				clear.start();
				}

		 });
		 
		 
		 // The activity fields are overwritten for every row drawn, so after a scroll they hold
		 // the views of the last row bound.
		 ly_yq = (LinearLayout) convertView.findViewById(R.id.ly_yq);
		 ly_sq = (LinearLayout) convertView.findViewById(R.id.ly_sq);
		 ly_pt = (LinearLayout) convertView.findViewById(R.id.ly_pt);
		 ly_zq = (LinearLayout) convertView.findViewById(R.id.ly_zq);
		 
		 ly_yq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//线程 去后台获取 邀请信息
				th_getshareinfo getshare = new th_getshareinfo(called);
				getshare.start();
			}
		});
		 
		 ly_sq.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Th_CallPre callPre = new Th_CallPre(called,name);
					callPre.start();
				}
			});
		 
		 // Voip call path: requires Wi-Fi, restarts and re-registers the engine if it is not
		 // registered, and only asks the server for a voip number when the contact is a saved
		 // friend.
		 ly_pt.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					HTTPHelper iswif = new HTTPHelper(phone.this);
					boolean bb = iswif.isWifi();
					if (!bb) {
						DialogHelper.alertDialog(phone.this, "提示", getString(R.string.selfoffline), "确定");
					}else {
						
						if (!Receiver.engine(getApplicationContext())
								.isRegistered()) {
						Receiver.engine(getApplicationContext()).halt();
						Receiver.engine(getApplicationContext()).StartEngine();
						Receiver.engine(getApplicationContext()).register();
						Receiver.engine(getApplicationContext()).registerMore();
					}
					
						DBHelper db = new DBHelper(getApplicationContext());
						boolean isFriend = db.friendlistSel(name, called);
						db.close();
						if (isFriend) {
							//获取 虚拟号码
							th_getvoipstate getvoipstate = new th_getvoipstate();
							getvoipstate.callednum = called;
							getvoipstate.start(); 
						}else{
							DialogHelper.alertDialog(phone.this, "提示", getString(R.string.nofriend), "确定");
						}
					
					}
					
				}
			});
		 
		 ly_zq.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the settings screen with "isshowret" set to "yes".
				Intent intent = new Intent(phone.this, setting.class);//
				intent.putExtra("isshowret", "yes");
				startActivity(intent);
			}
		});
		 
		 return convertView;  
		 }  
	}
	/**
	 * Adapter over listdata for the friend screen; each row's call button asks the server for the
	 * friend's voip number.
	 */
	private class MyAdapter1 extends BaseAdapter {  
		   private LayoutInflater mInflater;  

		   public MyAdapter1(Context context) {  
			 mInflater = LayoutInflater.from(context);  
		   }  
		   public int getCount() {  
			 return listdata.size();  
		   }  
		  
		   public Object getItem(int position) {  
			 return null;  
		   }  
		  
		   public long getItemId(int position) {  
			 return 0;  
		   }  
		  
		   /**
		    * Stored as a field but reassigned at the start of every getView, so it only ever
		    * refers to the row being bound.
		    */
		   ViewHolder holder;
		   
		   public View getView(int position ,View convertView,ViewGroup parent){   
			 
		     //创建一个ViewHolder 引用，用于后面缓存   
			     holder = new ViewHolder();  

		     //如果 convertView为空，我们就给他赋一个布局 并顺便赋个缓  
			 if (convertView == null) {
				 convertView = mInflater.inflate(R.layout.list, null);
				 holder.txt_name = (TextView) convertView.findViewById(R.id.list_txt_name);  
				 holder.txt_number = (TextView) convertView.findViewById(R.id.list_txt_number);  
				 holder.btn_call = (ImageButton) convertView.findViewById(R.id.list_btn_call); 
				 
				 convertView.setTag(holder); // 给View添加一个格外的数据  
			 } else {
				 //如果convertView不为空，取得ViewHolder
				 holder = (ViewHolder) convertView.getTag();
			 }
		     
		     holder.txt_name.setText((String)listdata.get(position).get("name"));//设置名字  
		     holder.txt_number.setText((String)listdata.get(position).get("number"));//电话号码  
		     
		     final String called = (String) holder.txt_number.getText();
		     final String name = (String) holder.txt_name.getText();
		     
		     holder.btn_call.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stores the friend's number and name in ObdeRelActivity before the voip
						// lookup thread starts.
						ObdeRelActivity.calledphone = called;
						ObdeRelActivity.calledname = name;
						
						//线程 获取 voip 号码
						th_getvoipstate getvoipstate = new th_getvoipstate();
						getvoipstate.callednum = called;
						getvoipstate.start();
						
						
					}
			 });
	    
		   
		    return convertView;   
		  }   
		 } 
	
	
	/**
	 * Caches row child views in the view's tag; btn_friendButton and lay_pan are only found by
	 * MyAdapter_phone and stay null for friend rows.
	 */
	public final class ViewHolder {  
		  public TextView txt_name;  
		  public TextView txt_number;
		  public ImageButton btn_call;
		  public ImageView btn_friendButton;
		  public LinearLayout lay_pan;
		}  
   
	/**
	 * Waits two seconds off the UI thread, then asks handler to clear the search box; an interrupt
	 * only cuts the wait short.
	 */
	private class Th_cleardate extends Thread {
		@Override
		public void run() {
			try {
				sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//清空搜索框
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("state", STATE_FINISH);
			msg.setData(bundle);
			phone.this.handler.sendMessage(msg);
		}
	}
	
	/**
	 * Decides how to place a call: with Wi-Fi and a registered engine it asks the server for a
	 * dial prefix and passes it to handler; otherwise it opens callscreen with the number and
	 * name.
	 */
	public class Th_CallPre extends Thread {
		String called;
		String disname;
		public Th_CallPre(String called, String name) {
			this.called = called;
			disname = name;
		}

		@Override
		public void run() {
			super.run();

			Bundle bundle = new Bundle();
			// The message is taken from handler, so both outcomes are handled there, as
			// STATE_ERROR or STATE_LUODI.
			Message msg = handler.obtainMessage();
			
			HTTPHelper httphelp = new HTTPHelper(phone.this);
			if (httphelp.isWifi()) {	
				if (Receiver.engine(getApplicationContext()).isRegistered()) {
					String url = ObdeRelActivity.rooturl
							+ "server/callwifi.aspx?id="
							+ObdeRelActivity.account
							+ "&projectid="
							+ObdeRelActivity.projectid
							+ "&imsi="
							+ObdeRelActivity.imsi
							+ "&imei="
							+ObdeRelActivity.imei;

					HTTPHelper helper = new HTTPHelper(getApplicationContext());
					String ret2 = helper.httppost(url);
					// A null reply or "-1" is treated as a failure and only shows the network
					// error toast.
					if (ret2 == null || ret2.equals("-1")) {
						bundle.putInt("state", STATE_ERROR);
						msg.setData(bundle);
						handler.sendMessage(msg);
					}else {
						bundle.putInt("state", STATE_LUODI);
						bundle.putString("called", called);
						bundle.putString("name", disname);
						bundle.putString("prefix", ret2);
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}else {
					//呼叫
					Intent intent = new Intent(phone.this, callscreen.class);//
					intent.putExtra("called",called);
					intent.putExtra("name",disname);
					// Needed because the activity is started from a worker thread's code path with
					// its own task flag set.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}else {
				//呼叫
				Intent intent = new Intent(phone.this, callscreen.class);//
				intent.putExtra("called",called);
				intent.putExtra("name",disname);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}
	
	
	/**
	 * Loads the friend list from the server when none is stored locally: the decoded reply is
	 * split on "&" into entries and each entry on "@" into name, number and voip, e.g.
	 * "A@1@2&B@3@4" gives two friends.
	 */
	private class th_getfriend extends Thread {

		@Override
		public void run() {

			String url = ObdeRelActivity.rooturl + "server/bookget.aspx?id="
					+ ObdeRelActivity.account + "&projectid=" + ObdeRelActivity.projectid+ "&imsi="
					+ ObdeRelActivity.imsi + "&imei="
					+ ObdeRelActivity.imei;
			DBHelper db = new DBHelper(getApplicationContext());
			HTTPHelper helper = new HTTPHelper(getApplicationContext());
			String ret = helper.httppost(url);
			if (ret != null && !ret.equals("")) {
				String ret1 = encode.decodeUnicode(ret);
				// Cleared only after a non-empty reply, so a failed request leaves the previous
				// rows in place.
				listdata.clear();
				String[] entries = ret1.split("&");
				for (int i = 0; i < entries.length; i++) {
					String[] fields = entries[i].split("@");
					String name = fields[0];
					String number = fields[1];
					String voip = fields[2];
					
					// Entries already stored under the same name and number are not inserted again
					// but are still shown.
					if (!db.friendlistSel(name, number)) {
						db.friendListAdd(name, number, voip);
					}
					
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", name);map.put("number", number);
					
					listdata.add(map);
				}
				
				// The list is only refreshed when at least one entry was parsed; the progress bar
				// stays visible otherwise.
				if (listdata.size() > 0) {
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putInt("state", STATE_GETFRIEND);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
			db.close();
			super.run();
		}
	}
	
	
	/**
	 * Refreshes the friend list shown from the database: it parses the same "&"/"@" reply but adds
	 * to the database and to listdata only entries not stored yet.
	 */
	private class th_getfriend2 extends Thread {

			
			@Override
			public void run() {

				String url = ObdeRelActivity.rooturl + "server/bookget.aspx?id="
						+ ObdeRelActivity.account + "&projectid=" + ObdeRelActivity.projectid+ "&imsi="
						+ ObdeRelActivity.imsi + "&imei="
						+ ObdeRelActivity.imei;
				HTTPHelper helper = new HTTPHelper(getApplicationContext());
				String ret = helper.httppost(url);
				boolean havedata = false;
				DBHelper db = new DBHelper(getApplicationContext());
				if (ret != null && !ret.equals("")) {
					String ret1 = encode.decodeUnicode(ret);
					String[] entries = ret1.split("&");
					for (int i = 0; i < entries.length; i++) {
						String[] fields = entries[i].split("@");
						String name = fields[0];
						String number = fields[1];
						String voip = fields[2];
						if (!db.friendlistSel(name, number)) {
							havedata = true;
							db.friendListAdd(name, number, voip);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("name", name);map.put("number", number);
							listdata.add(map);
						}
						
						// Once any new entry has been found, a refresh message is posted for that
						// entry and for every later entry in the reply.
						if (havedata) {
								Message msg = handler.obtainMessage();
								Bundle bundle = new Bundle();
								bundle.putInt("state", STATE_GETFRIEND);
								msg.setData(bundle);
								handler.sendMessage(msg);
						}
						
					}
					
				}
				db.close();
				super.run();
			}
		}
		
		/**
		 * Fetches invitation text for the tapped contact and hands it, with the contact's number,
		 * to handler_fenxiang to open the SMS composer; a null or "-1" reply does nothing.
		 */
		private class th_getshareinfo extends Thread {

			String callednum = "";
			
			public th_getshareinfo(String called) {
				callednum = called;
			}
			@Override
			public void run() {

				// The project id comes from resources here, not from ObdeRelActivity.projectid.
				String url = ObdeRelActivity.rooturl + "server/shareinfo.aspx?id="
						+ ObdeRelActivity.account 
						 + "&projectid=" + getString(R.string.project_id);
				
				HTTPHelper helper = new HTTPHelper(getApplicationContext());

				String ret = helper.httppost(url);
				if (ret != null && !ret.equals("-1")) {
					
					String ret1 = encode.decodeUnicode(ret);
					Message msg = handler_fenxiang.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putInt("state", STATE_DATA);
					bundle.putString("ret", ret1);
					bundle.putString("number", callednum);
					msg.setData(bundle);
					handler_fenxiang.sendMessage(msg);
					
				}
			}
		};
		
		
		/**
		 * Asks the server for the voip number of callednum, which callers must set before start();
		 * the number is URL-encoded with Uri.encode.
		 */
		public class th_getvoipstate extends Thread {
			
			public String callednum = "";
			
			@Override
			public void run() {
				String url = ObdeRelActivity.rooturl + "server/callvoip.aspx?id="
						+ ObdeRelActivity.account 
						 + "&called=" + Uri.encode(callednum) + "&projectid=" + ObdeRelActivity.projectid
						 + "&imsi=" + ObdeRelActivity.imsi + "&imei=" + ObdeRelActivity.imei;
				HTTPHelper helper = new HTTPHelper(getApplicationContext());
				Message msg = handler1.obtainMessage();
				
				String ret1 = helper.httppost(url);
				// A non-blank reply other than "-1" is the number to dial (STATE_FINISH), "-1"
				// means the contact's channel is offline (STATE_OFFLINE), and a null or blank
				// reply ends in the network error toast.
				if (ret1 != null && !ret1.trim().equals("")) {
					String ret = encode.decodeUnicode(ret1);
					if (!ret.equals("-1")) {
						Bundle bundle = new Bundle();
						bundle.putInt("state", STATE_FINISH);
						bundle.putString("called", ret);
						msg.setData(bundle);
						handler1.sendMessage(msg);
					}else if (ret.equals("-1")) {
						Bundle bundle = new Bundle();
						bundle.putInt("state", STATE_OFFLINE);
						bundle.putString("called", callednum);
						msg.setData(bundle);
						handler1.sendMessage(msg);
					}
				}else {
					Bundle bundle = new Bundle();
					bundle.putInt("state", STATE_ERROR);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		};
		
	
}
