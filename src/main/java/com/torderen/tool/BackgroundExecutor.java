/*
 * Lazily builds one process-wide thread pool with one thread per available processor and an
 * unbounded queue. Its threads run at lowered priority and send any uncaught throwable to
 * AnalyticsTools with the most recently registered activity. Each initWithActivity call replaces
 * the stored activity, but the pool is created only once.
 */
package com.torderen.tool;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BackgroundExecutor {

    private final ThreadPoolExecutor executor;

    // Singleton like instance
    private static BackgroundExecutor instance = null;
    private static android.app.Activity currentActivity;

    private BackgroundExecutor() {
        int processorCount = Runtime.getRuntime().availableProcessors();
        ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum sizes are equal, so the pool never grows past processorCount and extra
        // tasks wait in the unbounded queue.
        executor = new ThreadPoolExecutor(
                processorCount,
                processorCount,
                300L,
                TimeUnit.SECONDS,
                workQueue,
                new ThreadFactory() {

                    @Override
                    public Thread newThread(final Runnable r) {
                        Thread thread = defaultFactory.newThread(new Runnable() {

                            @Override
                            public void run() {
                                // Priority 1 is a nice value one step above the default 0, so pool
                                // threads run slightly below normal priority.
                                android.os.Process.setThreadPriority(1);
                                r.run();
                            }
                        });

                        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                            @Override
                            public void uncaughtException(Thread thread, final Throwable ex) {
                                // Errors and other non-Exception throwables are wrapped in
                                // RuntimeException because reportException takes an Exception.
                                AnalyticsTools.reportException(currentActivity,
                                        ex instanceof Exception ? (Exception) ex : new RuntimeException(ex), true);
                            }
                        });

                        return thread;
                    }

                });
    }

    public static void initWithActivity(Activity activity) {
        currentActivity = activity;
        if (instance == null) instance = new BackgroundExecutor();
    }

}
