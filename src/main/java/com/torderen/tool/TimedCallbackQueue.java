/*
 * Runs callbacks in order of due time, with each key compared against a total that advance keeps
 * adding to.
 */
package com.torderen.tool;

import com.torderen.GameHost;

import java.util.TreeMap;

public final class TimedCallbackQueue {

    private volatile TreeMap<Double, TimedCallback> pendingCallbacks = new TreeMap<Double, TimedCallback>();
    private double accumulatedTime = 0;

    public synchronized void advance(double elapsedTime) {
        accumulatedTime += elapsedTime;
        // Runs every callback whose key is at or below the new total, lowest key first: with keys
        // 1.0 and 2.5, advance(1.5) runs only the first. Each entry is removed only after it has
        // run.
        while (!pendingCallbacks.isEmpty() && pendingCallbacks.firstKey() <= accumulatedTime) {
            pendingCallbacks.firstEntry().getValue().run();
            pendingCallbacks.pollFirstEntry();
        }
    }

    public synchronized void clearCallbacks() {
        pendingCallbacks.clear();
    }


    public static interface TimedCallback extends GameHost.Task {
        @Override
        void run();
    }

}
