package com.torderen;

interface Lifecycle {
	void loadRewardedVideo();
	boolean isRewardedVideoReady();

	/**
	 * Shows the rewarded video; the callback runs once the reward is granted.
	 */
	boolean showRewardedAd(GameHost.Callback logicalCallback);
}
