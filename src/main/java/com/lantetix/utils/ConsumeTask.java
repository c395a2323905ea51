/*
 * Sends a consume request to the integral address and turns the parsed reply into one notifyPoints
 * call. The outcomes are network failure, missing item or code, an error code, or success.
 */
package com.lantetix.utils;

import java.io.IOException;
import java.io.InputStream;

import com.lantetix.meta.ResponseItem;
import com.lantetix.network.HttpHelper;
import com.lantetix.network.ItemParser;
import com.lantetix.systeminfo.RgLog;

/**
 * Runs on a worker thread and reports through notifyPoints with CONSUME_TYPE. The amount passed
 * is always 0.
 */
final class ConsumeTask implements Runnable {
	private PointsManager owner;

	ConsumeTask(PointsManager pointsManager) {
		owner = pointsManager;
	}

	@Override
	public final void run() {
		try {
			// buildUrl appends "/consume" and signs the address read from preferences.
			InputStream in = HttpHelper.openStream(owner.buildUrl(
					owner.getIntegralAddress(), PointsManager.CONSUME_TYPE));
			final ItemParser parser = new ItemParser();
			ResponseItem spendPointsItem = parser.parse(in);
			in.close();
			if (spendPointsItem == null) {
				owner.notifyPoints(PointsManager.CONSUME_TYPE, false, 0, "网络错误");
				return;
			}
			String msg = null;
			if (spendPointsItem.getCode() != null)
				msg = RGUtils.errorMessage(spendPointsItem.getCode());
			else {
				owner.notifyPoints(PointsManager.CONSUME_TYPE, false, 0, "网络错误");
				return;
			}

			// A null error message means the code signals success. Success also requires a
			// non-empty points field; otherwise that value is ignored.
			if (msg == null) {
				if (spendPointsItem != null
						&& spendPointsItem.getPoints() != null)
					if (!spendPointsItem.getPoints().equals(""))
						owner.notifyPoints(PointsManager.CONSUME_TYPE, true, 0, "消费成功");
					else
						owner.notifyPoints(PointsManager.CONSUME_TYPE, false, 0, "网络错误");
				else
					owner.notifyPoints(PointsManager.CONSUME_TYPE, false, 0, "网络错误");
			} else {
				owner.notifyPoints(PointsManager.CONSUME_TYPE, false, 0, msg);
			}

			return;
		} catch (IOException e) {
			owner.notifyPoints(PointsManager.CONSUME_TYPE, false, 0, "网络错误");
			RgLog.logException(e);
		}
	}
}
