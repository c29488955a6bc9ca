/*
 * Keeps the player's saved settings and progress in AppState and holds the GameMechanics shared by
 * the screens. The constructor loads the first installed version, the ad flags and the per-mode
 * best scores. After that, the getters and setters keep the in-memory copy and the stored copy in
 * step. Two fields last only for one session: needsReset and trackedEvents. resetSession clears
 * both, so the next consumeReset returns true and each gameplay event can be sent once more.
 * Screens reach prefs, mechanics and achievements through this object rather than building their
 * own.
 */
package com.torderen.plus2048free;

import com.torderen.GameHost;
import com.torderen.plus2048free.state.Achievement;
import com.torderen.plus2048free.state.AppState;
import com.torderen.plus2048free.state.GameMechanics;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.AppUtils;

import java.util.HashSet;

public class GameProgress {

    // Analytics
    HashSet<String> trackedEvents = new HashSet<>();
    private final GameHost app;
    private final AppState prefs;
    private final GameMechanics mechanics;
    private final int firstInstalledVersion;
    private boolean aggressiveFullscreenAds;
    private boolean adsRemoved;
    // For launch from a fresh start
    private boolean needsReset;
    private final Achievement[] achievements;
    private int[] modeScores;

    private GameMechanics.Mode currentMode;
    private long lastSolvedTime;

    public GameProgress(GameHost app) {
        this.app = app;
        this.prefs = AppState.init(app.getActivity());
        this.mechanics = new GameMechanics();

        // -1 means nothing is stored yet. The first run records the current version code, and
        // every later launch reads that stored value, so an upgrade never changes it.
        int version = prefs.getInt("prefFirstInstalledGameVersion", -1);
        if (version == -1) {
            version = app.getVersionCode();
            prefs.putInt("prefFirstInstalledGameVersion", version);
        }
        firstInstalledVersion = version;


        aggressiveFullscreenAds = prefs.getBoolean("prefShowAggressiveFullscreenAds", false);
        adsRemoved = prefs.getBoolean("prefAreAdsRemovedWithIap", false);

        // Starts true so the first consumeReset after construction reports a fresh start.
        needsReset = true;

        achievements = Achievement.createAll(app);
        // One slot per Mode, indexed by ordinal; loadModeScores fills every slot before any getter
        // can run.
        modeScores = new int[GameMechanics.Mode.values().length];
        loadModeScores();

        AppUtils.reportTamperedApp(app);
    }

    public AppState getPrefs() {
        return prefs;
    }

    public GameMechanics getMechanics() {
        return mechanics;
    }

    public Achievement[] getAchievements() {
        return achievements;
    }

    /**
     * Returns true only the first time a key is asked for, because a missing key defaults to true
     * and is then stored as false. For example, "isFirstEver" is true on the first call and false
     * on every later call, including after a restart.
     */
    public boolean consumeOnceFlag(String key) {
        boolean result = prefs.getBoolean("prefTrueOnce_" + key, true);
        if (result) {
            prefs.putBoolean("prefTrueOnce_" + key, false);
        }
        return result;
    }

    public void playClickSound() {
        GameResources gameResources = GameResources.getInstance();
        gameResources.clickSound.play(prefs.isSoundEnabled());
    }

    public boolean isAdsRemoved() {
        return adsRemoved;
    }

    public void setAdsRemoved(boolean adsRemoved) {
        this.adsRemoved = adsRemoved;
        prefs.putBoolean("prefAreAdsRemovedWithIap", adsRemoved);
    }

    /**
     * Banner ads are always disabled.
     */
    public boolean canShowBanner() {
        return false;
    }

    public boolean shouldShowInterstitial() {
        // Both conditions must hold: the purchase has not removed ads, and the remote config does
        // not accept "dont_show_interstitials".
        return !isAdsRemoved() && !app.getRemoteConfig().accept("dont_show_interstitials");
    }

    public void setAggressiveFullscreenAds(boolean aggressiveFullscreenAds) {
        this.aggressiveFullscreenAds = aggressiveFullscreenAds;
        prefs.putBoolean("prefShowAggressiveFullscreenAds", this.aggressiveFullscreenAds);
    }

    public long getInterstitialCooldown() {
        // 120 seconds written in milliseconds, which is 120000.
        return 120 * 1000;
    }

    public void resetSession() {
        needsReset = true;
        trackedEvents.clear();
    }

    /**
     * True once after construction or after each resetSession, then false until the next reset.
     */
    public boolean consumeReset() {
        boolean firstLaunch = false;
        if (needsReset) {
            needsReset = false;
            firstLaunch = true;
        }
        return firstLaunch;
    }

    private void loadModeScores() {
        Integer score;
        for (GameMechanics.Mode mode : GameMechanics.Mode.values()) {
            // Best scores are stored as longs encoded with a checksum; a null decode result is
            // kept as 0.
            score = AppUtils.decodeWithChecksum(prefs.getLong(mode.bestScoreKey, 0L));
            if (score == null) {
                modeScores[mode.ordinal()] = 0;
            } else {
                modeScores[mode.ordinal()] = score;
            }
        }
    }

    public int getModeScore(GameMechanics.Mode mode) {
        return modeScores[mode.ordinal()];
    }

    public void setModeScore(int score, GameMechanics.Mode mode) {
        modeScores[mode.ordinal()] = score;
        // Overwrites with no comparison, so callers must pass only a real new best; memory and
        // prefs are updated together.
        prefs.putLong(mode.bestScoreKey, AppUtils.encodeWithChecksum(score));
    }

    public GameMechanics.Mode getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(GameMechanics.Mode mode) {
        currentMode = mode;
    }


    public void markModeSolved(GameMechanics.Mode mode) {
        prefs.putBoolean("prefModeSolved_" + mode.name(), true);
        // Held in memory only; it stays 0 until a mode is solved while this process is running.
        lastSolvedTime = System.currentTimeMillis();
    }

    public boolean isModeSolved(GameMechanics.Mode mode) {
        return prefs.getBoolean("prefModeSolved_" + mode.name(), false);
    }

    public long getLastSolvedTime() {
        return lastSolvedTime;
    }

    /**
     * Sends each action at most once per session, and only while host.isTrackingGameplayEvents() is true.
     */
    public void trackGameplayEvent(String action) {
        if (app.isTrackingGameplayEvents() && !trackedEvents.contains(action)) {
            // getCurrentMode() must already be set, because name() is called on it.
            AnalyticsTools.sendEventWithLabel(action, "Gameplay", getCurrentMode().name());
            trackedEvents.add(action);
        }
    }
}
