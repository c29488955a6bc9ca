/*
 * Resolves feature flags, given by key, to booleans from fetched remote config, a cached copy kept
 * in private SharedPreferences, and a defaults map. applyDefaults must run first: it installs the
 * defaults and loads the cached copy. activateAndCache then replaces the cache with the activated
 * remote values and saves them. accept reads the remote config directly when its is_server_param
 * flag is set, otherwise the cached value, then the default, then false.
 */
package com.torderen.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torderen.GameHost;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RemoteConfigManager implements GameHost.StringFilter {

  private FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();
  private Map<String, String> values;
  private Map<String, Object> defaults;
  private SharedPreferences prefs;

  public void applyDefaults(Map<String, Object> defaults, GameHost gameHost) {
    this.defaults = defaults;
    if (this.firebaseConfig != null) this.firebaseConfig.setDefaults(defaults);
    loadFromPrefs(gameHost);
  }

  public FirebaseRemoteConfig getFirebaseConfig() {
    return firebaseConfig;
  }

  public void activateAndCache(GameHost gameHost) {
    firebaseConfig.activateFetched();
    Set<String> keys = firebaseConfig.getKeysByPrefix("");
    HashMap<String, String> newValues = new HashMap<>();
    for (String key : keys) {
      newValues.put(key, firebaseConfig.getString(key));
    }
    this.values = newValues;

    saveToPrefs(gameHost);
  }

  private void loadFromPrefs(GameHost gameHost) {
    if (this.prefs == null) {
      this.prefs = gameHost.getActivity().getSharedPreferences("remoteConfigPrefs", Context.MODE_PRIVATE);
    }

    HashMap<String, String> newValues = new HashMap<>();
    // Stored values of any type are turned into text with toString; empty keys and null values are
    // skipped.
    for (Map.Entry<String, ?> pair : prefs.getAll().entrySet()) {
      if (pair.getKey() != null && pair.getKey().length() > 0 && pair.getValue() != null)
        newValues.put(pair.getKey(), pair.getValue().toString());
    }
    this.values = newValues;
  }

  private void saveToPrefs(GameHost gameHost) {
    if (this.prefs == null) {
      this.prefs = gameHost.getActivity().getSharedPreferences("remoteConfigPrefs", Context.MODE_PRIVATE);
    }

    // It's possible for some values to be null
    SharedPreferences.Editor editor = this.prefs.edit();
    // Null or empty values remove their key. Keys missing from the new values are left in storage
    // and come back on the next load.
    for (Map.Entry<String, String> pair : values.entrySet()) {
      if (pair.getKey() != null && pair.getKey().length() != 0) {
        if (pair.getValue() != null && pair.getValue().length() != 0) {
          editor.putString(pair.getKey(), pair.getValue());
        } else {
          editor.remove(pair.getKey());
        }
      }
    }
    editor.apply();
  }

  @Override
  public boolean accept(String key) {
    if (firebaseConfig != null && firebaseConfig.getBoolean("is_server_param")) {
      return firebaseConfig.getBoolean(key);
    }

    if (values != null && values.containsKey(key)) {
      try {
        // parseBoolean yields true only for "true" in any letter case, so any other stored text
        // reads as false without reaching the defaults.
        return Boolean.parseBoolean(values.get(key));
      } catch (Exception e) {
      }
    }
    if (defaults != null && defaults.containsKey(key)) {
      try {
        // A key mapped to null throws on toString; the catch lets it fall through to false.
        return Boolean.parseBoolean(defaults.get(key).toString());
      } catch (Exception e) {
      }
    }

    return false;
  }

}
