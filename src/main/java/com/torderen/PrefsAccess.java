package com.torderen;

/**
 * Play Games operations: sign-in, achievements and leaderboard scores.
 */
public interface PrefsAccess {
	boolean isSignedIn();
	boolean reportAchievement(String key);
	void submitScore(String leaderboardId, long score, boolean fireForegroundToast);
	void showAchievements();

	void signIn(boolean request, boolean avoidAutoLogin, GameHost.Callback callback);
}
