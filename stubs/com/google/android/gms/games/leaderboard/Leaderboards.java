// Stand-in for Play Games' Leaderboards API (Games.Leaderboards).
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Leaderboards {
	interface SubmitScoreResult extends Result {
		void release();
	}

	interface LoadScoresResult extends Result {
		LeaderboardScoreBuffer getScores();

		void release();
	}

	PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score);

	PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span,
			int leaderboardCollection, int maxResults, boolean forceReload);
}
