// Stand-in for AppsFlyer's shrunk AppsFlyerLib (j): init and start do nothing else; no data is reported.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

public final class j {
	private static final j instance = new j();

	private j() {
	}

	/** The shared instance. */
	public static j c() {
		return instance;
	}

	/** Initializes with the dev key and conversion listener. */
	public j a(String devKey, h conversionListener, Context context) {
		return this;
	}

	/** Starts tracking. */
	public void a(Application application) {
	}
}
