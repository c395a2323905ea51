/*
 * Coordinates the points and config requests. consumePoints and queryPoints each start a thread
 * running a task, and fetchConfig does so only when idle; the tasks read this object's context,
 * appId, key and integral address. The tasks report back through notifyPoints and notifyConfig,
 * which post to a Handler on the main looper, so listener callbacks run on the main thread.
 * loadState blocks new config loads until handleLoadResult resets it. Static pull parsers for
 * query and code replies live here too.
 */
package com.lantetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;

import com.lantetix.RGListener;
import com.lantetix.meta.ResponseItem;
import com.lantetix.reportinfo.data.CodeResult;
import com.lantetix.reportinfo.data.QueryResult;
import com.lantetix.systeminfo.ImageBase64;
import com.lantetix.systeminfo.RgLog;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PointsManager {
	ResponseItem config;
	Context context;
	String appId;
	String key;
	RGListener listener;
	Handler handler;
	OnlineConfigListener configListener;
	/**
	 * Request types passed to buildUrl and notifyPoints; any other value leaves the URL unchanged
	 * and unsigned.
	 */
	static final int QUERY_TYPE = 6;
	static final int CONSUME_TYPE = 7;
	/**
	 * initState and loadingState are the idle and busy values compared with loadState; only the
	 * full constructor sets them.
	 */
	private int initState;
	private int loadingState;
	int loadState;

	public PointsManager() {
	}

	public PointsManager(Context context, String appId, String key,
			RGListener listener) {
		initState = 0;
		loadingState = 1;
		loadState = 0;
		this.context = context;
		this.appId = appId;
		this.key = key;
		this.listener = listener;
		// The handler is bound to the main looper, so tasks posted from worker threads run on the
		// UI thread.
		handler = new Handler(this.context.getMainLooper());
	}

	/**
	 * Reads the tags code, a, kv, k, u and nh case-insensitively and ignores all others. Any parse
	 * or number-format error stops parsing and returns the fields filled so far.
	 */
	public static QueryResult parseQueryResult(InputStream in) {
		QueryResult result = new QueryResult();

		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		try {
			parser.setInput(in, "UTF-8"); // 设置输入流 并指明编码方式
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
					.next()) {
				switch (type) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("code")) {
						result.setCode(Integer.parseInt(parser.nextText()));
					} else if (tag.equalsIgnoreCase("a")) {
						result.setA(Integer.parseInt(parser.nextText()));
					} else if (tag.equalsIgnoreCase("kv")) {
						result.setKv(Integer.parseInt(parser.nextText()));
					} else if (tag.equalsIgnoreCase("k")) {
						result.setK(parser.nextText());
					} else if (tag.equalsIgnoreCase("u")) {
						result.setU(parser.nextText());
					} else if (tag.equalsIgnoreCase("nh")) {
						result.setNh(Integer.parseInt(parser.nextText()));
					}
					break;
				}
			}
		} catch (XmlPullParserException | IOException e) {
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Example: QUERY_TYPE with base "addr" yields the signed form of "addr/query", which is also
	 * logged at error level.
	 */
	String buildUrl(String url, int type) {
		String result = url;
		switch (type) {
		case QUERY_TYPE:
			url = url + "/query";

			url = RGUtils.signUrl(context, url, appId, key);

			result = url;
			RgLog.error("Request_Get" + result);
			break;
		case CONSUME_TYPE:
			url = url + "/consume";

			url = RGUtils.signUrl(context, url, appId, key);

			result = url;

			RgLog.error("Request_Spend" + result);
			break;
		}

		return result;
	}

	/**
	 * Callbacks are dropped when no listener is set at the time of the call; the task itself runs
	 * later on the main thread.
	 */
	void notifyPoints(int type, boolean result, long amount, String returncode) {
		if (listener != null)
			handler.post(new PointsNotifyTask(this, type, result, returncode,
					amount));
	}

	public final ResponseItem getConfig() {
		return config;
	}

	/**
	 * Posted whether or not a listener is set, so handleLoadResult always runs and resets
	 * loadState.
	 */
	void notifyConfig(boolean result, String message, ResponseItem item) {
		handler.post(new ConfigCallbackTask(this, result, message, item));
	}

	/**
	 * Same loop as parseQueryResult, keeping only the code tag.
	 */
	public static CodeResult parseConfigResult(InputStream in) {
		CodeResult result = new CodeResult();

		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		try {
			parser.setInput(in, "UTF-8"); // 设置输入流 并指明编码方式
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
					.next()) {
				switch (type) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("code")) {
						result.setCode(Integer.parseInt(parser.nextText()));
					}
					break;
				}
			}
		} catch (XmlPullParserException | IOException e) {
		} catch (Exception ex) {
		}
		return result;
	}

	public final void setListener(RGListener listener) {
		this.listener = listener;
	}

	/**
	 * Reached through ConfigCallbackTask on the main thread; resetting loadState here lets
	 * fetchConfig start another load. The config is stored even on failure, so getConfig may
	 * return null or an item carrying an error code.
	 */
	void handleLoadResult(boolean result, String msg, ResponseItem config) {
		this.loadState = 0;
		this.config = config;
		if (configListener != null) {
			configListener.onlineConfigCallback(result, msg);
		}

		// On failure the RGListener gets the reply's numeric code and its message, or 14 and
		// "其他错误" ("other error") when there is no code.
		if (!result && listener != null) {
			if (config != null
					&& !TextUtils.isEmpty(config.getCode())) {
				listener.RGLoadFailedCallback(
						Integer.parseInt(config.getCode()),
						RGUtils.errorMessage(config.getCode()));
			} else
				listener.RGLoadFailedCallback(14,
						"其他错误");
		}
	}

	public final void setConfigListener(OnlineConfigListener configListener) {
		this.configListener = configListener;
	}

	public final void consumePoints() {
		new Thread(new ConsumeTask(this)).start();
	}

	public final void queryPoints() {
		new Thread(new QueryTask(this)).start();
	}

	/**
	 * Starts a load only from the idle state; a call made while a load is running does nothing.
	 */
	public final void fetchConfig() {
		RgLog.info("");
		if (loadState == initState) {
			loadState = loadingState;
			new Thread(new ConfigTask(this)).start();
		}
	}

	public String getIntegralAddress() {
		String address = null;
		SharedPreferences pref = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		// A missing or empty "RG_Itgl_Addr" in the "data" preferences is filled with the decoded
		// built-in address; a stored non-empty value takes precedence over it.
		if (((pref.getString("RG_Itgl_Addr", null) == null) || (pref
				.getString("RG_Itgl_Addr", null).equals("")))) {
			SharedPreferences.Editor editor = context.getSharedPreferences(
					"data", Context.MODE_PRIVATE).edit();
			address = new String(ImageBase64.decode(RGUtils.INTEGRAL_ADDRESS_ENCODED));
			editor.putString("RG_Itgl_Addr", address);
			editor.commit();
		}

		// commit writes synchronously, so this re-read sees the value just stored.
		address = pref.getString("RG_Itgl_Addr", null);

		return address;
	}

}
