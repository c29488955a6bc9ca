package com.torderen.tool;

import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.torderen.AbGActivity;
import com.torderen.GameHost;
import com.torderen.plus2048free.R;
import com.torderen.plus2048free.screen.PlayScreen;

import java.util.ArrayList;

/**
 * Loads and serves interstitial ads. Allows preloading of multiple ads with automatic retry in case of failure.
 */
public class InterstitialAdManager {

  /**
   * Single shared manager; getInstance rebinds it to the latest activity, so slots and timing
   * state outlive activity recreation.
   */
  private static InterstitialAdManager instance;

  private AbGActivity activity;
  private boolean inited = false;
  private volatile GameHost.Callback onClosedCallback = null;
  private long lastShownTime;
  private volatile boolean adShowing = false;

  /**
   * Slots are ordered by threshold; a lower index is treated as the preferred ad, and listeners
   * refer to slots by index.
   */
  private ArrayList<AdSlot> ads = new ArrayList<>();

  private class AdSlot {
    public final InterstitialAd ad;
    public final String label;
    public final double threshold;
    public volatile long lastRequestTime = 0;
    public volatile boolean loadQueued = false;
    public volatile int failedAttempts = 0;

    public AdSlot(InterstitialAd ad, String adUnitId, double threshold, String label) {
      this.ad = ad;
      ad.setAdUnitId(adUnitId);
      this.threshold = threshold;
      this.label = label;
    }
  }

  public static InterstitialAdManager getInstance(AbGActivity activity) {
    if (activity == null) throw new IllegalStateException();

    if (instance == null) {
      instance = new InterstitialAdManager();
    }
    instance.activity = activity;
    return instance;
  }

  private InterstitialAdManager() {
  }

  private void log(String tag, String message) {
  }

