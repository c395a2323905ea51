// Stand-in for the offer-wall SDK: one instance keeping a points balance (starting at 0)
// and an offer wall that has no offers.
package cn.waps;

import android.app.AlertDialog;
import android.content.Context;

public class AppConnect {

	private static final String CURRENCY_NAME = "积分";

	private static AppConnect instance;

	private int points;

	private AppConnect() {
	}

	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	public void showOffers(Context context) {
		new AlertDialog.Builder(context)
				.setTitle("积分墙")
				.setMessage("暂无可用的积分任务")
				.setPositiveButton("确定", null)
				.show();
	}

	public void getPoints(UpdatePointsNotifier notifier) {
		int total;
		synchronized (this) {
			total = points;
		}
		if (notifier != null) {
			notifier.getUpdatePoints(CURRENCY_NAME, total);
		}
	}

	public void spendPoints(int amount, UpdatePointsNotifier notifier) {
		int total;
		synchronized (this) {
			if (amount < 0 || amount > points) {
				total = -1;
			} else {
				points -= amount;
				total = points;
			}
		}
		if (notifier == null) {
			return;
		}
		if (total < 0) {
			notifier.getUpdatePointsFailed("积分不足");
		} else {
			notifier.getUpdatePoints(CURRENCY_NAME, total);
		}
	}

	public synchronized void awardPoints(int amount) {
		if (amount > 0) {
			points += amount;
		}
	}
}
