package com.torderen.plus2048free.state;

import android.content.Context;

import com.torderen.PrefsCache;

/**
 * Process-wide preferences store backed by the "GamePrefs" SharedPreferences file.
 */
public class AppState extends PrefsCache {

    private static AppState instance = null;

    /**
     * Creates the singleton on the first call and returns it.
     *
     * @param ctx application context
     * @return cached AppState instance
     */
    public static AppState init(Context ctx) {
        // Later calls ignore ctx and return the first instance; this method is not synchronized.
        if (instance == null) instance = new AppState(ctx);
        return instance;
    }

    public static AppState getInstance() {
        if (instance == null) throw new IllegalStateException("AppState singleton wasn't initialized yet");
        return instance;
    }

    private AppState(Context ctx) {
        super(ctx.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE));
    }

    /**
     * Returns true if the user has sound effects enabled.
     */
    public boolean isSoundEnabled() {
        return getBoolean("prefSoundEnabled", true);
    }


}
