// Stand-in for Firebase Remote Config's FirebaseRemoteConfig:
// the server is the map serverValues, which a test fills; activating after a fetch puts its values over the defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseRemoteConfig {
	/** The server's values. */
	public static final Map<String, String> serverValues = new HashMap<>();
	private static FirebaseRemoteConfig instance;

	public static final int LAST_FETCH_STATUS_SUCCESS = -1;
	/** Fetch status: 0 never fetched. */
	private volatile int lastFetchStatus = 0;
	private final Map<String, String> values = new HashMap<>();

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null)
			instance = new FirebaseRemoteConfig();
		return instance;
	}

	public synchronized void setDefaults(Map<String, Object> defaults) {
		values.clear();
		for (Map.Entry<String, Object> e : defaults.entrySet())
			values.put(e.getKey(), String.valueOf(e.getValue()));
	}

	/** Fetches with the given cache time in seconds. */
	public Task<Void> fetch(long cacheExpirationSeconds) {
		// Ignores the cache time and always succeeds at once.
		lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
		TaskCompletionSource<Void> source = new TaskCompletionSource<>();
		source.setResult(null);
		return source.getTask();
	}

	/** Activates the server's values: true when there were any. */
	public synchronized boolean activateFetched() {
		// Returns true again on a repeat activation, unlike the real one.
		values.putAll(serverValues);
		return !serverValues.isEmpty();
	}

	public FirebaseRemoteConfigInfo getInfo() {
		return new FirebaseRemoteConfigInfo() {
			@Override
			public int getLastFetchStatus() {
				return lastFetchStatus;
			}
		};
	}

	public synchronized Set<String> getKeysByPrefix(String prefix) {
		Set<String> keys = new TreeSet<>();
		for (String key : values.keySet())
			if (key.startsWith(prefix))
				keys.add(key);
		return keys;
	}

	public synchronized String getString(String key) {
		String v = values.get(key);
		return v == null ? "" : v;
	}

	public synchronized boolean getBoolean(String key) {
		// Only "true" counts; the real one also accepts "1" or "yes".
		return Boolean.parseBoolean(values.get(key));
	}
}
