// Stand-in for Google Mobile Ads' InterstitialAd: loadAd reports onAdLoaded, show reports onAdOpened then
// onAdClosed, each posted on the main looper. Loaded from the load until it is shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private volatile AdListener listener;
	private volatile boolean loading, loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * A missing ad unit id is not checked; the real InterstitialAd throws IllegalStateException.
	 */
	public void loadAd(AdRequest request) {
		if (loading || loaded)
			return;
		loading = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				loading = false;
				loaded = true;
				AdListener l = listener;
				if (l != null)
					l.onAdLoaded();
			}
		});
	}

	public void show() {
		if (!loaded)
			return;
		loaded = false;
		final AdListener l = listener;
		if (l == null)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				l.onAdOpened();
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				l.onAdClosed();
			}
		});
	}
}
