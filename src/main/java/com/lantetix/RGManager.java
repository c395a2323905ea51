/*
 * Process-wide entry point of the points library. It keeps the app id and key, owns the single
 * PointsManager built in init, and registers itself as that manager's config listener. query and
 * spend are passed straight through. show fetches the config first, and on success
 * onlineConfigCallback opens the signed page through an ACTION_VIEW intent.
 */
package com.lantetix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lantetix.systeminfo.RgLog;
import com.lantetix.utils.OnlineConfigListener;
import com.lantetix.utils.PointsManager;
import com.lantetix.utils.RGUtils;

/**
 * init must be called before the other methods, so that pointsManager is set.
 */
public final class RGManager implements OnlineConfigListener {
	private static RGManager instance = null;
	private Context context;
	private String appId;
	private String key;
	private RGListener listener;
	private PointsManager pointsManager;

	private RGManager() {
	}

	public static RGManager getInstance() {
		if (instance == null) {
			synchronized (RGManager.class) {
				if (instance == null) {
					instance = new RGManager();
				}
			}
		}
		return instance;
	}

	public void init(Context context, String appId, String key) {
		this.context = context;
		this.appId = appId;
		this.key = key;
		// This passes whatever listener setListener stored earlier, which is null if none was set;
		// later setListener calls hand the new one on.
		pointsManager = new PointsManager(context, appId, key, listener);
		pointsManager.setConfigListener(this);
	}

	public void setListener(RGListener l) {
		listener = l;
		// Calling this before init throws NullPointerException, because pointsManager is still
		// null.
		pointsManager.setListener(l);
	}

	public void query() {
		pointsManager.queryPoints();
	}

	public void spend() {
		pointsManager.consumePoints();
	}

	/**
	 * Loads the config first; the offer wall opens in onlineConfigCallback.
	 */
	public void show() {
		pointsManager.fetchConfig();
	}

	@Override
	public void onlineConfigCallback(boolean result, String message) {
		RgLog.debug("加载配置:" + result + " " + message);
		if (!result) {
			// PointsManager.handleLoadResult already calls RGLoadFailedCallback.
			return;
		}
		if (listener != null) {
			listener.RGLoadSuccessCallback();
		}
		// The page address gets appid, the device id and an MD5 sign appended, as RGUtils.signUrl
		// builds them.
		String url = RGUtils.signUrl(context,
				pointsManager.getIntegralAddress() + "/show", appId, key);
		RgLog.debug("showurl:" + url);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// context is the one given to init, which can be the application context, and starting an
		// activity from that requires NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
