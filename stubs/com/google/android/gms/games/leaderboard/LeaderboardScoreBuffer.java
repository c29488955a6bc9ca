// Stand-in for Play Games' LeaderboardScoreBuffer: a list of loaded scores.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

public final class LeaderboardScoreBuffer {
	private final List<LeaderboardScore> items;

	public LeaderboardScoreBuffer(List<LeaderboardScore> items) {
		this.items = new ArrayList<>(items);
	}

	public int getCount() {
		return items.size();
	}

	public LeaderboardScore get(int position) {
		return items.get(position);
	}

	/**
	 * Empty here; the real buffer frees its data.
	 */
	public void release() {
	}
}
