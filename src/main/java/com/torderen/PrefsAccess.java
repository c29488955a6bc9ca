package com.torderen;

/**
 * Play Games operations: sign-in, achievements and leaderboard scores.
 */
public interface PrefsAccess {
	boolean isEnabled();
	boolean reportAchievement(String key);
	void submitScore(String leaderboardId, long score, boolean fireForegroundToast);
	void clearAll();

	void signIn(boolean userInitiated, boolean forceResolve, GameHost.Callback callback);
}
