package com.lantetix.utils;

/**
 * Called on the main thread by PointsManager.handleLoadResult when a config load ends.
 */
public interface OnlineConfigListener {
	void onlineConfigCallback(boolean result, String message);
}
