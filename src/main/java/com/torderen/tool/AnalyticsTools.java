package com.torderen.tool;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torderen.plus2048free.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides analytic trackers for reporting traffic to Google Analytics account
 * Call initialize() and use {@link #getTracker(AnalyticsTools.Target)} to get a {@link Tracker} instance for reporting
 */
public final class AnalyticsTools {
    private static AnalyticsTools instance;
    // target map for trackers
    private final Map<Target, Tracker> trackers = new HashMap<>();
    private final Context appContext;
    /**
     * Tracker targets
     */
    public enum Target { APP }

    /**
     * Enforce singleton
     * @param context any context, it will be made to getApplicationContext()
     */
    private AnalyticsTools(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Initializes the instance, but trackers are created on first request from the factory method
     * It can be called many times, but will be initialized only the first time
     * @param context will be made to getApplicationContext()
     */
    public static synchronized void initialize(Context context) {
        // Only the first context is kept; later calls are ignored.
        if (instance == null) {
            instance = new AnalyticsTools(context);
        }
    }

    /**
     * @return the initialized instance
     */
    public static synchronized AnalyticsTools getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return instance;
    }

    /**
     * Factory method for tracker, creates it if didn't exist before, or returns it, if it was already created
     * @param target a {@link AnalyticsTools.Target} specifying the target account
     * @return instance of a {@link Tracker} for the wanted target account
     */
    public synchronized Tracker getTracker(Target target) {
        if (!trackers.containsKey(target)) {
            Tracker tracker = null;
            switch (target) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.app_tracker);
                    // Advertising ID collection is enabled on the app tracker when it is created.
                    tracker.enableAdvertisingIdCollection(true);
                    trackers.put(target, tracker);
                    break;
                default:
                    // Reached only if Target gains a value without a case here.
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }
        }
        return trackers.get(target);
    }

    /**
     * sends an event with the given name, with the default category ("General") on the app tracker
     * @see {@link #sendEventInCategory(String, String)}
     */
    public static void sendEvent(String eventName) {
        sendEventInCategory(eventName, "General");
    }

    /**
     * sends an event with the given name and category on the app tracker
     * @see {@link #sendEventWithLabel(String, String, String)}
     */
    public static void sendEventInCategory(String eventName, String eventCategory) {
        sendEventWithLabel(eventName, eventCategory, null);
    }

    /**
     * sends an event with the given name, on the app tracker
     * If the label is null, it will not be set
     * @see {@link Tracker#send(Map)} and {@link HitBuilders.EventBuilder}
     */
    public static void sendEventWithLabel(String eventName, String eventCategory, String eventLabel) {
        // Sending requires a prior initialize(); unlike reportException this does not initialize
        // itself.
        if (instance == null) {
            throw new IllegalStateException("analytics trackers instance not initialized ");
        }
        Tracker appTracker = instance.getTracker(Target.APP);
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(eventCategory)
                .setAction(eventName);
        if (eventLabel != null) {
            eventBuilder.setLabel(eventLabel);
        }
        appTracker.send(eventBuilder.build());
    }

    /**
     * sends an event with the given name and value, on the app tracker
     * If the label is null, it will not be set
     * @see {@link Tracker#send(Map)} and {@link HitBuilders.EventBuilder}
     */
    public static void sendEventWithValue(String eventName, String eventCategory, String eventLabel, long eventValue) {
        if (instance == null) {
            throw new IllegalStateException("analytics trackers instance not initialized ");
        }
        Tracker appTracker = instance.getTracker(Target.APP);
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(eventCategory)
                .setAction(eventName)
                .setValue(eventValue);
        if (eventLabel != null) {
            eventBuilder.setLabel(eventLabel);
        }
        appTracker.send(eventBuilder.build());
    }

    /**
     * sends a screen view event with the given name, on the app tracker
     * @see {@link Tracker#send(Map)} and {@link HitBuilders.ScreenViewBuilder}
     */
    public static void sendScreenView(String screenName) {
        if (instance == null) {
            throw new IllegalStateException("analytics trackers instance not initialized ");
        }
        Tracker appTracker = instance.getTracker(Target.APP);
        appTracker.setScreenName(screenName);
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Reports an exception with a shortened stack trace on the app tracker
     */
    public static void reportException(Context context, Exception exception, boolean fatal) {
        // Initializes from the given context so exceptions can be reported even before startup
        // called initialize().
        if (instance == null) {
            initialize(context);
        }
        StringBuilder builder = new StringBuilder("v");
        try {
            builder.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode).append(" ");
        } catch (PackageManager.NameNotFoundException ignored) {}
        builder.append(fatal ? "Fatal " : "" );
        builder.append(exception.getClass().getSimpleName());
        if (exception.getMessage()!=null){
            builder.append("(").append(exception.getMessage()).append(")");
        }
        builder.append(" in: ");
        StackTraceElement[] stack = exception.getStackTrace();
        String packageName = context.getPackageName();
        // Prefix up to the first dot at or after index 4; a package name with no such dot makes
        // indexOf return -1 and substring throw.
        String packagePrefix = packageName.substring(0,packageName.indexOf('.',4));
        // At most 8 frames, and none added once the text reaches 300 characters; the last frame
        // can push it past that.
        for (int i = 0; i < stack.length && i < 8 && builder.length() < 300; i++) {
            // Full package replaced first, so the shorter prefix only matches the classes outside
            // it.
            builder.append(stack[i].getClassName().replace(packageName,"my").replace(packagePrefix, "my_"))
                    .append(".").append(stack[i].getMethodName()).append("(f:").append(stack[i].getLineNumber()).append(")")
                    .append("; ");
        }
        // Thread name shows whether the failure came from the main or a worker thread.
        builder.append("{").append(Thread.currentThread().getName()).append("}");
        instance.getTracker(Target.APP).send(new HitBuilders.ExceptionBuilder()
                .setDescription(builder.toString())
                .setFatal(fatal)
                .build());
    }

    /**
     * Calls {@code AnalyticsTools.reportException(context, exception, fatal)}
     * @param exception exception to report
     * @param fatal     whether the exception is fatal or not
     */
    public static void reportExceptionSafely(Context context, Exception exception, boolean fatal) {
        // Plain delegate: exceptions from reportException still propagate.
        reportException(context, exception, fatal);
    }
}
