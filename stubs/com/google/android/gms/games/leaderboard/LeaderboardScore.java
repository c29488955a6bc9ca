// Stand-in for Play Games' LeaderboardScore: one entry of a leaderboard.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
	String getScoreHolderDisplayName();

	long getRank();

	String getDisplayRank();
}
