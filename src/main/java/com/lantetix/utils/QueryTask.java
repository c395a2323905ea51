/*
 * Sends a query request to the integral address and converts the reply into one notifyPoints call,
 * carrying the balance on success or 0 otherwise.
 */
package com.lantetix.utils;

import java.io.InputStream;

import com.lantetix.meta.ResponseItem;
import com.lantetix.network.HttpHelper;
import com.lantetix.network.ItemParser;
import com.lantetix.systeminfo.RgLog;

/**
 * Runs on a worker thread and reports the balance through notifyPoints with QUERY_TYPE.
 */
final class QueryTask implements Runnable {
	private PointsManager owner;

	QueryTask(PointsManager pointsManager) {
		owner = pointsManager;
	}

	@Override
	public final void run() {
		try {
			// buildUrl appends "/query" and signs the address read from preferences.
			InputStream in = HttpHelper.openStream(owner.buildUrl(
					owner.getIntegralAddress(), PointsManager.QUERY_TYPE));
			final ItemParser parser = new ItemParser();
			ResponseItem pointsItem = parser.parse(in);
			in.close();
			if (pointsItem == null) {
				owner.notifyPoints(PointsManager.QUERY_TYPE, false, 0L, "网络错误");
				return;
			}
			RgLog.debug("pointsItem" + pointsItem.getPoints());
			String msg = null;
			if (pointsItem.getCode() != null)
				msg = RGUtils.errorMessage(pointsItem.getCode());
			else {
				owner.notifyPoints(PointsManager.QUERY_TYPE, false, 0L, "网络错误");
				return;
			}

			// Success requires a null error message and a non-empty points field, which is parsed
			// as a long; for example, "120" reports 120 with "查询成功" ("query succeeded").
			if (msg == null) {
				if (pointsItem != null && pointsItem.getPoints() != null)
					if (!pointsItem.getPoints().equals(""))
						owner.notifyPoints(PointsManager.QUERY_TYPE, true, Long
								.parseLong(pointsItem.getPoints()), "查询成功");
					else
						owner.notifyPoints(PointsManager.QUERY_TYPE, false, 0L, "网络错误");
				else
					owner.notifyPoints(PointsManager.QUERY_TYPE, false, 0L, "网络错误");
			} else {
				owner.notifyPoints(PointsManager.QUERY_TYPE, false, 0L, msg);
			}

			return;
		} catch (Exception e) {
			owner.notifyPoints(PointsManager.QUERY_TYPE, false, 0L, "网络错误");
			RgLog.logException(e);
		}
	}
}
