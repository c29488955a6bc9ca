// Stand-in for Google Mobile Ads' RewardedVideoAd: loadAd reports onRewardedVideoAdLoaded; show reports opened,
// started, rewarded, completed and closed in that order, each posted on the main looper. Loaded until shown.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Plays no video, unlike the real ad: show at once posts opened, started, rewarded, completed and
 * closed, always granting a reward, and pause and resume do nothing.
 */
public final class RewardedVideoAd {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile RewardedVideoAdListener listener;
	private volatile boolean loading, loaded;

	public RewardedVideoAd(Context context) {
	}

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		if (loading || loaded)
			return;
		loading = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				loading = false;
				loaded = true;
				RewardedVideoAdListener l = listener;
				if (l != null)
					l.onRewardedVideoAdLoaded();
			}
		});
	}

	public void show() {
		if (!loaded)
			return;
		loaded = false;
		final RewardedVideoAdListener l = listener;
		if (l == null)
			return;
		final RewardItem reward = new RewardItem() {
		};
		post(new Runnable() { @Override public void run() { l.onRewardedVideoAdOpened(); } });
		post(new Runnable() { @Override public void run() { l.onRewardedVideoStarted(); } });
		post(new Runnable() { @Override public void run() { l.onRewarded(reward); } });
		post(new Runnable() { @Override public void run() { l.onRewardedVideoCompleted(); } });
		post(new Runnable() { @Override public void run() { l.onRewardedVideoAdClosed(); } });
	}

	private void post(Runnable r) {
		handler.post(r);
	}

	public void pause(Context context) {
	}

	public void resume(Context context) {
	}
}
