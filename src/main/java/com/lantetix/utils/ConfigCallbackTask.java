/*
 * Carries a config load outcome to the main thread. notifyConfig posts this task to the
 * main-looper handler, and run forwards the stored values to handleLoadResult.
 */
package com.lantetix.utils;

import com.lantetix.meta.ResponseItem;

final class ConfigCallbackTask implements Runnable {
	private PointsManager owner;
	private boolean success;
	private String message;
	private ResponseItem config;

	ConfigCallbackTask(PointsManager ptMgr, boolean result, String msg,
			ResponseItem config) {
		owner = ptMgr;
		success = result;
		message = msg;
		this.config = config;
	}

	@Override
	public final void run() {
		owner.handleLoadResult(this.success, this.message, this.config);
	}
}
