// Stand-in for Google Analytics' Tracker: keeps its fields and records every hit sent (tracker fields merged
// with the hit's, keyed as in the measurement protocol: &t, &ec, &ea, &cd, &an, &av ...) in the public list hits.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
	public final Map<String, String> fields = Collections.synchronizedMap(new HashMap<String, String>());
	public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	Tracker() {
	}

	public void setAppVersion(String version) {
		fields.put("&av", version);
	}

	public void setAppName(String name) {
		fields.put("&an", name);
	}

	public void setScreenName(String screenName) {
		fields.put("&cd", screenName);
	}

	/** Nothing is collected locally. */
	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<>(fields);
		hit.putAll(params);
		hits.add(hit);
	}
}
