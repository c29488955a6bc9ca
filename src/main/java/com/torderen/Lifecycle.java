package com.torderen;

interface Lifecycle {
	void onStart();
	boolean onStop2();

	/**
	 * Schedules a callback for the next draw.
	 */
	boolean scheduleOnDraw(GameHost.Callback logicalCallback);
}
