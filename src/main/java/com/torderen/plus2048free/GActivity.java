/*
 * Hosts the game on Android and adds screen scaling, remote-config defaults, ad-removal purchases,
 * Play Games syncing and ad pacing. Play time feeds interstitial pacing: onResume stamps
 * lastResumeTime, addPlayTime folds the elapsed span into accumulatedMillis, and tryRunAction
 * shows an interstitial only once getPlayTimeRatio reaches 1, then zeroes the total and raises the
 * threshold. Rewarded video runs through the listener set in onCreate, which keeps
 * rewardedVideoReady current and reloads after each close. showRewardedAd parks a callback that
 * onRewarded later runs. Game-services hooks push local scores and achievements up and pull
 * unlocked achievements down.
 */
package com.torderen.plus2048free;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.torderen.AbGActivity;
import com.torderen.GameHost;
import com.torderen.plus2048free.screen.PlayScreen;
import com.torderen.plus2048free.state.GameMechanics;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.AppUtils;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.iapgooglev3.Inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GActivity extends AbGActivity
{
    /**
     * Reserved Google Play billing test product IDs that answer with fixed canceled, refunded and
     * item-unavailable results.
     */
    public static final String[] testPurchaseStates = new String[]{
        "android.test.canceled",
        "android.test.refunded", "android.test.item_unavailable"};

    private String[] leaderboardIds;

    /**
     * Play time gathered across resume/pause spans since the last reset or shown interstitial; it
     * is compared against playTimeThreshold.
     */
    private volatile long accumulatedMillis = 0;
    /**
     * Wall-clock start of the span not yet added to accumulatedMillis; addPlayTime moves it
     * forward after each addition.
     */
    private volatile long lastResumeTime = 0;
    /**
     * -1 means not yet set; getPlayTimeRatio sets it on first use.
     */
    private volatile long playTimeThreshold = -1;
    /**
     * The first threshold is only this fraction of the interstitial cooldown. With a cooldown of
     * 100000 the first interstitial is allowed after 70000 ms of play, and later ones after the
     * full 100000.
     */
    private final float thresholdFactor = .7f;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Set only by the ad listener; both this flag and isLoaded() must be true before an ad is
     * shown.
     */
    private volatile boolean rewardedVideoReady;

    private long lastAdTime = 0;
    /**
     * Callback to run once the user earns the reward. If the ad closes without a reward it stays
     * set until the next showRewardedAd replaces it.
     */
    GameHost.Callback pendingRewardAction = null;

    /**
     * Returns pixels per density-independent pixel, optionally enlarged for large screens.
     * dimension is in pixels; a value of 800 dip gives 1 + (480 / 480) * 1.2 = 2.2, so the density
     * is multiplied by 2.2. At 320 dip or below the factor stays 1.
     */
    @Override
    public float getScale(final boolean forceHighDpiAwareness,
        final Resources resources, final float dimension)
    {
        // Converting 1 dip yields the device's pixel-per-dip density.
        float densityScale = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());

        if (forceHighDpiAwareness)
        {
            // Converts the pixel dimension back into dips, so the size test works the same on
            // every density.
            final float dip = dimension / densityScale;
            final float fraction =
                (dip > 320f ? 1f + ((dip - 320f) / 480f) * 1.2f : 1f);
            densityScale = fraction * densityScale;
        }

        return densityScale;
    }

    /**
     * Gives achievement i the icons at index i of both icon arrays. Both arrays need at least as
     * many entries as there are achievements, and in the same order, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    @SuppressWarnings("ConstantConditions")
    public void assignAchievementIcons()
    {
        final com.torderen.plus2048free.state.Achievement[] boards = getGame().getAchievements();
        final GameResources gameResourcesInstance
            = GameResources.getInstance();
        for (int i = 0; i < boards.length; i++)
        {
            boards[i].setIcons(gameResourcesInstance.achievementIcons[i],
                gameResourcesInstance.achievementIconsLarge[i]);
        }
    }

    // region Remote Config
    @Override
    protected Map<String, Object> getRemoteConfigDefaults()
    {
        // Builds the fallback values used until remote values arrive. Most are strings, but the
        // two use_admob_* entries are Boolean objects.
        final Map<String, Object> remoteConfigDefaults = new HashMap<>();

        remoteConfigDefaults.put("is_server_param", "false");
        remoteConfigDefaults.put("tmp_test_param", "100");
        remoteConfigDefaults.put("prevent_from_rating_app", "false");
        remoteConfigDefaults.put("dont_show_banners", "false");
        remoteConfigDefaults.put("dont_show_interstitials", "false");
        remoteConfigDefaults.put("interstitials_polite_delay_sec", "150");
        remoteConfigDefaults.put("interstitials_aggressive_delay_sec", "85");
        remoteConfigDefaults.put(
            "interstitials_speed_increase_factor", "0.6");

        // randomly assign this player to the ad test groups
        if (getGame().consumeOnceFlag(
            "randomAdsDistributionsNotInitialized"))
        {
            // Each flag is a coin flip (Math.random() > .5), written only when consumeOnceFlag
            // lets the block run, so a player keeps the same group afterwards.
            getGame().getPrefs().putBoolean(
                "pref_use_admob_banner2_def_val", Math.random() > .5d);
            getGame().getPrefs().putBoolean(
                "pref_use_admob_interstitial2_def_val",
                Math.random() > .5d);
        }

        // Reads the stored groups back; if they were never written, both default to false.
        boolean defaultUseBanner2Value
            = getGame().getPrefs().getBoolean(
            "pref_use_admob_banner2_def_val", false);
        boolean defaultUseInterstitial2Value
            = getGame().getPrefs().getBoolean(
            "pref_use_admob_interstitial2_def_val", false);
        remoteConfigDefaults.put("use_admob_banner2",
            defaultUseBanner2Value);
        remoteConfigDefaults.put("use_admob_interstitial2",
            defaultUseInterstitial2Value);

        return remoteConfigDefaults;
    }
    // endregion

    // region IAPv3
    private final static String oToSpawnDefaultSkuValue
        = new StringBuilder(
        "MIIBIjANBgkqhkiG9w0BAQEFAAO-TODO-CAQKCAQEAwMaPZPcSrbwxbPN/1jwV")
        .append("jU4I5iMVAxls9/t183DqFmq9hJvb1MAg4BglscI4Bccn6Brn")
        .append("RKrhpVnCEpO9ZcYalKeUrBpCi5llhk/eUcD4wvFJKBiVwS")
        .toString();
    private final static String oToSpawnDefaultSkuValue2
        = new StringBuilder(
        "T4aHRMVUMFlz82MFng3Yj81PvKPB4tRDiKSOilwfeQj7u7/gRDh/t/E")
        .append("1AIshnK3TGcCHmA7CghS4hHKtCHxbFloRlNRihoAyoiCGdZOf9Ca/YA6p")
        .append("pm3DG1NkedeMjsh+tlGiEHNzJEzgvCiTcZ9i75f9falzEqnlD")
        .toString();
    private final static String oToSpawnDefaultSkuValue3
        = new StringBuilder(
        "4oEk3Xs59DC")
        .append("H8MpXS1RMQIDAQAB")
        .toString();

    /**
     * Joins the three constant parts in declaration order. Changing the order or any part changes
     * the returned key.
     */
    @Override
    public String getIabPublicKey()
    {
        final StringBuilder sb1 = new StringBuilder(oToSpawnDefaultSkuValue);
        final StringBuilder sb2 = sb1.append(oToSpawnDefaultSkuValue2);
        final StringBuilder sb3 = sb2.append(oToSpawnDefaultSkuValue3);
        return sb3.toString();
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public ArrayList<String> getIapSkus()
    {
        // A single SKU; onPurchaseInventoryLoaded queries the same string, so the two must stay
        // identical.
        final ArrayList<String> skuList = new ArrayList<>();
        skuList.add("com.torderen.----.iap.removeads");
        return skuList;
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public void onPurchaseInventoryLoaded(final Inventory inventory)
    {
        if (inventory.getSkuDetails("com.torderen.----.iap.removeads") != null)
        {
            // do nothing
        }

        // The inventory is authoritative both ways. An owned purchase turns ads off, and a
        // purchase that has disappeared turns them back on and is reported to analytics.
        if (inventory.hasPurchase("com.torderen.----.iap.removeads"))
        {
            getGame().setAdsRemoved(true);
        }
        else
        {
            if (getGame().isAdsRemoved())
            {
                getGame().setAdsRemoved(false);
                AnalyticsTools.sendEvent("Purchased IAP is now gone: ADS_REMOVED");
            }
        }

        // If the SKU has no details, getPrice throws on null. The catch then leaves the stored
        // price as it was.
        try
        {
            final String priceRemoveAds
                = inventory.getSkuDetails(
                "com.torderen.----.iap.removeads"
            ).getPrice();
            final String oToSpawnPriceRemoveAdS
                = AppUtils.formatWithSpace(
                priceRemoveAds);
            getGame().getPrefs().putString(
                "prefIAPPriceRemoveAds",
                oToSpawnPriceRemoveAdS
            );
        }
        catch (Exception exc)
        {
        }
    }
    // endregion

    // region Game Services
    @Override
    protected void onGameReady()
    {
        // Submits a leaderboard score only for modes with a positive score.
        for (final GameMechanics.Mode mode : GameMechanics.Mode.values())
        {
            final int modeScore = getGame().getModeScore(mode);
            if (modeScore > 0)
            {
                submitScore(mode.getLeaderboardId(), modeScore, false);
            }
        }

        // Checked here because the player has just become signed in.
        unlockSignInAchievement();

        // The cast needs the main menu screen to implement ScreenFactory.Refreshable, or it throws
        // ClassCastException.
        if (getCurrentGameScreen().getScreenName() ==
            ScreenFactory.ScreenName.MAIN_MENU)
        {
            // force refresh of the main menu rendering
            ((ScreenFactory.Refreshable)
                getCurrentGameScreen()).refresh();
        }
    }

    public void unlockSignInAchievement()
    {
        // Index 6 must stay in step with the order returned by getAchievements().
        final com.torderen.plus2048free.state.Achievement signInAchievement = getGame().getAchievements()[6];
        // checkStats decides the unlock. The achievement is reported only when that call flips it
        // to unlocked, so an already unlocked one is never reported again.
        if (isSignedIn())
        {
            if (!signInAchievement.isUnlocked())
            {
                signInAchievement.checkStats(null);
                if (signInAchievement.isUnlocked())
                {
                    reportAchievement(signInAchievement.getPlayGamesId());

                    if (getCurrentGameScreen().getScreenName() ==
                        ScreenFactory.ScreenName.MAIN_MENU)
                    {
                        // force refresh of the main menu rendering
                        ((ScreenFactory.Refreshable)
                            getCurrentGameScreen()).refresh();
                    }
                }
            }
        }
    }

    @Override
    protected String[] getLeaderboardIds()
    {
        // Built once and cached. The order of modes here fixes the order of the returned IDs.
        if (leaderboardIds == null)
        {
            leaderboardIds = new String[]{
                GameMechanics.Mode.GRID_RECT_3.getLeaderboardId(),
                GameMechanics.Mode.GRID_RECT_4.getLeaderboardId(),
                GameMechanics.Mode.GRID_RECT_4_CORNERS.getLeaderboardId(),
                GameMechanics.Mode.GRID_RECT_5.getLeaderboardId(),
                GameMechanics.Mode.GRID_RECT_5_MIDDLE.getLeaderboardId(),
                GameMechanics.Mode.GRID_HEX_3.getLeaderboardId(),
                GameMechanics.Mode.GRID_HEX_5.getLeaderboardId()
            };
        }

        return leaderboardIds;
    }

    @Override
    protected void onRankingsUpdated()
    {
    }

    @Override
    public void onAchievementsLoaded(final AchievementBuffer dataBuffer)
    {
        // Syncs the two ways. An achievement unlocked on the server is marked unlocked locally,
        // and one that is only revealed on the server but already unlocked locally is reported up.
        // IDs missing from Achievement.registry are ignored.
        int achievementsUpdatedCount = 0;
        for (int i = 0; i < dataBuffer.getCount(); i++)
        {
            final Achievement next = dataBuffer.get(i);

            if (next.getState() == Achievement.STATE_UNLOCKED)
            {
                final com.torderen.plus2048free.state.Achievement achievement2 =
                    com.torderen.plus2048free.state.Achievement.registry.get(next.getAchievementId());

                if (achievement2 != null && !achievement2.isUnlocked())
                {
                    achievement2.setUnlocked(true);
                    achievementsUpdatedCount++;
                }
            }
            else if (next.getState() == Achievement.STATE_REVEALED)
            {
                final com.torderen.plus2048free.state.Achievement achievement2 =
                    com.torderen.plus2048free.state.Achievement.registry.get(next.getAchievementId());

                if (achievement2 != null && achievement2.isUnlocked())
                {
                    reportAchievement(next.getAchievementId());
                }
            }
        }

        // Only local changes trigger the toast and the main-menu reload; reports sent up do not.
        if (achievementsUpdatedCount > 0)
        {
            ScreenTools.showToast(this, "Updated achievements.");
            if (getCurrentGameScreen().getScreenName().equals(ScreenFactory.ScreenName.MAIN_MENU))
            {
                getCurrentGameScreen().onEnter();
            }
        }
    }

    @Override
    public boolean shouldLoadSnapshot()
    {
        // Snapshot loading is turned off, so the other snapshot hooks below have no work to do.
        return false;
    }

    @Override
    public boolean isRemoteSaveNewer(final String remoteSaveData, final String localSaveData)
    {
        return true;
    }

    @Override
    public void loadSnapshotContent(final String snapshotBody)
    {
    }

    @Override
    public String getSaveData()
    {
        return "";
    }
    // endregion

    // region Google Admob
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before getting the rewarded video instance and loading the first ad.
        MobileAds.initialize(this, getString(R.string.google_ads_app_id));
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener()
        {
            private boolean rewardGranted = false;

            @Override
            public void onRewardedVideoAdLoaded()
            {
                // Sets the ready flag only here; every other callback clears it.
                rewardedVideoReady = true;
            }

            @Override
            public void onRewardedVideoAdOpened()
            {
                // Starts each showing with no reward granted, so onRewarded decides the outcome.
                rewardedVideoReady = false;
                rewardGranted = false;
            }

            @Override
            public void onRewardedVideoStarted()
            {
                PlayScreen.logAdEvent(
                    PlayScreen.Amanotes.REWARDEDVIDEO_SHOWN
                );
                rewardedVideoReady = false;
            }

            @Override
            public void onRewardedVideoAdClosed()
            {
                rewardedVideoReady = false;
                if (rewardGranted)
                {
                    rewardGranted = false;
                }

                // Starts loading the next ad right after each close, so a new one can be ready for
                // the next request.
                GActivity.this.loadRewardedVideo();
            }

            @Override
            public void onRewarded(final RewardItem rewardItem)
            {
                // The pending callback runs at reward time, not at close.
                rewardGranted = true;
                runPendingRewardAction();
            }

            @Override
            public void onRewardedVideoAdLeftApplication()
            {
                rewardGranted = false;
                rewardedVideoReady = false;
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(final int errorCode)
            {
                rewardedVideoReady = false;
                // retry loading after 20 seconds
                ScreenTools.runDelayedIfActive(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The delayed retry is skipped while the activity is not resumed, so
                            // no load is issued in the background.
                            if (isResumed())
                            {
                                GActivity.this.loadRewardedVideo();
                            }
                        }
                    }, 20000, false, GActivity.this
                );
            }

            @Override
            public void onRewardedVideoCompleted()
            {
                rewardedVideoReady = false;
            }
        });

        loadRewardedVideo();
    }

    @Override
    public void onResume()
    {
        // Starts a new play-time span; the pause that follows adds it to the total.
        lastResumeTime = System.currentTimeMillis();

        rewardedVideoAd.resume(this);
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Closes the current span, so time spent paused is never counted as play time.
        rewardedVideoAd.pause(this);
        addPlayTime();
        super.onPause();
    }

    // adds the time since the last resume to the accumulated play time
    private synchronized void addPlayTime()
    {
        // A negative total is treated as zero before the new span is added.
        if (accumulatedMillis < 0)
        {
            accumulatedMillis = 0;
        }
        accumulatedMillis += (System.currentTimeMillis() - lastResumeTime);
        // Moving the start to now stops the same span from being counted twice by later calls.
        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    public void loadInterstitials()
    {
        ScreenTools.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getInterstitialAds().refresh();
            }
        });
    }

    @Override
    public boolean tryRunAction(final GameHost.Callback callback)
    {
        // No interstitial before the threshold is reached; the callback is not run and false is
        // returned.
        if (getPlayTimeRatio() < 1d)
        {
            return false;
        }

        final boolean interstitialShown = showInterstitial(callback);
        if (interstitialShown)
        {
            accumulatedMillis = 0;
            // After the first shown interstitial the threshold rises from 70% to the full
            // cooldown.
            playTimeThreshold = getGame()
                .getInterstitialCooldown();
        }
        return interstitialShown;
    }

    @Override
    public double getPlayTimeRatio()
    {
        // Set lazily because the game's cooldown is needed and is read here on first use.
        if (playTimeThreshold == -1)
        {
            playTimeThreshold = (long) (getGame()
                .getInterstitialCooldown() * thresholdFactor);
        }

        // Folds in the running span first, so the ratio includes time since the last resume. For
        // example, 35000 ms against a 70000 ms threshold gives 0.5.
        addPlayTime();
        return accumulatedMillis / (double) playTimeThreshold;
    }

    @Override
    public synchronized void resetPlayTime()
    {
        addPlayTime();
        accumulatedMillis = 0;
    }

    @Override
    public void loadRewardedVideo()
    {
        // Loads unless an ad is both loaded and flagged ready. A loaded ad that a listener
        // callback has marked not ready is therefore loaded again.
        if (!rewardedVideoAd.isLoaded() || !rewardedVideoReady)
        {
            rewardedVideoAd.loadAd(
                getString(R.string.rewardedvideo_ad_unit_id_v1),
                new AdRequest.Builder().build()
            );
        }
    }

    @Override
    public boolean showRewardedAd(final GameHost.Callback callback)
    {
        // Uses the same two-part check as loadRewardedVideo; if it fails, no callback is stored
        // and false is returned.
        if (rewardedVideoAd.isLoaded() && rewardedVideoReady)
        {
            // Stored so that onRewarded can run it once; runPendingRewardAction clears it after running.
            pendingRewardAction = callback;
            rewardedVideoAd.show();
            return true;
        }

        return false;
    }

    @Override
    public boolean isRewardedVideoReady()
    {
        return rewardedVideoReady;
    }

    public void runPendingRewardAction()
    {
        // Clears the callback after running it, so a second onRewarded for the same showing does
        // nothing.
        if (pendingRewardAction != null)
        {
            pendingRewardAction.run();
            pendingRewardAction = null;
        }
    }
    // endregion
}
