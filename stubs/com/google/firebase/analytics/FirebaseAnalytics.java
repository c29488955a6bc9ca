// Stand-in for Firebase Analytics' FirebaseAnalytics: records each logged event (name and a copy of its
// parameters) in the public list events.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;

	public final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());

	private FirebaseAnalytics() {
	}

	/**
	 * The context is ignored, unlike the real one.
	 */
	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new FirebaseAnalytics();
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		events.add(new Pair<>(name, params == null ? null : new Bundle(params)));
	}
}
