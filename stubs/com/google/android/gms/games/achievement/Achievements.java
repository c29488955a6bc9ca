// Stand-in for Play Games' Achievements API (Games.Achievements).
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Only three of the real API's methods are declared.
 */
public interface Achievements {
	interface LoadAchievementsResult extends Result {
		AchievementBuffer getAchievements();

		void release();
	}

	void unlock(GoogleApiClient client, String id);

	Intent getAchievementsIntent(GoogleApiClient client);

	PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);
}
