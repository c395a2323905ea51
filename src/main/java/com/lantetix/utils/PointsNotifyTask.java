package com.lantetix.utils;

/**
 * Posted to the main-looper handler by PointsManager.notifyPoints. Type 6 is a query and type 7
 * a consume; other types call nothing.
 */
final class PointsNotifyTask implements Runnable {
	private PointsManager owner;
	private int type;
	private boolean result;
	private String returncode;
	private long amount;

	PointsNotifyTask(PointsManager owner, int type, boolean result,
			String returncode, long amount) {
		this.owner = owner;
		this.type = type;
		this.result = result;
		this.returncode = returncode;
		this.amount = amount;
	}

	@Override
	public final void run() {
		switch (type) {
		case 6:
			owner.listener.RGQueryCallback(result, amount, returncode);
			break;
		case 7:
			owner.listener.RGSpendCallback(result, returncode);
			break;
		}
	}
}
