/*
 * Read-through, write-through cache over SharedPreferences with one map per value type. Getters
 * fill their map from storage on a key's first read; putters update the map and record the change
 * on an Editor. The change is either applied at once or kept on a pending editor, so later writes
 * batch into it until one with applyNow true applies them all. The constructor allows a single
 * instance through a static field; the maps are plain HashMaps without locks, and only editor
 * handling is synchronized.
 */
package com.torderen;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class PrefsCache {
    /**
     * Set by the first constructor and never cleared here, so a second construction always throws.
     */
    private static PrefsCache instance = null;

    private final HashMap<String, Boolean> boolValues;
    private final HashMap<String, Integer> intValues;
    private final HashMap<String, Long> longValues;
    private final HashMap<String, String> stringValues;

    /**
     * Editor holding writes not yet applied; null when nothing is pending.
     */
    private volatile SharedPreferences.Editor editor;

    private final SharedPreferences prefs;

    public PrefsCache(SharedPreferences prefs) {
        if (instance != null) {
            throw new IllegalStateException("This must be implemented as singleton (create use get() and initIfNeedeAndGet(Context) in extending class).");
        }
        instance = this;
        this.prefs = prefs;
        boolValues = new HashMap<>();
        intValues = new HashMap<>();
        longValues = new HashMap<>();
        stringValues = new HashMap<>();
    }

    /**
     * Removes matching keys from storage and from the values cached in the maps.
     */
    public void removeByPrefix(String prefix) {
        // Matching keys are collected first and the editor used afterwards, so the map from getAll
        // is not changed while it is iterated.
        final Map<String, ?> map = prefs.getAll();
        final ArrayList<String> subsetMap = new ArrayList<>();

        for (String key : map.keySet()) {
            if (key.startsWith(prefix))
                subsetMap.add(key);
        }

        // A fresh editor, independent of the pending one in the field; batched writes waiting
        // there are not applied by this call.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : subsetMap) {
            editor.remove(key);
            boolValues.remove(key);
            intValues.remove(key);
            longValues.remove(key);
            stringValues.remove(key);
        }
        editor.apply();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * The first read caches the stored value or the default: getInt("a", 5) with no stored "a"
     * caches 5, and a later getInt("a", 7) still returns 5.
     */
    public int getInt(String key, int defaultValue) {
        if (!intValues.containsKey(key))
            intValues.put(key, prefs.getInt(key,defaultValue));
        return intValues.get(key);
    }

    public void putInt(String key, Integer value) {
        putInt(key, value, true);
    }

    public void putInt(String key, Integer value, boolean applyNow) {
        // A null value removes the key from both the cache and storage.
        if (value == null)
            intValues.remove(key);
        else
            intValues.put(key, value);
        writeInt(key, value, applyNow);
    }

    public long getLong(String key, long defaultValue) {
        if (!longValues.containsKey(key))
            longValues.put(key, prefs.getLong(key,defaultValue));
        return longValues.get(key);
    }

    public void putLong(String key, Long value) {
        putLong(key, value, true);
    }

    public void putLong(String key, Long value, boolean applyNow) {
        if (value == null)
            longValues.remove(key);
        else
            longValues.put(key, value);
        writeLong(key, value, applyNow);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (!boolValues.containsKey(key))
            boolValues.put(key, prefs.getBoolean(key,defaultValue));
        return boolValues.get(key);
    }

    public void putBoolean(String key, Boolean value) {
        putBoolean(key, value, true);
    }

    public void putBoolean(String key, Boolean value, boolean applyNow) {
        if (value == null)
            boolValues.remove(key);
        else
            boolValues.put(key, value);
        writeBoolean(key, value, applyNow);
    }

    /**
     * With the key absent and a null default, null is cached, so later calls return null whatever
     * default they pass.
     */
    public String getString(String key, String defaultValue) {
        if (!stringValues.containsKey(key))
            stringValues.put(key, prefs.getString(key,defaultValue));
        return stringValues.get(key);
    }

    public void putString(String key, String value) {
        putString(key, value, true);
    }

    public void putString(String key, String value, boolean applyNow) {
        if (value == null)
            stringValues.remove(key);
        else
            stringValues.put(key, value);
        writeString(key, value, applyNow);
    }

    private synchronized SharedPreferences.Editor getEditor() {
        // Reuses the pending editor so unapplied writes accumulate in one batch.
        return (editor != null) ? editor : prefs.edit();
    }

    /**
     * Applying also drops the pending editor; otherwise the editor is kept and nothing reaches
     * storage until a later write applies it.
     */
    private synchronized void commit(SharedPreferences.Editor editor, boolean immediately) {
        if (immediately) {
            editor.apply();
            this.editor = null;
        } else
            this.editor = editor;
    }

    /**
     * Locked so fetching the editor and committing it cannot interleave with another thread's
     * write.
     */
    private synchronized void writeInt(String key, Integer value, boolean applyNow) {
        SharedPreferences.Editor editor = getEditor();
        if (value == null)
            editor.remove(key);
        else
            editor.putInt(key, value);
        commit(editor, applyNow);
    }

    private synchronized void writeLong(String key, Long value, boolean applyNow) {
        SharedPreferences.Editor editor = getEditor();
        if (value == null)
            editor.remove(key);
        else
            editor.putLong(key, value);
        commit(editor, applyNow);
    }

    private synchronized void writeBoolean(String key, Boolean value, boolean applyNow) {
        SharedPreferences.Editor editor = getEditor();
        if (value == null)
            editor.remove(key);
        else
            editor.putBoolean(key, value);
        commit(editor, applyNow);
    }

    private synchronized void writeString(String key, String value, boolean applyNow) {
        SharedPreferences.Editor editor = getEditor();
        if (value == null)
            editor.remove(key);
        else
            editor.putString(key, value);
        commit(editor, applyNow);
    }
}
