// Stand-in for Facebook SDK's AppEventsLogger: activating the app is only counted.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {
	public static volatile int activations;

	private AppEventsLogger() {
	}

	public static void activateApp(Application application) {
		activations++;
	}
}
