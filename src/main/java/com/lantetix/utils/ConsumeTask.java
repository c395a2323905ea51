package com.lantetix.utils;

import java.io.IOException;
import java.io.InputStream;

import com.lantetix.meta.ResponseItem;
import com.lantetix.network.HttpHelper;
import com.lantetix.network.ItemParser;
import com.lantetix.systeminfo.RgLog;

/**
 * Runs on a worker thread and reports through notifyPoints with type 7. The amount passed is
 * always 0.
 */
final class ConsumeTask implements Runnable {
	private PointsManager owner;

	ConsumeTask(PointsManager pointsManager) {
		owner = pointsManager;
	}

	@Override
	public final void run() {
		try {
			String integral_address_string = owner.getIntegralAddress();
			InputStream in = HttpHelper.openStream(owner.buildUrl(
					integral_address_string, 7));
			final ItemParser parser = new ItemParser();
			ResponseItem mSpendPointsItem = parser.parse(in);
			in.close();
			if (mSpendPointsItem == null) {
				owner.notifyPoints(7, false, 0, "网络错误");
				return;
			}
			String msg = null;
			if (mSpendPointsItem.getCode() != null)
				msg = RGUtils.errorMessage(mSpendPointsItem.getCode());
			else {
				owner.notifyPoints(7, false, 0, "网络错误");
				return;
			}

			// A null message from errorMessage counts as success, but only when the points value
			// is not empty.
			if (msg == null) {
				if (mSpendPointsItem != null
						&& mSpendPointsItem.getPoints() != null)
					if (!mSpendPointsItem.getPoints().equals(""))
						owner.notifyPoints(7, true, 0, "消费成功");
					else
						owner.notifyPoints(7, false, 0, "网络错误");
				else
					owner.notifyPoints(7, false, 0, "网络错误");
			} else {
				owner.notifyPoints(7, false, 0, msg);
			}

			return;
		} catch (IOException e) {
			owner.notifyPoints(7, false, 0, "网络错误");
			RgLog.logException(e);
		}
	}
}