  public void init() {
    try {
      MobileAds.initialize(activity, activity.getString(R.string.google_ads_app_id));
      inited = true;
    } catch (Exception e) {
      AnalyticsTools.reportException(activity, new IllegalStateException("MobileAds.initialize() failed", e), false);
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public void onDestroy() {
  }

  public void reloadAds() {
    if (inited) {
      ads.clear();

      ads.add(new AdSlot(new InterstitialAd(activity), activity.getString(R.string.interstitial_ad_unit_id_v1), 0.0, "v1"));

      for (int i = 0; i < ads.size(); i++) {
        attachListener(ads.get(i).ad, i);
      }

      loadAvailableAds();
    }

    adShowing = false;
  }

  private void attachListener(final InterstitialAd ad, final int index) {
    ad.setAdListener(new AdListener() {

      @Override
      public void onAdFailedToLoad(int errorCode) {
        // Code to be executed when an ad request fails.
        log("AdsHandler", "onAdFailedToLoad, errorCode=" + errorCode + ". Retrying to load... index:" + index);
        // Indexes into the current list, so this relies on reloadAds not having shrunk the list
        // since the listener was attached.
        ads.get(index).failedAttempts += 1;
        // Retries thirty seconds after a failure, and only if the activity is resumed by then;
        // otherwise no retry is scheduled from here.
        ScreenTools.runDelayedIfActive(new Runnable() {
          @Override
          public void run() {
            if (activity.isResumed()) {
              loadAd(index);
              loadAvailableAds();
            }
          }
        }, 30000, false, activity);
      }

      @Override
      public void onAdLoaded() {
        // Code to be executed when an ad finishes loading.
        log("AdsHandler", "AdMob - onAdLoaded, index: " + index + ", after num failed attempts: " + ads.get(index).failedAttempts);
        ads.get(index).failedAttempts = 0;
      }

      @Override
      public void onAdOpened() {
        // Code to be executed when the ad is displayed.
        adShowing = true;
        log("AdsHandler", "AdMob - onAdOpened, index:" + index);
        PlayScreen.logAdEvent(PlayScreen.Amanotes.INTERSTITIAL_SHOWN);
      }

      @Override
      public void onAdLeftApplication() {
        // Code to be executed when the user has left the app.
        log("AdsHandler", "AdMob - onAdLeftApplication, index:" + index);
      }

      @Override
      public void onAdClosed() {
        adShowing = false;
        log("AdsHandler", "AdMob - onAdClosed, index:" + index);
        // Restarts the play-time count before the caller's callback runs.
        activity.resetPlayTime();
        if (onClosedCallback != null) {
          onClosedCallback.run();
        }

        loadAvailableAds();
      }
    });
  }

  public void refresh() {
    loadAvailableAds();
  }

  /**
   * Picks the highest slot whose threshold is below the current play-time ratio, loads every lower slot
   * that is idle, then requests that slot itself. With one slot at threshold 0.0 the index is
   * always 0, so the first loop does nothing.
   */
  private synchronized void loadAvailableAds() {
    if (ads.isEmpty()) return;
    double timeFract = activity.getPlayTimeRatio();

    int index = ads.size() - 1;
    for (; index >= 0; index--) {
      if (ads.get(index).threshold < timeFract) break;
    }
    // When no threshold is below the play-time ratio the loop ends at -1; clamp to the first slot.
    if (index < 0) index = 0;

    log("AdsHandler", "Time fract is: " + (int) (timeFract * 1000.0) / 1000.0 + ", index is: " + index);
    for (int i = 0; i < index; i++) {
      InterstitialAd ad = ads.get(i).ad;
      if (!ad.isLoaded() && !ad.isLoading() && !ads.get(i).loadQueued) {
        loadAd(i);
      }
    }
    loadAd(index);
  }

  /**
   * When the activity is not resumed this schedules a retry in five seconds but still falls
   * through; the resumed check further down then returns early.
   */
  private synchronized void loadAd(final int index) {
    if (!activity.isResumed()) {
      ScreenTools.runDelayedIfActive(new Runnable() {
        @Override
        public void run() {
          loadAd(index);
        }
      }, 5000, false, activity);

      log("AdsHandler", "Delaying call to admobLoadInterstitial since activity isn't running, " + index);
    }

    final AdSlot slot = ads.get(index);

    // No point loading an interstitial ad with lower index if we got better
    int checkIndex = findLoadedIndex(ads, false);

    // A loaded slot at or below the requested index makes this load pointless, since
    // showInterstitial always shows the lowest loaded slot.
    if (checkIndex != -1 && checkIndex <= index) {
      if (checkIndex < index)
        log("AdsHandler", "better interstitial is loaded. best: " + checkIndex + ", requested: " + index);
      else
        log("AdsHandler", "ad already loaded, index:" + index);
      return;
    }

    log("AdsHandler", "called: admobLoadInterstitial(), index:" + index);

    if (slot.loadQueued) {
      log("AdsHandler", "AdMob - ads loading is already queued up, index:" + index);
      return;
    }

    if (ads.isEmpty() || !inited || !activity.isResumed()) {
      log("AdsHandler", "AdMob - not inited (is inited: " + inited + ") , or activity not running (is running: " + activity.isResumed() + ")");
      return;
    }

    if (slot.ad.isLoaded() || slot.ad.isLoading()) {
      log("AdsHandler", "AdMob - index:" + index + " is already loaded/loading: " + slot.ad.isLoaded() + " " + slot.ad.isLoading());
    } else {
      // Queues up ad loading if the last request was made less than about 30 seconds ago
      long waitRemaining = slot.lastRequestTime + 30000 - 1000 - System.currentTimeMillis();
      if (waitRemaining > 0) {
        ScreenTools.runDelayedIfActive(new Runnable() {
          @Override
          public void run() {
            // Cleared even when paused: loadAd then schedules its own retry for the resume.
            slot.loadQueued = false;
            loadAd(index);
          }
        }, 30000, false, activity);

        log("AdsHandler", "AdMob - queued up ad loading, index:" + index);
        // Set after scheduling; the delayed task cannot run before this line because it waits
        // thirty seconds.
        slot.loadQueued = true;
      } else {
        AdRequest request;
        request = new AdRequest.Builder().build();

        log("AdsHandler", "AdMob - STARTING LOADING AD (index: " + index + ")");
        try {
          slot.lastRequestTime = System.currentTimeMillis();
          slot.loadQueued = false;
          slot.ad.loadAd(request);
        } catch (Exception e) {
        }
      }
    }
  }

  public synchronized boolean showInterstitial(GameHost.Callback onClosed) {
    // Reset the showing flag if the last ad was shown more than two minutes ago
    if (adShowing && lastShownTime < System.currentTimeMillis() - 120000) adShowing = false;

    // Also refuses a second show within three seconds of the last one.
    if (adShowing || lastShownTime > System.currentTimeMillis() - 3000) {
      log("AdsHandler", "Interstitial Ad is already shown.");
      return false;
    }
    if (!activity.isResumed()) {
      log("AdsHandler", "Not showing interstitial Ad since activity isn't in running state!");
      return false;
    }
    // Stored before it is known whether an ad shows, so a failed attempt still replaces the
    // previous callback.
    onClosedCallback = onClosed;

    if (!ads.isEmpty()) {
      ArrayList<AdSlot> ads = this.ads;
      int index = findLoadedIndex(ads, false);

      if (index >= 0) {
        log("AdsHandler", "AdMob - Showing Interstitial Ad.");
        try {
          // Set before show() so a throwing show still starts the three-second cooldown and the
          // method returns false.
          lastShownTime = System.currentTimeMillis();
          for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).ad.isLoaded()) {
              ads.get(i).ad.show();
              break;
            }
          }
          return true;
        } catch (Exception ex) {
        }
      } else {
        index = findLoadedIndex(ads, true);
        if (index == -1) {
          log("AdsHandler", "AdMob - Interstitial Ad NOT loaded and NOT loading!");
          loadAvailableAds();
        } else {
          log("AdsHandler", "AdMob - Interstitial Ad is still loading...");
        }
      }
    }
    return false;
  }

  /**
   * Returns the lowest index whose ad is loaded, or loading too when includeLoading is set; -1
   * when none, including an empty list.
   */
  private static int findLoadedIndex(ArrayList<AdSlot> ads, boolean includeLoading) {
    int index = -1;
    for (int i = 0; i < ads.size(); i++) {
      InterstitialAd ad = ads.get(i).ad;
      if (ad.isLoaded() || (includeLoading && ad.isLoading())) {
        index = i;
        break;
      }
    }
    return index;
  }

}
