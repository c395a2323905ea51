/*
 * Shows the most recent call-log entries under a dial pad, narrows them through T9Search as digits
 * are typed, and starts calls and related actions through the SIP engine returned by
 * Receiver.engine. onResume prunes a few call-log rows, then showphone builds the whole screen,
 * and then the status button is set from Wi‑Fi and registration state. Text changes swap the list
 * between MyAdapter, which reads the cursor in c, and MyAdapter1, which reads T9Search.ds, while
 * chk records which single row has its action panel open. Calls, sharing and status checks run on
 * worker threads that report back as Messages carrying an int "state". Three main-looper handlers
 * switch on that value to place the call, show a toast or dialog, clear the field, refresh the
 * status label or open the SMS composer.
 */
package com.ObdeRel;

import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.CallLog.Calls;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.sipdroid.sipua.ui.Receiver;

public class phonelog extends Activity implements OnClickListener {
	TextView txtvw;
	LinearLayout layview2;
	/**
	 * Column positions in the call-log cursor, set in showphone. The requery in the text watcher
	 * asks for the same four columns, so these stay valid when c is replaced.
	 */
	private int mNumberColumnIndex;
	private int mNameColumnIndex;

	private int mDateColumnIndex;
	private int mTypeColumnIndex;
	/**
	 * Today as "yyyy-MM-dd", fixed when showphone runs. MyAdapter measures each call's day against
	 * it with dateDiff.
	 */
	String now = "";
	ProgressBar proDetail;
	TextView textView2;
	ImageButton btn_del;
	ImageButton btnkey;
	/**
	 * Date and time formats built in showphone. MyAdapter splits each call's timestamp with them.
	 */
	SimpleDateFormat sfd, sfd1;
	/**
	 * One flag per list position. The item click handler keeps at most one flag true, and that row
	 * shows its lay_pan panel.
	 */
	private Boolean[] chk;
	ListView ls;
	/**
	 * The field c holds the call-log cursor that MyAdapter counts and reads. It is reassigned when
	 * the dial field is cleared.
	 */
	Cursor c, cc;
	T9Search myserch;
	ListView ly_phonelogLayout;
	/**
	 * Copied once from the T9Search instance in onCreate. MyAdapter1 uses it as the upper bound
	 * when counting entries.
	 */
	private static int iCount;
	LinearLayout ly_yq, ly_sq, ly_zq, ly_pt;
	private Vibrator mVibrator01;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		myserch = new T9Search(this);
		myserch.init();
		iCount = myserch.iCount;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Returns true only when a ConnectivityManager exists and it reports an active network that is
	 * available. A null manager or no active network gives false.
	 */
	public boolean canNetworkUseful(Context act) {
		boolean result = false;

		ConnectivityManager cm = (ConnectivityManager) act
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo networkinfo = cm.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isAvailable()) {
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removes call-log rows whose number is "-1", "-2" or empty before the list is queried, so
		// these rows are not shown. Each call removes at most the first matching row.
		deleteCallLog("-1");
		deleteCallLog("-2");	
		deleteCallLog("");
		// Must run before the btnstate lines below, because showphone inflates the layout and
		// assigns btnstate.
		showphone();
		canNetworkUseful(this);
		HTTPHelper httpHelper = new HTTPHelper(this);
		boolean b = httpHelper.isWifi();
		// Off Wi‑Fi, the SIP engine is halted and unregistered, so the check below then finds it
		// unregistered.
		if (!b) {
			Receiver.engine(getApplicationContext()).halt();
			Receiver.engine(getApplicationContext()).unregister(0);
		}
		if (Receiver.engine(getApplicationContext()).isRegistered()) {
			btnstate.setText("在线");
			btnstate.setTextColor(Color.GREEN);
		} else {
			// After 3 seconds Th_updatestate posts state 4, and handler then reads registration
			// again. This lets a registration still in progress turn the label green.
			Th_updatestate updatestate = new Th_updatestate();
			updatestate.start();
			btnstate.setText("离线");
			btnstate.setTextColor(Color.GRAY);
		}
	}

