/*
 * Runs the play screen for one game mode. The host calls updateContent and drawContent each frame:
 * while RUNNING, touches are polled into GameMechanics and the live board is drawn, and once the
 * goal screen is ready the state becomes FINISHED and the end frame is drawn. Each time the screen
 * is shown, initContent does one of three things: starts or restores a round, closes the screen,
 * or just resumes music. The class is also the GameMechanics listener, so it raises the win,
 * game-over and reset dialogs, saves best scores, and feeds a shared Achievement.Stats into the
 * achievement checks. onHide saves the board with a hash and a timestamp for the next visit, then
 * sends the round's analytics.
 */
package com.torderen.plus2048free.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torderen.GDialog;
import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.plus2048free.Dialogs2048;
import com.torderen.plus2048free.GActivity;
import com.torderen.plus2048free.GameProgress;
import com.torderen.plus2048free.GameResources;
import com.torderen.plus2048free.R;
import com.torderen.plus2048free.ScreenFactory;
import com.torderen.plus2048free.state.Achievement;
import com.torderen.plus2048free.state.AppState;
import com.torderen.plus2048free.state.GameMechanics;
import com.torderen.screen.DialogOverlayScreen;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.AppUtils;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.TimedCallbackQueue;

import java.util.ArrayList;

/**
 * startLevel passes this instance to mechanics.start, so the listener callbacks below arrive from
 * the mechanics during play.
 */
public class PlayScreen extends DialogOverlayScreen implements GameMechanics.GameListener {
    private final GameHost host;
    private final GameProgress progress;
    private final AppState prefs;
    private final GameMechanics mechanics;
    private Canvas canvas;
    private AdView adView;
    /**
     * Read by updateContent and drawContent and changed from dialog callbacks; volatile makes each
     * write visible to the next read.
     */
    private volatile LevelStateHolder levelStateHolder = null;
    /**
     * Set when the player picks Main Menu; onHide then clears the saved board instead of saving
     * it.
     */
    private boolean leavingToMenu;
    private long lastPlayedTime;
    /**
     * Prefs key for the time the screen was last hidden; initContent reads it to decide whether to
     * ask about resuming.
     */
    private String timestampKey = "lastPlayedTimestamp";
    /**
     * Achievement inputs gathered during one showing of the screen; initContent replaces it each
     * time.
     */
    private Achievement.Stats stats;

    public PlayScreen(GameHost host) {
        super(host);
        this.host = host;
        this.progress = host.getGame();
        this.prefs = progress.getPrefs();
        this.mechanics = host.getGame().getMechanics();
        this.levelStateHolder = new LevelStateHolder();
        levelStateHolder.setState(LevelState.RUNNING);
        leavingToMenu = false;
    }

    @Override
    public synchronized void updateContent(double deltaTime) {
        // Timed callbacks advance on every frame, whatever the level state.
        timedCallbacks.advance(deltaTime);

        if (levelStateHolder.getState() == LevelState.RUNNING) {
            // Key events are thrown away; only touch events reach the mechanics.
            host.getEvents().clearKeys();
            ArrayList<GRendererView.EventsHandler.TouchEvent> list = host.getEvents().pollTouchEvents();
            mechanics.onTouchEvents(deltaTime, list);
            // Once the goal screen is ready, the state moves to FINISHED, which stops touch
            // polling here and makes drawContent call drawEndFrame; interstitials are loaded at
            // that moment.
            if (mechanics.isGoalScreenReady()) {
                this.levelStateHolder.setState(LevelState.FINISHED);
                host.loadInterstitials();
            }
        } else if (levelStateHolder.getState() == LevelState.FINISHED) {
        }
    }

    @Override
    public boolean drawContent(double deltaTime, Bitmap bmp, boolean requiresClear) {

        // The Canvas wraps the first bitmap passed in and is reused afterwards.
        if (canvas == null) {
            canvas = new Canvas(bmp);
        }

        if (levelStateHolder.getState() == LevelState.RUNNING) {
            mechanics.drawFrame(deltaTime, bmp);
        } else if (levelStateHolder.getState() == LevelState.FINISHED) {
            mechanics.drawEndFrame(deltaTime, bmp);
        }

        // Always reports that a frame was drawn.
        return true;
    }

