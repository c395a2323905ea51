package com.lantetix.utils;

import java.io.InputStream;

import com.lantetix.meta.ResponseItem;
import com.lantetix.network.HttpHelper;
import com.lantetix.network.ItemParser;
import com.lantetix.systeminfo.RgLog;

/**
 * Runs on a worker thread and reports the balance through notifyPoints with type 6.
 */
final class QueryTask implements Runnable {
	private PointsManager owner;

	QueryTask(PointsManager pointsManager) {
		owner = pointsManager;
	}

	@Override
	public final void run() {
		try {
			String integral_address_string = owner.getIntegralAddress();
			InputStream in = HttpHelper.openStream(owner.buildUrl(
					integral_address_string, 6));
			final ItemParser parser = new ItemParser();
			ResponseItem mGetPointsItem = parser.parse(in);
			in.close();
			if (mGetPointsItem == null) {
				owner.notifyPoints(6, false, 0l, "网络错误");
				return;
			}
			RgLog.debug("mGetPointsItem" + mGetPointsItem.getPoints());
			String msg = null;
			if (mGetPointsItem.getCode() != null)
				msg = RGUtils.errorMessage(mGetPointsItem.getCode());
			else {
				owner.notifyPoints(6, false, 0L, "网络错误");
				return;
			}

			// Success needs a null error message and a non-empty points value that parses as a
			// long.
			if (msg == null) {
				if (mGetPointsItem != null && mGetPointsItem.getPoints() != null)
					if (!mGetPointsItem.getPoints().equals(""))
						owner.notifyPoints(6, true, Long
								.parseLong(mGetPointsItem.getPoints()), "查询成功");
					else
						owner.notifyPoints(6, false, 0L, "网络错误");
				else
					owner.notifyPoints(6, false, 0L, "网络错误");
			} else {
				owner.notifyPoints(6, false, 0L, msg);
			}

			return;
		} catch (Exception e) {
			owner.notifyPoints(6, false, 0L, "网络错误");
			RgLog.logException(e);
		}
	}
}
