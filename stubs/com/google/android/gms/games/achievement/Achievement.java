// Stand-in for Play Games' Achievement: an achievement's id and state as the server knows it.
package com.google.android.gms.games.achievement;

public interface Achievement {
	int STATE_UNLOCKED = 0;
	/**
	 * The real interface also defines STATE_HIDDEN, which this stub lacks.
	 */
	int STATE_REVEALED = 1;

	String getAchievementId();

	int getState();
}
