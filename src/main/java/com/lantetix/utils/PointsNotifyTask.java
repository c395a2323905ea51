package com.lantetix.utils;

/**
 * Posted to the main-looper handler by PointsManager.notifyPoints. QUERY_TYPE is a query and
 * CONSUME_TYPE a consume; other types call nothing.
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
		case PointsManager.QUERY_TYPE:
			owner.listener.RGQueryCallback(result, amount, returncode);
			break;
		case PointsManager.CONSUME_TYPE:
			owner.listener.RGSpendCallback(result, returncode);
			break;
		}
	}
}
