package com.lanrania.sdk.android.listeners;

public interface OnFullScreenAdListener {
	// Either OnFullScreenAdReady or OnFullScreenAdNoReady is called, depending
	// on whether an Ad is available.
	
	void onFullScreenAdReady();
	
	void onFullScreenAdNoReady();
	
	/**
	 * Reports a failure with a message, apart from the not-ready outcome.
	 */
	void onFullScreenAdFailed(String errorMessage);
}