    @Override
    public void initContent() {
        ScreenTools.fadeInLayout(host.getActivity(), R.layout.play);
        // The rewarded video is requested on the UI thread.
        host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.loadRewardedVideo();
            }
        });

        leavingToMenu = false;
        // A new Stats for each showing, so one-shot flags such as isCleared and loseWithout16
        // start over.
        stats = new Achievement.Stats();

        final boolean musicEnabled = prefs.getBoolean("PrefBgMusicEnabled", false);
        // Interstitials are loaded before the dialogs below; setMusic is called on each path once the
        // screen is ready.
        host.loadInterstitials();

        // A fresh session starts a round and may restore a saved board. Otherwise the screen
        // closes if the level has finished or more than an hour (3600000 ms) has passed since
        // levelStartTime. In any other case only the music resumes.
        if (progress.consumeReset()) {
            startLevel();

            // trackGameplayEvent sends this at most once per session.
            progress.trackGameplayEvent("Start Round");

            if (progress.consumeOnceFlag("analyticsFirstModePlayed")) {
                AnalyticsTools.sendEventWithLabel("First Mode Played", "Gameplay", progress.getCurrentMode().name());
            }

            // Set only on the fresh-session path; later showings measure the one-hour limit from
            // here.
            levelStartTime = System.currentTimeMillis();

            // Shown once per install; both the OK callback and the dismiss callback restart music,
            // so music resumes whichever way the dialog closes.
            if (progress.consumeOnceFlag("isFirstEver")) {
                showDialog(new Dialogs2048.PictureDialog(getWinBitmap(),
                        "OK",
                        new GameHost.Callback() {
                            @Override
                            public void run() {
                                progress.playClickSound();
                                GDialog.getInstance().hide(false, false);
                                setMusic(musicEnabled);
                            }
                        },
                        new GameHost.Callback() {
                            @Override
                            public void run() {
                                setMusic(musicEnabled);
                            }
                        }));

            }

            final String savedBoard = prefs.getString(progress.getCurrentMode().savedBoardKey, null);
            final String storedHash = prefs.getString(progress.getCurrentMode().savedBoardHashKey, null);
            // startLevel has already run, so when restoreState returns false the new round simply
            // stays in place.
            final boolean restored = mechanics.restoreState(savedBoard, storedHash);

            if (restored) {
                mechanics.stopAnimations();
                // Ask whether to resume only when the saved game is older than 12 hours
                lastPlayedTime = prefs.getLong(timestampKey, lastPlayedTime);
                if (System.currentTimeMillis() > lastPlayedTime + (43200000L/*12hr*/)) {
                    // Resume keeps the restored board, New Game calls startLevel again, and the
                    // dismiss callback only restores music.
                    showDialog(new Dialogs2048.ListDialog(
                            new String[]{"RESUME GAME?"},
                            null,
                            "Resume",
                            "New Game",
                            new GameHost.Callback() {
                                @Override
                                public void run() {
                                    progress.playClickSound();
                                    GDialog.getInstance().hide(false, false);
                                    setMusic(musicEnabled);
                                }
                            }, new GameHost.Callback() {
                        @Override
                        public void run() {
                            progress.playClickSound();
                            GDialog.getInstance().hide(true, false);
                            startLevel();
                            setMusic(musicEnabled);
                        }
                    }, new GameHost.Callback() {
                        @Override
                        public void run() {
                            setMusic(musicEnabled);
                        }
                    }));
                } else {
                    setMusic(musicEnabled);
                }
            } else {
                setMusic(musicEnabled);
            }
        } else if (levelStateHolder.getState() == LevelState.FINISHED || System.currentTimeMillis() - levelStartTime > 3600000L) {
            host.closeScreen();
        } else {
            setMusic(musicEnabled);
        }

        // Pending timed callbacks are cleared after every branch above.
        timedCallbacks.clearCallbacks();
        setupBannerAd();
    }

    private void setupBannerAd() {
        if (!progress.canShowBanner()) {
            return;
        }

        final FrameLayout frameLayout = host.getActivity().findViewById(R.id.bannerAdFrame);
        if (adView != null) {
            frameLayout.removeAllViews();
            adView.destroy();
        }
        adView = new AdView(host.getActivity());
        adView.setAdSize(AdSize.SMART_BANNER);
        // The remote config picks which of the two banner ad unit ids is used.
        if (host.getRemoteConfig().accept("use_admob_banner2")) {
            adView.setAdUnitId(host.getActivity().getString(R.string.banner_ad_unit_id_v2));
        } else {
            adView.setAdUnitId(host.getActivity().getString(R.string.banner_ad_unit_id_v1));
        }
        frameLayout.addView(adView);

        ScreenTools.runDelayedIfActive(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    AdListener adListener = new AdListener() {
                        @Override
                        public void onAdLoaded() {
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                        }

                        @Override
                        public void onAdOpened() {
                        }

                        @Override
                        public void onAdClosed() {
                        }

                        @Override
                        public void onAdLeftApplication() {

                        }
                    };

                    adView.setAdListener(adListener);
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                            .addTestDevice("6B2C6EB31EED5C1C4BBE53A7FFD34134")
                            .addTestDevice("7565D4A48881EF456C8827669B91B126")
                            .addTestDevice("C6CCC82926F1D63F0E036CAFF79A41D4");
                    // A failure to load the banner is reported to analytics instead of being
                    // thrown.
                    try {
                        adView.loadAd(adRequestBuilder.build());
                    } catch (Exception e) {
                        AnalyticsTools.reportException(host.getActivity(), e, false);
                    }
                }
            }
        }, 3000, true, host);
    }

    /**
     * Starts a new round with the current mode and this listener, and resets highscoreLogged so
     * the first new best of the round is logged once. Pending callbacks are dropped, and the state
     * returns to RUNNING even after a FINISHED round.
     */
    private void startLevel() {
        mechanics.start(this, progress.getCurrentMode());
        logEvent(Amanotes.LEVEL_START);
        highscoreLogged = false;
        timedCallbacks.clearCallbacks();

        levelStateHolder.setState(LevelState.RUNNING);
    }

    @Override
    public void onHide(boolean forwardAnim) {
        // Music is stopped before anything is saved.
        setMusic(false);
        // Save the timeStamp to cache
        prefs.putLong(timestampKey, System.currentTimeMillis());
        // The board is saved only while the player is mid-round. The serialized board and its hash
        // are written together so initContent can hand both to restoreState.
        if (!leavingToMenu && !mechanics.isGoalScreenReady()) {
            String serialized = mechanics.toJson();
            prefs.putString(progress.getCurrentMode().savedBoardKey, serialized);
            prefs.putString(progress.getCurrentMode().savedBoardHashKey, AppUtils.hashToString(serialized));
        } else { // Reset cached game state if new game was started or we reached the goal
            prefs.putString(progress.getCurrentMode().savedBoardKey, null);
        }

        // Runs on every hide, whether or not a round ended.
        sendRoundStats();

        if (adView != null) {
            FrameLayout frameLayout = host.getActivity().findViewById(R.id.bannerAdFrame);
            if (frameLayout != null) {
                frameLayout.removeAllViews();
            }

            try {
                adView.destroy();
            } catch (Exception e) {
                // It's ok to not properly destroy the adView.
            }
        }

        // Removes the play layout that initContent faded in.
        ScreenTools.removeViewById(host.getActivity(), R.id.play_root);
    }

    private void sendRoundStats() {
        // The key includes the day number, so the settings screen view is sent only on the first
        // hide of each day; later hides that day skip to the ratio events.
        if (progress.consumeOnceFlag("prefPlayedOnADay_" + AppUtils.getDaysSince2000())) {
            Achievement[] boards = progress.getAchievements();
            int unlockedAchievements = 0;
            // The count of unlocked achievements becomes custom dimension 6.
            for (int i = 0; i < boards.length; i++) {
                if (boards[i].isUnlocked()) {
                    unlockedAchievements++;
                }
            }

            Tracker tracker = AnalyticsTools.getInstance().getTracker(AnalyticsTools.Target.APP);
            tracker.setScreenName(ScreenFactory.ScreenName.PLAY.name());
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(1, prefs.getBoolean("prefUndoEnabled", true) ? "enabled" : "disabled")
                    .setCustomDimension(2, prefs.getBoolean("prefAutoMoveEnabled", true) ? "enabled" : "disabled")
                    .setCustomDimension(3, prefs.getBoolean("prefShowTimer", false) ? "on" : "off")
                    .setCustomDimension(4, prefs.getBoolean("prefSoundEnabled", true) ? "on" : "off")
                    .setCustomDimension(5, prefs.getBoolean("PrefBgMusicEnabled", false) ? "on" : "off")
                    .setCustomDimension(6, "" + unlockedAchievements)
                    .setCustomDimension(7, host.isSignedIn() ? "in" : "out")
                    .build());
        }

        // Ratios are scaled by 1000 and truncated to a long; for example, 0.2567 is sent as 256.
        AnalyticsTools.sendEventWithValue("Ratio_Undo_x1000", "Gameplay", null, (long) (1000 * mechanics.getUndoRatio()));
        AnalyticsTools.sendEventWithValue("Ratio_AutoMove_x1000", "Gameplay", null, (long) (1000 * mechanics.getAutoMoveRatio()));

        // Submitted only when the current score equals the stored best for the mode, meaning this
        // round set or tied the best.
        if (mechanics.getScore() == progress.getModeScore(progress.getCurrentMode())) {
            host.submitScore(progress.getCurrentMode().getLeaderboardId(),
                    mechanics.getScore(), false);
        }
    }

    @Override
    public ScreenFactory.ScreenName getScreenName() {
        return ScreenFactory.ScreenName.PLAY;
    }

    @Override
    public boolean onBackPressed(GameHost caller) {
        // While the mechanics are paused, back is consumed here and never reaches the default
        // handling.
        if (mechanics.isPaused()) {
            return true;
        }

        return super.onBackPressed(caller);
    }

    private Bitmap getWinBitmap() {
        // The goal tile picks the badge. Hexagonal modes have 4096 and 256 badges, square modes
        // have 8192, 2048 and 256. Any other value is reported as an exception and falls back to
        // the 2048 badge.
        int index = progress.getCurrentMode().goalTile;

        Bitmap resource = null;
        if (progress.getCurrentMode().hexagonal) {
            if (index == 4096) {
                resource = GameResources.getInstance().hexTile4096Badge;
            } else if (index == 256) {
                resource = GameResources.getInstance().hexTile256Badge;
            }
        } else {
            if (index == 8192) {
                resource = GameResources.getInstance().tile8192Badge;
            } else if (index == 2048) {
                resource = GameResources.getInstance().tile2048Badge;
            } else if (index == 256) {
                resource = GameResources.getInstance().tile256Badge;
            }
        }

        if (resource == null) {
            AnalyticsTools.reportExceptionSafely(host.getActivity(), new IllegalStateException("Invalid win tile. mode: " + progress.getCurrentMode() + ", value: " + index), true);
            resource = GameResources.getInstance().tile2048Badge;
        }
        return resource;
    }

    @Override
    public void playClickSound() {
        progress.playClickSound();
    }

    @Override
    public void setMusic(boolean musicEnabled) {
        // Music plays only if sound is enabled too; for example, with the music preference on and
        // sound off, musicEnabled becomes false.
        musicEnabled = musicEnabled && prefs.isSoundEnabled();
        GameResources gameResources = GameResources.getInstance();
        gameResources.backgroundMusic.updatePlayback(prefs.isSoundEnabled(), musicEnabled, false, 1f);
    }

    @Override
    public int getBestScore(GameMechanics.Mode mode) {
        return progress.getModeScore(mode);
    }

    @Override
    public void saveBestScore(int score, GameMechanics.Mode mode) {
        // Only the first new best in a round is logged, with that score; later saves in the same
        // round are stored without logging.
        if (!highscoreLogged) {
            newHighscore = score;
            logEvent(Amanotes.LEVEL_NEW_HIGHSCORE);
            highscoreLogged = true;
        }

        progress.setModeScore(score, mode);
    }

    @Override
    public void confirmReset() {
        // Show reset game Alert
        showDialog(new Dialogs2048.ListDialog(
                new String[]{"RESET GAME?"},
                "Reset",
                "Cancel", new GameHost.Callback() {
            @Override
            public void run() {
                progress.playClickSound();
                // The round is restarted before the event is sent, and the event is sent only
                // while the host tracks gameplay events.
                GDialog.getInstance().hide(true, false);
                startLevel();
                if (host.isTrackingGameplayEvents()) {
                    AnalyticsTools.sendEventWithLabel("Reset Game", "Gameplay", progress.getCurrentMode().name());
                }
            }
        }, new GameHost.Callback() {
            @Override
            public void run() {
                progress.playClickSound();
                GDialog.getInstance().hide(false, false);
            }
        }));
    }

    @Override
    public void onGoalReached(final GameHost.Task continueTask) {
        logEvent(Amanotes.LEVEL_SOLVED);
        final Bitmap resource = getWinBitmap();
        showDialog(new Dialogs2048.MultilineTextAndPictureDialog(
                Dialogs2048.MultilineTextAndPictureDialog.TextAndPictureDialogType.WON_DIALOG,
                new String[]{"You Win!"},
                resource,
                "Keep Going",
                "Main Menu",
                new GameHost.Callback() {
                    @Override
                    public void run() {
                        progress.playClickSound();
                        GDialog.getInstance().hide(false, false);
                        // updateContent moved the state to FINISHED when the goal screen became
                        // ready, so it must go back to RUNNING before play continues; the dismiss
                        // callback does the same.
                        levelStateHolder.setState(LevelState.RUNNING);
                        continueTask.run();
                    }
                },
                new GameHost.Callback() {
                    @Override
                    public void run() {
                        progress.playClickSound();
                        GDialog.getInstance().hide(true, false);
                        // Makes onHide clear the saved board instead of saving a board that has
                        // already been won.
                        leavingToMenu = true;
                        host.closeScreen();
                    }
                },
                new GameHost.Callback() {
                    @Override
                    public void run() {
                        levelStateHolder.setState(LevelState.RUNNING);
                        continueTask.run();
                    }
                }));
        progress.trackGameplayEvent("Game Won");
    }

    @Override
    public void onGameOver(final GameHost.Task undoEvent, final GameHost.Task videoUndoEvent) {
        logEvent(Amanotes.LEVEL_END);
        this.host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new rewarded video is requested so one may be ready for the next game over.
                host.loadRewardedVideo();
            }
        });
        final boolean undoEnabled = prefs.getBoolean("prefUndoEnabled", true);

        // The video offer appears only when undo is enabled, a rewarded video is ready and the
        // history holds more than two entries; otherwise the plain game-over dialog is used.
        if (undoEnabled && host.isRewardedVideoReady() && mechanics.getHistorySize() > 2) {
            showUndoDialog(undoEvent, videoUndoEvent);
        } else {
            showDialog(new Dialogs2048.ListDialog(
                    new String[]{"GAME OVER!"},
                    mechanics,
                    undoEnabled ? "Undo last move" : "Restart",
                    "Main Menu", new GameHost.Callback() {
                @Override
                public void run() {
                    progress.playClickSound();
                    // With undo enabled, the first button only hides the dialog; with undo
                    // disabled, it restarts the round.
                    if (undoEnabled) {
                        GDialog.getInstance().hide(false, true);
                    } else {
                        GDialog.getInstance().hide(true, false);
                        startLevel();
                    }
                }
            }, new GameHost.Callback() {
                @Override
                public void run() {
                    progress.playClickSound();

                    GDialog.getInstance().hide(true, false);
                    leavingToMenu = true;
                    host.closeScreen();
                }
            }, undoEnabled ? new GameHost.Callback() {
                @Override
                public void run() {
                    levelStateHolder.setState(LevelState.RUNNING);
                    undoEvent.run();
                }
            } : new GameHost.Callback() {
                @Override
                public void run() {
                    GDialog.getInstance().hide(true, false);
                    startLevel();
                }
            }));
        }
        progress.trackGameplayEvent("Game Over");
    }

    private void showUndoDialog(final GameHost.Task undoEvent, final GameHost.Task videoUndoEvent) {
        showDialog(new Dialogs2048.ListDialog(
                new String[]{"Game Over.", "You can UNDO last 5 moves", "by watching a short video."},
                null,
                "Undo 5 moves!",
                "Main Menu", new GameHost.Callback() {
            @Override
            public void run() {
                progress.playClickSound();
                GDialog.getInstance().hide(true, false);
                levelStateHolder.setState(LevelState.RUNNING);
                // The accept button runs the video-backed undo; the dismiss callback below runs
                // the plain undoEvent instead.
                videoUndoEvent.run();
            }
        }, new GameHost.Callback() {
            @Override
            public void run() {
                progress.playClickSound();
                GDialog.getInstance().hide(true, false);
                leavingToMenu = true;
                host.closeScreen();
            }
        }, new GameHost.Callback() {
            @Override
            public void run() {
                levelStateHolder.setState(LevelState.RUNNING);
                undoEvent.run();
            }
        }));
    }

    @Override
    public boolean checkMilestone(int milestone, int prevMilestone) {
        // checkAll returns the newly unlocked achievements. The analytics add 1 for the new tile
        // and subtract 1 for the previous one. For example, going from 512 to 1024 sends +1 for
        // "MODE: 1024" and -1 for "MODE: 512", so "Biggest Tile" tracks current best tiles while
        // "Biggest Tile-total" only grows.
        stats.biggestTile = milestone;
        ArrayList<Integer> newUnlocks = Achievement.checkAll(progress.getAchievements(), stats);
        if (host.isTrackingGameplayEvents()) {
            final String label = progress.getCurrentMode().name() + ": ";
            AnalyticsTools.sendEventWithValue("Biggest Tile", "Gameplay", label + milestone, 1);
            AnalyticsTools.sendEventWithValue("Biggest Tile-total", "Gameplay", label + milestone, 1);
            AnalyticsTools.sendEventWithValue("Biggest Tile", "Gameplay", label + prevMilestone, -1);
        }

        return !newUnlocks.isEmpty();
    }

    @Override
    public boolean checkModeAchievement(GameMechanics.Mode currentMode) {
        boolean needsCheck = false;

        // The first clear in a showing marks the mode solved in prefs; later calls skip this.
        if (!stats.isCleared) {
            stats.isCleared = true;
            progress.markModeSolved(currentMode);
            needsCheck = true;
        }
        boolean solvedAll = true;
        // traverse allModes to check if all modes are solved
        GameMechanics.Mode[] allModes = GameMechanics.Mode.values();
        // solvedAll stays true only if every mode has its solved flag stored.
        for (int i = 0; i < allModes.length; i++) {
            solvedAll = solvedAll && progress.isModeSolved(allModes[i]);
        }
        if (solvedAll) {
            stats.solvedAllModes = true;
            needsCheck = true;
        }

        // checkAll runs only when something changed above; otherwise the method returns false at
        // once.
        return needsCheck && !Achievement.checkAll(progress.getAchievements(), stats).isEmpty();
    }

    @Override
    public boolean countRoundPlayed() {
        // increaseNumTimesPlayed is set only for this one check, then cleared so later checks do not
        // count another game.
        stats.increaseNumTimesPlayed = true;
        if (progress.getCurrentMode().hexagonal) {
            // Once set, isHexagonMode stays true for the rest of this Stats instance.
            stats.isHexagonMode = true;
        }

        ArrayList<Integer> check = Achievement.checkAll(progress.getAchievements(), stats);
        stats.increaseNumTimesPlayed = false;
        return !check.isEmpty();
    }

    @Override
    public boolean checkHighScoreAchievement(int score) {
        // isImproved is true only during this single check, so later checks don't count the
        // improvement again.
        stats.isImproved = true;
        ArrayList<Integer> check = Achievement.checkAll(progress.getAchievements(), stats);
        stats.isImproved = false;
        return !check.isEmpty();
    }

    @Override
    public boolean checkScoreAchievement(int score) {
        stats.score = score;
        return !Achievement.checkAll(progress.getAchievements(), stats).isEmpty();
    }

    @Override
    public boolean checkTileAchievement(int tile) {
        // A tile below 16 (for example 8) triggers the check once per showing; tiles of 16 or
        // more, and repeat calls, return false.
        if (tile < 16) {
            if (!stats.loseWithout16) {
                stats.loseWithout16 = true;
                return !Achievement.checkAll(progress.getAchievements(), stats).isEmpty();
            }
        }

        return false;
    }

    @Override
    public boolean checkWinAchievement(int num256) {
        // Checked only when the 256 count rises above the highest count seen so far.
        if (num256 > stats.num256s) {
            stats.num256s = num256;
            return !Achievement.checkAll(progress.getAchievements(), stats).isEmpty();
        }
        return false;
    }

    @Override
    public boolean isBannerShown() {
        // Follows canShowBanner.
        return progress.canShowBanner();
    }


    private long levelStartTime;
    private enum LevelState {RUNNING, FINISHED}


    /**
     * state is null until the constructor sets RUNNING; setting the same state again changes
     * nothing.
     */
    private class LevelStateHolder {
        private LevelState state = null;

        public LevelState getState() {
            return state;
        }

        public void setState(LevelState newState) {
            if(newState == state) {
                return;  // ignore no changes
            }

            if(newState == LevelState.RUNNING) {

            } else if(newState == LevelState.FINISHED) {

            }

            state = newState;
        }
    }

    /**
     * Advanced in updateContent and cleared by startLevel and initContent.
     */
    private TimedCallbackQueue timedCallbacks = new TimedCallbackQueue();

    private boolean highscoreLogged = false;
    /**
     * Holds the score that logEvent sends with LEVEL_NEW_HIGHSCORE.
     */
    private int newHighscore = 0;

    /**
     * Maps each event to its Firebase Analytics name. Level events go through logEvent and the two
     * ad events through logAdEvent.
     */
    public enum Amanotes {
        LEVEL_START("level_start"),
        LEVEL_SOLVED("level_solved"),
        LEVEL_END("level_end"),
        LEVEL_NEW_HIGHSCORE("level_new_highscore"),
        INTERSTITIAL_SHOWN("fullads_show"),
        REWARDEDVIDEO_SHOWN("videoads_show");

        public final String eventName;

        Amanotes(String eventName) {
            this.eventName = eventName;
        }
    }

    private void logEvent(Amanotes event) {
        Bundle params = new Bundle();

        final GameMechanics.Mode mode = progress.getCurrentMode();
        // Mode name without its five-character prefix
        final String adjustedModeName = mode.toString().substring(5).replaceAll("RECT", "RECTANGLE");
        params.putString("level_name", adjustedModeName);
        // The mode's ordinal is sent as the level index.
        params.putInt("level_index", progress.getCurrentMode().ordinal());

        if (event == Amanotes.LEVEL_NEW_HIGHSCORE) {
            params.putInt("level_new_highscore", newHighscore);
        }

        // Any exception from Firebase is ignored, so analytics never interrupts play.
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(GActivity.getInstance());
            firebaseAnalytics.logEvent(event.eventName, params);
        } catch (Exception ignore) {
        }
    }

    /**
     * Only the two ad events are accepted, with empty parameters; any other event throws
     * IllegalStateException before anything is logged.
     */
    public static void logAdEvent(Amanotes event) {
        if (event != Amanotes.INTERSTITIAL_SHOWN && event != Amanotes.REWARDEDVIDEO_SHOWN) {
            throw new IllegalStateException("incorrect event sent to function");
        }

        Bundle params = new Bundle();

        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(GActivity.getInstance());
            firebaseAnalytics.logEvent(event.eventName, params);
        } catch (Exception ignore) {
        }
    }

}
