// Stand-in for Facebook SDK's AppEventsLogger (shrunk names): activating the app is only counted.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {
	public static volatile int activations;

	private AppEventsLogger() {
	}

	/** Activates app events for the application. */
	public static void a(Application application) {
		activations++;
	}
}