	/**
	 * Looks up call-log rows whose number equals the argument and deletes the first one by its
	 * _ID. When nothing matches, nothing is deleted. The cursor is closed in both cases.
	 */
	public void deleteCallLog(String incomingNumber) {
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(Calls.CONTENT_URI, null, "number=?",
				new String[] { incomingNumber }, null);
		if (cursor.moveToFirst()) {
			String id = cursor.getString(cursor.getColumnIndex(Calls._ID));
			resolver.delete(Calls.CONTENT_URI, Calls._ID + "=?",
					new String[] { id });
		}
		cursor.close();
	}

	public void cleartext() {
		// The guard skips setText on an empty field. setText fires the TextWatcher, which would
		// otherwise rerun the search and requery.
		if (!edt_phone.getText().toString().equals("")) {
			edt_phone.setText("");
		}
	}

	public boolean textisempty() {
		return edt_phone.getText().toString().trim().equals("");
	}

	public boolean isopen() {
		RelativeLayout lay_key = (RelativeLayout) findViewById(R.id.phone_layout_key);
		// Only View.GONE counts as closed, so INVISIBLE still counts as open.
		return lay_key.getVisibility() != View.GONE;
	}

	/**
	 * open and close switch phone_layout_key between VISIBLE and GONE, which are the two states
	 * isopen tells apart.
	 */
	public void open() {
		RelativeLayout lay_key = (RelativeLayout) findViewById(R.id.phone_layout_key);
		lay_key.setVisibility(View.VISIBLE);
	}

	public void close() {
		RelativeLayout lay_key = (RelativeLayout) findViewById(R.id.phone_layout_key);
		lay_key.setVisibility(View.GONE);
	}

	private void dong() {
	}

