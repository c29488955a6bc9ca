// Stand-in for AppsFlyer's AppsFlyerLib: init and start do nothing else; no data is reported.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

public final class AppsFlyerLib {
	private static final AppsFlyerLib instance = new AppsFlyerLib();

	private AppsFlyerLib() {
	}

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
		return this;
	}

	public void startTracking(Application application) {
	}
}
