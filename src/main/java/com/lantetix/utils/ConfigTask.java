/*
 * Fetches the online config on a worker thread. It decodes the built-in Base64 URL, signs it with
 * the manager's context, appId and key, parses the response, and reports every handled outcome
 * through notifyConfig.
 */
package com.lantetix.utils;

import java.io.IOException;
import java.io.InputStream;

import com.lantetix.meta.ResponseItem;
import com.lantetix.network.ConfigParser;
import com.lantetix.network.HttpHelper;
import com.lantetix.systeminfo.ImageBase64;
import com.lantetix.systeminfo.RgLog;

final class ConfigTask implements Runnable {
	private PointsManager owner;

	ConfigTask(PointsManager pointsManager) {
		owner = pointsManager;
	}

	@Override
	public final void run() {
		try {			
			String url = new String(ImageBase64.decode(RGUtils.CONFIG_URL_ENCODED));
			
			url = RGUtils.signUrl(owner.context,
					url,
					owner.appId,
					owner.key);
			RgLog.debug("configurl:" + url);
			final ConfigParser parser = new ConfigParser();
			InputStream in = HttpHelper.openStream(url);
			ResponseItem configItem = parser.parse(in);
			in.close();
			// A missing item or a missing code both report failure with "其他错误" ("other error") and
			// no item.
			if (configItem == null) {
				RgLog.debug("configItem is null");
				owner.notifyConfig(false, "其他错误", null);
				return;
			}
			String msg = null;
			if (configItem.getCode() != null) {
				msg = RGUtils.errorMessage(configItem.getCode());
			} else {
				owner.notifyConfig(false, "其他错误", null);
				return;
			}

			// errorMessage returning null marks the code as success. Otherwise the item is still
			// passed on, so handleLoadResult can report its numeric code.
			if (msg == null) {
				owner.notifyConfig(true, "获取配置成功", configItem);
				return;
			} else {
				owner.notifyConfig(false, msg, configItem);
				return;
			}
		} catch (IOException e) {
			owner.notifyConfig(false, "网络错误", null);
		}
	}
}
