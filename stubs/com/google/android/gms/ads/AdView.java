// Stand-in for Google Mobile Ads' AdView: an empty banner view; loadAd reports onAdLoaded on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Fetches no ad, unlike the real view: loadAd only posts onAdLoaded, skipped once destroyed.
 */
public class AdView extends FrameLayout {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdSize adSize;
	private String adUnitId;
	private volatile AdListener listener;
	private volatile boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				AdListener l = listener;
				if (!destroyed && l != null)
					l.onAdLoaded();
			}
		});
	}

	public void destroy() {
		destroyed = true;
	}
}
