package com.lantetix;

/**
 * Callbacks of RGManager. PointsManager posts them to the main looper.
 */
public interface RGListener {
	void RGSpendCallback(boolean success, String description);

	void RGQueryCallback(boolean success, long points, String description);

	void RGLoadSuccessCallback();

	void RGLoadFailedCallback(int code, String description);

	void RGCloseActionCallback();
}
