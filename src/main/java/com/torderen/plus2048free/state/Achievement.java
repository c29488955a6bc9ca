/*
 * Models one unlockable achievement whose unlocked flag is persisted in AppState under its
 * preference key and read back in the constructor. createAll builds the fixed 22-entry set as
 * anonymous subclasses, each deciding in checkStats from a per-game Stats record whether to call
 * setUnlocked. Counting tiers keep a running counter under key + "_PROGRESS" and expose it through
 * progressText. checkAll runs checkStats only on locked entries and returns the positions that
 * became unlocked, while setUnlocked persists the change, reports it and calls the onUnlockChanged
 * hook. createAll also gives each entry a Play Games id and indexes it in the static registry.
 */
package com.torderen.plus2048free.state;

import android.graphics.Bitmap;

import com.torderen.GameHost;
import com.torderen.plus2048free.GActivity;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class Achievement {
    private final String prefKey;
    private final String title;
    private final String description;
    private Bitmap icon;
    private final int id;
    private Bitmap largeIcon;
    /**
     * Null means no progress line; counting tiers set it only while they are the tier in progress.
     */
    private String progressText = null;
    private boolean unlocked;

    /**
     * Keyed by Play Games id and filled by createAll; shared by all instances.
     */
    public static final HashMap<String, Achievement> registry = new HashMap<>();
    private String playGamesId;

    /**
     * Matched by position to createAll's array, so its 22 entries must line up with the 22
     * achievements in their build order.
     */
    private static final String[] playGamesIds = new String[]{
            "CggI0tGHlSIQAhAB", "CggI0tGHlSIQAhAC", "CggI0tGHlSIQAhAD", "CggI0tGHlSIQAhAE",
            "CggI0tGHlSIQAhAF", "CggI0tGHlSIQAhAG", "CggI0tGHlSIQAhAH", "CggI0tGHlSIQAhAI",
            "CggI0tGHlSIQAhAJ", "CggI0tGHlSIQAhAK", "CggI0tGHlSIQAhAL", "CggI0tGHlSIQAhAM",
            "CggI0tGHlSIQAhAN", "CggI0tGHlSIQAhAO", "CggI0tGHlSIQAhAP", "CggI0tGHlSIQAhAQ",
            "CggI0tGHlSIQAhAR", "CggI0tGHlSIQAhAS", "CggI0tGHlSIQAhAT", "CggI0tGHlSIQAhAU",
            "CggI0tGHlSIQAhAV", "CggI0tGHlSIQAhAW",
    };

    /**
     * AppState must already be initialized, since getInstance throws otherwise. refreshProgress runs
     * here before subclass fields are set, so overrides should read only captured locals.
     */
    public Achievement(String title, String desc, String key, int id) {
        this.title = title;
        this.description = desc;
        this.prefKey = key;
        this.id = id;
        // The unlock state is restored from the preferences on construction and defaults to
        // locked.
        unlocked = AppState.getInstance().getBoolean(prefKey, false);
        refreshProgress();
    }

    public Achievement(String title, String desc, int id) {
        // The key is built from the position, so position 3 gives PREF_ACH_3; stored unlocks and
        // counters follow the key, which stays with an achievement only while createAll keeps its
        // order.
        this(title, desc, "PREF_ACH_" + id, 0);
    }

    public final String getTitle() {
        return title;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Called by checkAll only while the achievement is locked; implementations call
     * setUnlocked(true) once the stats meet the goal.
     */
    public abstract void checkStats(Stats stats);

    /**
     * Icons stay null until set; AchievementScreen reads the large icon's size unconditionally, so
     * it must be set before a screen is built for this achievement.
     */
    public final void setIcons(Bitmap icon, Bitmap largeIcon) {
        this.icon = icon;
        this.largeIcon = largeIcon;
    }

    public final String getPrefKey() {
        return prefKey;
    }

    public final Bitmap getIcon() {
        return icon;
    }

    public final Bitmap getLargeIcon() {
        return largeIcon;
    }

    public final String getPlayGamesId() {
        return playGamesId;
    }

    public final boolean isUnlocked() {
        return unlocked;
    }

    /**
     * Persists, reports and notifies only on an actual change. playGamesId is null until createAll
     * assigns it, so changes made before then report a null key.
     */
    public final void setUnlocked(boolean unlocked) {
        if (this.unlocked != unlocked) {
            this.unlocked = unlocked;
            AppState.getInstance().putBoolean(prefKey, unlocked);
            GActivity.getInstance().reportAchievement(playGamesId);
            onUnlockChanged(unlocked);
        }
    }

    public final String getProgressText() {
        return progressText;
    }

    public final void setProgressText(String s) {
        progressText = s;
    }

    /**
     * Runs from the base constructor and again from counting tiers after each counted game.
     */
    public void refreshProgress() {
        // By default does nothing
    }

    /**
     * Runs after the new value has been persisted and reported, and only when the value actually
     * changed.
     */
    public void onUnlockChanged(boolean now) {
        // By default does nothing
    }

    /**
     * With entries 0 and 5 locked and only entry 5 meeting its goal, the result is [5]. Entries
     * already unlocked are skipped, so their counters stop advancing.
     */
    public static ArrayList<Integer> checkAll(Achievement[] achievements, Stats stats) {
        ArrayList<Integer> newlyUnlocked = new ArrayList<>();
        for (int i = 0; i < achievements.length; i++) {
            if (!achievements[i].isUnlocked()) {
                achievements[i].checkStats(stats);
                if (achievements[i].isUnlocked()) newlyUnlocked.add(i);
            }
        }
        return newlyUnlocked;
    }

    public static Achievement[] createAll(final GameHost host) {
        // Positions: 0–1 hexagon, 2–5 play counts, 6 sign-in, 7 six 256 tiles, 8–12 tile values,
        // 13–15 score improvements, 16 all modes, 17 loss without 16, 18–21 scores. The
        // onUnlockChanged loops depend on these ranges.
        Achievement[] achievements = new Achievement[22];
        int ind = 0;

        // HEXAGON MODE
        achievements[ind] = new Achievement("Hexic", "Play hexagon mode", ind++) {
            @Override
            public void checkStats(Stats stats) {
                if (stats.isHexagonMode) setUnlocked(true);
            }
        };
        achievements[ind] = new Achievement("Hexatron", "Solve any hexagon mode", ind++) {
            @Override
            public void checkStats(Stats stats) {
                if (stats.isCleared && stats.isHexagonMode) setUnlocked(true);
            }
        };

        // NUM PLAYED
        final String[] titles = new String[]{"Casual Gamer", "Player", "Challenger", "Destroyer"};
        final int[] requiredPlays = new int[]{10, 20, 50, 100};
        for (int i = 0; i < requiredPlays.length; i++) {
            final int index = i;
            achievements[ind] = new Achievement(titles[i], "Play " + requiredPlays[i] + " times", ind++) {
                @Override
                public void checkStats(Stats stats) {
                    // Only games flagged increaseNumTimesPlayed count; each counted game adds one
                    // to the counter and stores it before comparing.
                    if (!stats.increaseNumTimesPlayed) return;
                    int progress = AppState.getInstance().getInt(getPrefKey() + "_PROGRESS", 0) + 1;
                    AppState.getInstance().putInt(getPrefKey() + "_PROGRESS", progress);
                    // Reaching the requirement unlocks the tier and drops its progress line.
                    if (progress >= requiredPlays[index]) {
                        setUnlocked(true);
                        setProgressText(null);
                    } else {
                        refreshProgress();
                    }
                }

                @Override
                public void refreshProgress() {
                    int progress = AppState.getInstance().getInt(getPrefKey() + "_PROGRESS", 0);
                    // Only the tier in progress shows text. With 30 stored plays, the 50-play tier
                    // shows "Played 30 times", while the 20-play tier (already reached) and the
                    // 100-play tier (30 is below 50) show nothing.
                    if (progress >= requiredPlays[index] || (index!=0 && progress<requiredPlays[index-1])) setProgressText(null);
                    else setProgressText("Played " + progress + " times");
                }

                @Override
                public void onUnlockChanged(boolean now) {
                    if (now) {
                        // Reads the array held by the game, whose positions 2 to 5 are the four
                        // play-count tiers built by this loop.
                        Achievement[] all = host.getGame().getAchievements();
                        // Unlocking a tier raises every play-count tier's counter to at least this
                        // tier's requirement, keeping the higher tiers in step. A counter one play
                        // behind is left: during a play the higher tiers count it after this one.
                        for (int i = 2; i <= 5; i++) {
                            int storedProgress = AppState.getInstance().getInt(all[i].getPrefKey() + "_PROGRESS", 0);
                            if (storedProgress < requiredPlays[index] - 1) {
                                AppState.getInstance().putInt(all[i].getPrefKey() + "_PROGRESS", requiredPlays[index]);
                                all[i].refreshProgress();
                            }
                        }
                    }

                }
            };
        }

        // SIGN IN / HAVE 256
        achievements[ind] = new Achievement("Gamer", "Sign into Google Play Games", ind++) {
            @Override
            public void checkStats(Stats stats) {
                // Unlocks from the host's sign-in state, whatever the stats say.
                if (host.isSignedIn()) setUnlocked(true);
            }
        };
        achievements[ind] = new Achievement("Adventurer", "Have 6 256 tiles on a board", ind++) {
            @Override
            public void checkStats(Stats stats) {
                if (stats.num256s >= 6) setUnlocked(true);
            }
        };

        // KEEP GOING
        final String[] tileTitles = new String[]{"Novice", "Collector", "Mathematician", "Engineer", "Rocket Scientist"};
        final int[] tiles = new int[]{512, 1024, 2048, 4096, 8192};
        for (int i = 0; i < tiles.length; i++) {
            final int index = i;
            achievements[ind] = new Achievement(tileTitles[i], "Create tile " + tiles[i], ind++) {
                @Override
                public void checkStats(Stats stats) {
                    // A game that reaches 2048 unlocks the 512, 1024 and 2048 tiers together in
                    // one checkAll pass.
                    if (stats.biggestTile >= tiles[index]) setUnlocked(true);
                }
            };
        }

        // IMPROVE YOUR SCORE
        final String[] scoreTitles = new String[]{"Improver", "High Scorer", "Perfectionist"};
        final int[] scoreUps = new int[]{5, 10, 20};
        for (int i = 0; i < scoreUps.length; i++) {
            final int index = i;
            achievements[ind] = new Achievement(scoreTitles[i], "Improve your score " + scoreUps[i] + " times", ind++) {
                @Override
                public void checkStats(Stats stats) {
                    // Only games flagged isImproved count; each counted game adds one to this
                    // tier's stored counter.
                    if (!stats.isImproved) return;
                    int progress = AppState.getInstance().getInt(getPrefKey() + "_PROGRESS", 0) + 1;
                    AppState.getInstance().putInt(getPrefKey() + "_PROGRESS", progress);
                    if (progress >= scoreUps[index]) {
                        setUnlocked(true);
                        setProgressText(null);
                    } else {
                        refreshProgress();
                    }
                }

                @Override
                public void refreshProgress() {
                    int progress = AppState.getInstance().getInt(getPrefKey() + "_PROGRESS", 0);
                    // With 7 stored improvements, the 10-improvement tier shows "Improved 7
                    // times", while the 5 tier (reached) and the 20 tier (7 is below 10) show
                    // nothing.
                    if (progress >= scoreUps[index] || (index!=0 && progress<scoreUps[index-1])) setProgressText(null);
                    else setProgressText("Improved " + progress + " times");
                }

                @Override
                public void onUnlockChanged(boolean now) {
                    if (now) {
                        Achievement[] all = host.getGame().getAchievements();
                        // Positions 13 to 15 are the three improvement tiers. A counter more than
                        // one behind this tier's requirement is raised to it: unlocking the 10
                        // tier sets a stored 4 to 10 but leaves a 9, which the same checkAll pass
                        // then counts for the later tier.
                        for (int i = 13; i <= 15; i++) {
                            int storedProgress = AppState.getInstance().getInt(all[i].getPrefKey() + "_PROGRESS", 0);
                            if (storedProgress < scoreUps[index] - 1) {
                                AppState.getInstance().putInt(all[i].getPrefKey() + "_PROGRESS", scoreUps[index]);
                                all[i].refreshProgress();
                            }
                        }
                    }

                }
            };
        }

        // SOLVE ALL MODES / LOSE WITHOUT 16
        achievements[ind] = new Achievement("Explorer", "Solve all modes", ind++) {
            @Override
            public void checkStats(Stats stats) {
                if (stats.solvedAllModes) setUnlocked(true);
            }
        };
        achievements[ind] = new Achievement("Mastermind", "Lose without ever reaching tile 16", ind++) {
            @Override
            public void checkStats(Stats stats) {
                if (stats.loseWithout16) setUnlocked(true);
            }
        };

        // KEEP SCORING
        final String[] titles3 = new String[]{"Rookie", "Master", "Legend", "Ruler of the Universe"};
        final int[] scores = new int[]{10000, 20000, 50000, 100000};

        for (int i = 0; i < scores.length; i++) {
            final int index = i;
            achievements[ind] = new Achievement(titles3[i], "Get score over " + scores[index], ind++) {
                @Override
                public void checkStats(Stats stats) {
                    // The comparison includes equality, and one high-scoring game unlocks every
                    // lower score tier in the same pass.
                    if (stats.score >= scores[index]) setUnlocked(true);
                }
            };
        }

        // Play Games ids are assigned only after all entries exist; the registry is static, so a
        // repeated call replaces entries under the same keys.
        for (int i = 0; i < achievements.length; i++) {
            achievements[i].playGamesId = playGamesIds[i];
            registry.put(playGamesIds[i], achievements[i]);
        }

        return achievements;
    }

    /**
     * Per-game record filled by the caller and read by checkStats; with every field at its default
     * (false or 0), no stats-based goal is met.
     */
    public static class Stats {
        public boolean isHexagonMode;
        public boolean isCleared;
        public boolean increaseNumTimesPlayed;
        public boolean isImproved;
        public int score;
        public int biggestTile;
        public int num256s;
        public boolean solvedAllModes;
        public boolean loseWithout16;

        @Override
        public String toString() {
            return "Stats{" +
                    "isHexagonMode=" + isHexagonMode +
                    ", isCleared=" + isCleared +
                    ", isImproved=" + isImproved +
                    ", increaseNumTimesPlayed=" + increaseNumTimesPlayed +
                    ", num256s=" + num256s +
                    ", biggestTile=" + biggestTile +
                    ", solvedAllModes=" + solvedAllModes +
                    ", score=" + score +
                    ", loseWithout16=" + loseWithout16 +
                    '}';
        }
    }
}