	/**
	 * Inflates a fresh layout on each call, which means on every resume. All view fields are
	 * rebound, listeners are attached again and every chk flag is reset, so any expanded row
	 * collapses.
	 */
	public void showphone() {
		setContentView(R.layout.phonelog);
		btnstate = (Button) findViewById(R.id.btnstate);
		// When the engine is not registered, it is halted first, then started, registered and
		// asked to registerMore, in that order. A tap while already registered does nothing.
		btnstate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!Receiver.engine(getApplicationContext()).isRegistered()) {
					Receiver.engine(getApplicationContext()).halt();
					Receiver.engine(getApplicationContext()).StartEngine();
					Receiver.engine(getApplicationContext()).register();
					Receiver.engine(getApplicationContext()).registerMore();
				}
			}

		});
		// The LIMIT is appended to the sort clause, so only the 50 newest calls are loaded here.
		// The requery after clearing the field uses 500.
		c = managedQuery(Calls.CONTENT_URI, new String[] { "date", "number",
				"name", "type" }, null, null, "date DESC LIMIT 50");
		mNumberColumnIndex = c.getColumnIndex(Calls.NUMBER);
		mNameColumnIndex = c.getColumnIndex(Calls.CACHED_NAME);
		mDateColumnIndex = c.getColumnIndex(Calls.DATE);
		mTypeColumnIndex = c.getColumnIndex(Calls.TYPE);
		mVibrator01 = (Vibrator) getApplication().getSystemService(
				Service.VIBRATOR_SERVICE);

		edt_phone = (TextView) findViewById(R.id.edtphone);
		edt_phone.setOnClickListener(this);
		btn_del = (ImageButton) findViewById(R.id.phone_btn_del);
		btn_del.setOnClickListener(this);
		LinearLayout lay = (LinearLayout) findViewById(R.id.lay1);
		lay.setVisibility(View.VISIBLE);
		btnkey = (ImageButton) findViewById(R.id.btnkey);
		btnkey.setOnClickListener(this);
		sfd = new SimpleDateFormat("yyyy-MM-dd");
		sfd1 = new SimpleDateFormat("HH:mm:ss");
		now = sfd.format(new Date());
		ls = (ListView) findViewById(R.id.phone_listView1);
		MyAdapter adapter = new MyAdapter(this);
		chk = new Boolean[2000];
		for (int i = 0; i < chk.length; i++) {
			chk[i] = false;
		}
		ls.setAdapter(adapter);
		// Flips the tapped position's flag and clears every other flag, so at most one panel is
		// open. Tapping row 3 twice sets chk[3] to true and then back to false.
		// notifyDataSetChanged redraws the rows so lay_pan follows the flags.
		ls.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (parent == ls) {
					for (int i = 0; i < chk.length; i++) {
						if (i == position) {
							chk[i] = !chk[i];
						} else {
							if (chk[i]) {
								chk[i] = false;
							}
						}
					}
					((BaseAdapter) ls.getAdapter()).notifyDataSetChanged();
				}
			}
		});
		findViewById(R.id.phone_btn_1).setOnClickListener(this);
		findViewById(R.id.phone_btn_2).setOnClickListener(this);
		findViewById(R.id.phone_btn_3).setOnClickListener(this);
		findViewById(R.id.phone_btn_4).setOnClickListener(this);
		findViewById(R.id.phone_btn_5).setOnClickListener(this);
		findViewById(R.id.phone_btn_6).setOnClickListener(this);
		findViewById(R.id.phone_btn_7).setOnClickListener(this);
		findViewById(R.id.phone_btn_8).setOnClickListener(this);
		findViewById(R.id.phone_btn_9).setOnClickListener(this);
		findViewById(R.id.phone_btn_0).setOnClickListener(this);
		findViewById(R.id.phone_btn_x).setOnClickListener(this);
		findViewById(R.id.phone_btn_J).setOnClickListener(this);
		edt_phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Keeps the length before each edit in ioldlen, which onTextChanged compares
				// against. Typed text uses size 25; afterTextChanged goes back to 20 once the
				// field is blank.
				edt_phone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
				ioldlen = edt_phone.getText().toString().length();
			}

			@Override
			public void afterTextChanged(Editable s) {
				String ss = edt_phone.getText().toString();
				if (ss.trim().equals(""))
					edt_phone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The search mode comes from the change in length. For example, going from "12" to
				// "123" gives 3 - 2 = 1, so mode 1 is used, and a deletion uses mode 0. An equal
				// length runs no search, but the adapter is still replaced.
				if (!edt_phone.getText().toString().equals("")
						&& edt_phone.getText() != null) {
					inowlen = edt_phone.getText().toString().length();
					if (inowlen - ioldlen > 0) {
						myserch.MySearchAlg(1, edt_phone.getText().toString());
					} else if (inowlen - ioldlen < 0) {
						myserch.MySearchAlg(0, edt_phone.getText().toString());
					}
					MyAdapter1 adapter = new MyAdapter1(phonelog.this);
					ls.setAdapter(adapter);
				} else {
					// An empty field resets the search with mode -1 and requeries up to 500 calls.
					// The list then goes back to the cursor-backed MyAdapter.
					myserch.MySearchAlg(-1, edt_phone.getText().toString());
					c = managedQuery(Calls.CONTENT_URI, new String[] { "date",
							"number", "name", "type" }, null, null,
							"date DESC LIMIT 500");
					MyAdapter adapter = new MyAdapter(phonelog.this);
					ls.setAdapter(adapter);
				}
			}
		});
	}

	/**
	 * Shared between the TextWatcher callbacks. beforeTextChanged writes ioldlen, and
	 * onTextChanged writes inowlen and compares the two.
	 */
	int ioldlen = 0, inowlen = 0;

	/**
	 * Whole days from start to end, rounded, so that a 23- or 25-hour day across a daylight-saving
	 * change counts as one. For example, 172,800,000 ms / 86,400,000 = 2. The result is negative
	 * if start is later than end, and 0 if either string fails to parse.
	 */
	public long dateDiff(String startTime, String endTime, String format) {
		SimpleDateFormat sd = new SimpleDateFormat(format);
		long day = 0;
		try {
			day = Math.round((sd.parse(endTime).getTime() - sd.parse(startTime).getTime())
					/ (24 * 60 * 60 * 1000.0));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return day;
	}

	@Override
	public void onClick(View v) {
		// The if-chain matches the three special views by identity. The switch below then matches
		// the dial keys by id.
		if (v == btnkey) {
			// Each tap toggles the key panel between GONE and VISIBLE and swaps the button's
			// drawable to match.
			LinearLayout leykeypan = (LinearLayout) findViewById(R.id.leykeypan);
			int ret_visable = leykeypan.getVisibility();
			if (ret_visable == View.GONE) {
				leykeypan.setVisibility(View.VISIBLE);
				btnkey.setBackgroundResource(R.drawable.btn_keypan);
			} else {
				leykeypan.setVisibility(View.GONE);
				btnkey.setBackgroundResource(R.drawable.btn_keypan2);
			}
		} else if (v == btn_del) {
			dong();
			// The length check keeps subSequence(0, -1) from being called on an empty field. Each
			// tap drops one character, which the TextWatcher sees as a shorter text.
			if (edt_phone.getText().length() > 0) {
				edt_phone.setText(edt_phone.getText().subSequence(0,
						edt_phone.getText().length() - 1));
			}
		} else if (v == edt_phone) {
			String called = edt_phone.getText().toString();
			if (!called.equals("")) {
				dong();
				// When the list shows any row, the number comes from the first visible child, not
				// from the typed text. That row is the top search match after typing. Th_cleardate
				// then empties the field 2 seconds later.
				if (ls.getChildCount() > 0) {
					called = ((TextView) ls.getChildAt(0).findViewById(
							R.id.list_txt_number)).getText().toString();
				}
				Th_CallPre callPre = new Th_CallPre(called, called);
				callPre.start();
				Th_cleardate clear = new Th_cleardate();
				clear.start();
			}
		}
		// Every key appends one character through setText. This fires the TextWatcher, which runs
		// the search in mode 1 and rebuilds the adapter.
		switch (v.getId()) {
		case R.id.phone_btn_1:
			dong();
			edt_phone.setText(edt_phone.getText() + "1");
			break;
		case R.id.phone_btn_2:
			dong();
			edt_phone.setText(edt_phone.getText() + "2");
			break;
		case R.id.phone_btn_3:
			dong();
			edt_phone.setText(edt_phone.getText() + "3");
			break;
		case R.id.phone_btn_4:
			dong();
			edt_phone.setText(edt_phone.getText() + "4");
			break;
		case R.id.phone_btn_5:
			dong();
			edt_phone.setText(edt_phone.getText() + "5");
			break;
		case R.id.phone_btn_6:
			dong();
			edt_phone.setText(edt_phone.getText() + "6");
			break;
		case R.id.phone_btn_7:
			dong();
			edt_phone.setText(edt_phone.getText() + "7");
			break;
		case R.id.phone_btn_8:
			dong();
			edt_phone.setText(edt_phone.getText() + "8");
			break;
		case R.id.phone_btn_9:
			dong();
			edt_phone.setText(edt_phone.getText() + "9");
			break;
		case R.id.phone_btn_x:
			dong();
			edt_phone.setText(edt_phone.getText() + "*");
			break;
		case R.id.phone_btn_0:
			dong();
			edt_phone.setText(edt_phone.getText() + "0");
			break;
		case R.id.phone_btn_J:
			dong();
			edt_phone.setText(edt_phone.getText() + "#");
			break;

		}

	}

	/**
	 * Backs the list with the cursor in c. getCount reads the current cursor, so requerying c and
	 * setting a new adapter changes the row count. getItem and getItemId return placeholders, and
	 * row clicks work by position only.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return c.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		ViewHolder holder;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled row replaces this new holder with the one stored in its tag, so the
			// holder's views always belong to convertView.
			holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listlog, null);

				holder.txt_name = (TextView) convertView
						.findViewById(R.id.list_txt_name);
				holder.txt_number = (TextView) convertView
						.findViewById(R.id.list_txt_number);
				holder.txt_date = (TextView) convertView
						.findViewById(R.id.list_txt_date);
				holder.btn_call = (ImageButton) convertView
						.findViewById(R.id.list_btn_call);
				holder.lay_pan = (LinearLayout) convertView
						.findViewById(R.id.lay_pan);
				holder.btn_friendButton = (ImageView) convertView
						.findViewById(R.id.list_friend);
				holder.lay_pan.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Recycled rows keep their last panel state, so the visibility is set again from chk
			// on every bind.
			if (chk[position]) {
				holder.lay_pan.setVisibility(View.VISIBLE);
			} else {
				holder.lay_pan.setVisibility(View.GONE);
			}

			if (c.moveToPosition(position)) {
				holder.txt_name.setText(c.getString(mNameColumnIndex));
				// When the cached name shows as empty, the number stands in as the display name.
				if (holder.txt_name.getText().equals("")) {
					holder.txt_name.setText(c.getString(mNumberColumnIndex));
				}

				holder.txt_number.setText(c.getString(mNumberColumnIndex));
				// The date column holds epoch milliseconds as text. The call's day is compared
				// with now, so a call dated two days before now gives dd = 2 and the third fixed
				// label. Three days or more shows the full date.
				Date date = new Date(Long.parseLong(c
						.getString(mDateColumnIndex)));
				String day = sfd.format(date);
				String time = sfd1.format(date);
				long dd = dateDiff(day, now, "yyyy-MM-dd");
				if (dd == 0) {
					holder.txt_date.setText("今天    " + time);
				} else if (dd == 1) {
					holder.txt_date.setText("昨天    " + time);
				} else if (dd == 2) {
					holder.txt_date.setText("前天    " + time);
				} else {
					holder.txt_date.setText(day + "  " + time);
				}

				// The type codes 1, 2 and 3 are the call log's incoming, outgoing and missed
				// types. Any other type gets no suffix.
				String type = c.getString(mTypeColumnIndex);
				if (type.equals("1")) {
					holder.txt_date.setText(holder.txt_date.getText()
							.toString() + "(来电)");
				} else if (type.equals("2")) {
					holder.txt_date.setText(holder.txt_date.getText()
							.toString() + "(已拨)");
				} else if (type.equals("3")) {
					holder.txt_date.setText(holder.txt_date.getText()
							.toString() + "(未接)");
				}

			}
			// Read back from the bound views so that every listener below captures this row's
			// number and name.
			final String called = (String) holder.txt_number.getText();
			final String name = (String) holder.txt_name.getText();
			// A DBHelper is opened and closed on each bind to check the friend list. INVISIBLE
			// hides the icon but keeps its space, so rows stay aligned.
			DBHelper db = new DBHelper(getApplicationContext());
			boolean b = db.friendlistSel(name, called);
			db.close();
			if (b) {
				holder.btn_friendButton.setVisibility(View.VISIBLE);
			} else {
				holder.btn_friendButton.setVisibility(View.INVISIBLE);
			}
			holder.btn_call.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts the call and schedules the field to be cleared after 2 seconds.
					Th_CallPre callPre = new Th_CallPre(called, name);
					callPre.start();
					Th_cleardate clear = new Th_cleardate();
					clear.start();
				}
			});

			// These fields are overwritten on every bind. Each listener captures the row's own
			// called and name, not the fields.
			ly_yq = (LinearLayout) convertView.findViewById(R.id.ly_yq);
			ly_sq = (LinearLayout) convertView.findViewById(R.id.ly_sq);
			ly_pt = (LinearLayout) convertView.findViewById(R.id.ly_pt);
			ly_zq = (LinearLayout) convertView.findViewById(R.id.ly_zq);

			ly_yq.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// th_getshareinfo fetches the share text on a worker thread, and
					// handler_fenxiang then opens the SMS composer addressed to this number.
					th_getshareinfo getshare = new th_getshareinfo(called);
					getshare.start();
				}
			});

			ly_sq.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same call path as btn_call, but the field is not cleared.
					Th_CallPre callPre = new Th_CallPre(called, name);
					callPre.start();
				}
			});

			ly_pt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Off Wi‑Fi this only shows the selfoffline dialog. On Wi‑Fi it first brings
					// the engine up with the same sequence the status button uses.
					HTTPHelper iswif = new HTTPHelper(phonelog.this);
					boolean bb = iswif.isWifi();
					if (!bb) {
						DialogHelper.alertDialog(phonelog.this, "提示",
								getString(R.string.selfoffline), "确定");
					} else {
						if (!Receiver.engine(getApplicationContext())
								.isRegistered()) {
							Receiver.engine(getApplicationContext()).halt();
							Receiver.engine(getApplicationContext())
									.StartEngine();
							Receiver.engine(getApplicationContext()).register();
							Receiver.engine(getApplicationContext())
									.registerMore();
						}

						DBHelper db = new DBHelper(
								getApplicationContext());
						// Only numbers found in the friend list go on to the server lookup in
						// th_getvoipstate. Others get the nofriend dialog.
						boolean b = db.friendlistSel(name, called);
						db.close();
						if (b) {
							th_getvoipstate getvoipstate = new th_getvoipstate();
							getvoipstate.callednum = called;
							getvoipstate.start();
						} else {
							DialogHelper.alertDialog(phonelog.this, "提示",
									getString(R.string.nofriend), "确定");
						}
					}
				}
			});

			ly_zq.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(phonelog.this,
							setting.class);
					// The setting screen is opened with "isshowret" set to "yes".
					intent.putExtra("isshowret", "yes");
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Backs the list with T9Search.ds while text is typed. It uses the list layout, which has no
	 * date view.
	 */
	private class MyAdapter1 extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter1(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Counts leading entries up to iCount and stops at the first empty phonenum. With
			// iCount 100 and ds[3].phonenum empty, the count is 3.
			int i = 0;
			for (i = 0; i < iCount; i++) {
				if (T9Search.ds[i].phonenum.equals("")) {
					break;
				}
			}
			return i;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		ViewHolder1 holder1;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			holder1 = new ViewHolder1();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list, null);
				holder1.txt_name = (TextView) convertView
						.findViewById(R.id.list_txt_name);
				holder1.txt_number = (TextView) convertView
						.findViewById(R.id.list_txt_number);

				holder1.btn_call = (ImageButton) convertView
						.findViewById(R.id.list_btn_call);
				holder1.lay_pan = (LinearLayout) convertView
						.findViewById(R.id.lay_pan);
				holder1.btn_friendButton = (ImageView) convertView
						.findViewById(R.id.list_friend);
				holder1.lay_pan.setVisibility(View.GONE);
				convertView.setTag(holder1);
			} else {
				holder1 = (ViewHolder1) convertView.getTag();
			}
			if (chk[position]) {
				holder1.lay_pan.setVisibility(View.VISIBLE);
			} else {
				holder1.lay_pan.setVisibility(View.GONE);
			}

			// Only a non-empty phonenum overwrites the row. Otherwise called and name below keep
			// whatever the view showed before.
			if (!T9Search.ds[position].phonenum.equals("")) {
				holder1.txt_name.setText(T9Search.ds[position].disname);
				holder1.txt_number.setText(T9Search.ds[position].phonenum);
			}

			final String called = (String) holder1.txt_number.getText();
			final String name = (String) holder1.txt_name.getText();
			DBHelper db = new DBHelper(getApplicationContext());
			boolean b = db.friendlistSel(name, called);
			db.close();
			if (b) {
				holder1.btn_friendButton.setVisibility(View.VISIBLE);
			} else {
				holder1.btn_friendButton.setVisibility(View.INVISIBLE);
			}
			holder1.btn_call.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Th_CallPre callPre = new Th_CallPre(called, name);
					callPre.start();
					Th_cleardate clear = new Th_cleardate();
					clear.start();
				}
			});

			ly_yq = (LinearLayout) convertView.findViewById(R.id.ly_yq);
			ly_sq = (LinearLayout) convertView.findViewById(R.id.ly_sq);
			ly_pt = (LinearLayout) convertView.findViewById(R.id.ly_pt);
			ly_zq = (LinearLayout) convertView.findViewById(R.id.ly_zq);

			ly_yq.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					th_getshareinfo getshare = new th_getshareinfo(called);
					getshare.start();
				}
			});

			ly_sq.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Th_CallPre callPre = new Th_CallPre(called, name);
					callPre.start();
				}
			});

			// Unlike the same panel in MyAdapter, this one starts th_getvoipstate without checking
			// the friend list.
			ly_pt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					HTTPHelper iswif = new HTTPHelper(phonelog.this);
					boolean bb = iswif.isWifi();
					if (!bb) {
						DialogHelper.alertDialog(phonelog.this, "提示",
								getString(R.string.selfoffline), "确定");
					} else {
						if (!Receiver.engine(getApplicationContext())
								.isRegistered()) {
							Receiver.engine(getApplicationContext()).halt();
							Receiver.engine(getApplicationContext())
									.StartEngine();
							Receiver.engine(getApplicationContext()).register();
							Receiver.engine(getApplicationContext())
									.registerMore();
						}
						th_getvoipstate getvoipstate = new th_getvoipstate();
						getvoipstate.callednum = called;
						getvoipstate.start();
					}
				}
			});

			ly_zq.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(phonelog.this,
							setting.class);
					intent.putExtra("isshowret", "yes");
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	TextView edt_phone;
	int iprogress = 0;

	/**
	 * callednum must be set before start(), because run reads it once to build the request.
	 */
	public class th_getvoipstate extends Thread {
		public String callednum = "";

		public void run() {
			// Account, project, imsi and imei come from static fields of ObdeRelActivity. Only the
			// called number is passed through Uri.encode.
			String url = ObdeRelActivity.rooturl + "server/callvoip.aspx?id="
					+ ObdeRelActivity.account + "&called=" + Uri.encode(callednum)
					+ "&projectid=" + ObdeRelActivity.projectid + "&imsi="
					+ ObdeRelActivity.imsi + "&imei=" + ObdeRelActivity.imei;
			HTTPHelper helper = new HTTPHelper(getApplicationContext());
			Message msg = handler1.obtainMessage();
			String ret1 = helper.httppost(url);
			if (ret1 != null
					&& !ret1.trim().equals("")) {
				String ret = encode.decodeUnicode(ret1);
				// A decoded reply other than "-1" is treated as the number to dial and goes to
				// handler1 as state 1. A "-1" reply sends state 4 with the original number, which
				// shows the offline dialog.
				if (!ret.equals("-1")) {
					Bundle b = new Bundle();
					b.putInt("state", 1);
					b.putString("called", ret);
					msg.setData(b);
					handler1.sendMessage(msg);
				} else if (ret.equals("-1")) {
					Bundle b = new Bundle();
					b.putInt("state", 4);
					b.putString("called", callednum);
					msg.setData(b);
					handler1.sendMessage(msg);
				}
			} else {
				// A null or blank reply is sent through handler, not handler1. handler's -1 case
				// shows the netexception toast.
				Bundle b = new Bundle();
				b.putInt("state", -1);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}

	}

	/**
	 * Decides how a call is placed. The server path needs both Wi‑Fi and a registered engine.
	 * Otherwise callscreen is started directly with the number and name.
	 */
	public class Th_CallPre extends Thread {
		String called = "";
		String disname = "";

		public Th_CallPre(String called, String name) {
			super();
			this.called = called;
			disname = name;
		}

		public void run() {
			super.run();
			Bundle b = new Bundle();
			Message msg = handler.obtainMessage();
			HTTPHelper httphelp = new HTTPHelper(phonelog.this);
			if (httphelp.isWifi()
					&& Receiver.engine(getApplicationContext()).isRegistered()) {
				String url = ObdeRelActivity.rooturl + "server/callwifi.aspx?id="
						+ ObdeRelActivity.account + "&projectid="
						+ ObdeRelActivity.projectid + "&imsi="
						+ ObdeRelActivity.imsi + "&imei=" + ObdeRelActivity.imei;
				HTTPHelper helper = new HTTPHelper(getApplicationContext());
				String ret = helper.httppost(url);
				// A reply that is present and not "-1" is used as a dial prefix. handler state 0
				// joins it to the number and places the call. A failure gives state -1.
				if (ret != null && !ret.equals("-1")) {
					b.putInt("state", 0);
					b.putString("called", called);
					b.putString("name", disname);
					b.putString("prefix", ret);
					msg.setData(b);
					handler.sendMessage(msg);
				} else {
					b.putInt("state", -1);
					msg.setData(b);
					handler.sendMessage(msg);
				}
			} else {
				Intent intent = new Intent(phonelog.this,
						callscreen.class);
				intent.putExtra("called", called);
				intent.putExtra("name", disname);
				// FLAG_ACTIVITY_NEW_TASK is added to the Intent before callscreen is started from
				// this worker thread.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}
	
	Button btnstate = null;
	/**
	 * Handles only state 3, which th_getshareinfo posts. It opens an ACTION_SENDTO composer for
	 * "smsto:" plus the number, with the decoded reply as the message body.
	 */
	private final Handler handler_fenxiang = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			String called = msg.getData().getString("number");
			switch (state) {
			case 3:
				String ret2 = msg.getData().getString("ret");
				String contextString = "smsto:" + called;
				Uri uri = Uri.parse(contextString);
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				it.putExtra("sms_body", ret2);
				startActivity(it);
				break;
			}
		}
	};
	/**
	 * Runs on the main looper, so its dialogs, toasts and engine calls happen on the UI thread.
	 * State 1 dials the server-returned number as is. State 0 puts "600" in front of the number,
	 * so "123" becomes "600123".
	 */
	private final Handler handler1 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			switch (state) {
			case 1:
				String called1 = msg.getData().getString("called");
				ObdeRelActivity.calledvoip = called1;
				Receiver.engine(getApplicationContext()).call(
						ObdeRelActivity.calledvoip, true);
				break;
			case 0:
				called1 = msg.getData().getString("called");
				String seriviencode1 = "600";
				called1 = seriviencode1 + called1;
				ObdeRelActivity.calledvoip = called1;
				Receiver.engine(getApplicationContext()).call(
						ObdeRelActivity.calledvoip, true);
				break;
			case 4:
				DialogHelper.alertDialog(phonelog.this, "提示",
						getString(R.string.offline), "确定");
				break;
			case 3:
				Toast.makeText(phonelog.this, "服务器异常", Toast.LENGTH_LONG)
						.show();
				break;
			case -1:
				Toast.makeText(phonelog.this, "拨打 voip帐户出错!", Toast.LENGTH_LONG)
						.show();
				break;
			}
		}

	};
	/**
	 * Receives the results of Th_CallPre, Th_cleardate, Th_updatestate and the failure case of
	 * th_getvoipstate, all on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			switch (state) {
			case 0:
				String called = msg.getData().getString("called");
				String name = msg.getData().getString("name");
				String prefix = msg.getData().getString("prefix");
				ObdeRelActivity.calledphone = called;
				// The number dialled is the server prefix followed by the number. A prefix "9"
				// with number "555" dials "9555", while calledphone keeps the plain number.
				ObdeRelActivity.calledvoip = prefix + called;
				ObdeRelActivity.calledname = name;

				Receiver.engine(getApplicationContext()).call(
						ObdeRelActivity.calledvoip, true);
				break;
			case -1:
				Toast.makeText(phonelog.this,
						getString(R.string.netexception), Toast.LENGTH_LONG)
						.show();
				break;
			case 1:
				// Posted 2 seconds after a call starts. cleartext then empties the field, which
				// sends the list back to the full call log.
				cleartext();
				break;
			case 4:
				if (Receiver.engine(getApplicationContext()).isRegistered()) {
					btnstate.setText("在线");
					btnstate.setTextColor(Color.GREEN);
				} else {
					btnstate.setText("离线");
					btnstate.setTextColor(Color.GRAY);
				}
				break;
			}
		}
	};
	/**
	 * Views of one listlog row, kept in the row's tag so a recycled row skips findViewById.
	 */
	public final class ViewHolder {
		public TextView txt_name;
		public TextView txt_number;
		public TextView txt_date;
		public ImageButton btn_call;
		public LinearLayout lay_pan;
		public ImageView btn_friendButton;
	}

	/**
	 * Same as ViewHolder without the date view, for rows of the list layout used by MyAdapter1.
	 */
	public final class ViewHolder1 {
		public TextView txt_name;
		public TextView txt_number;
		public ImageButton btn_call;
		public LinearLayout lay_pan;
		public ImageView btn_friendButton;
	}

	private class Th_updatestate extends Thread {
		public void run() {
			try {
				// The 3-second wait gives registration time before state 4 rereads it. If the
				// thread is interrupted, no message is sent.
				sleep(3000);
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("state", 4);
				msg.setData(b);
				handler.sendMessage(msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private class Th_cleardate extends Thread {
		public void run() {
			try {
				// Unlike Th_updatestate, an interrupted sleep still falls through and posts state
				// 1, so the field is cleared either way.
				sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 1);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	/**
	 * The number is not sent to the server. It is only kept to address the SMS.
	 */
	private class th_getshareinfo extends Thread {
		String callednum = "";

		public th_getshareinfo(String called) {
			callednum = called;
		}

		public void run() {
			// The project id here comes from the project_id string resource, not from
			// ObdeRelActivity.projectid as in the call requests.
			String url = ObdeRelActivity.rooturl + "server/shareinfo.aspx?id="
					+ ObdeRelActivity.account + "&projectid="
					+ getString(R.string.project_id);
			HTTPHelper helper = new HTTPHelper(getApplicationContext());
			String ret = helper.httppost(url);
			// Sharing happens only when there is a reply and it is not "-1". The handler then opens
			// the SMS composer.
			if (ret != null && !ret.equals("-1")) {
				String ret1 = encode.decodeUnicode(ret);
				Message msg = handler_fenxiang.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("state", 3);
				b.putString("ret", ret1);
				b.putString("number", callednum);
				msg.setData(b);
				handler_fenxiang.sendMessage(msg);
			}
		}
	}
}
