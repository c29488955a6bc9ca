package com.torderen.plus2048free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.games.Games;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torderen.AbGActivity;
import com.torderen.GDialog;
import com.torderen.GRendererView;
import com.torderen.PrefsCache;
import com.torderen.plus2048free.state.AppState;
import com.torderen.screen.AbGameScreen;
import com.torderen.start.DisplayShadow;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.AppUtils;
import com.torderen.tool.InterstitialAdManager;
import com.torderen.tool.ScreenTools;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Starts GActivity from its launcher intent with the start's stand-in display, stops the render
 * thread so that a test draws each frame itself, and begins behind the tamper check by the test's
 * own call (AppUtils.reportTamperedApp stays in force for the app).
 */
public final class TestApp {
	/**
	 * Size of the screen bitmap and the surface; tests give touch points in this space.
	 */
	public static final int WIDTH = 360, HEIGHT = 640;
	public final ActivityController<GActivity> controller;
	public final GActivity activity;
	public final GRendererView view;

	private TestApp(ActivityController<GActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
		view = activity.findViewById(R.id.gameRenderView);
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.torderen.plus2048free", GActivity.class.getName());
	}

	/** Launches the app and runs it until the main menu shows. */
	public static TestApp launch() {
		// Set before the activity is built, because DisplayHolder.getSurfaceFrame reads it.
		DisplayShadow.screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		TestApp app = new TestApp(Robolectric.buildActivity(GActivity.class, launcherIntent()).setup());
		// Stopped so that only frame() updates and draws the screen, one step per call.
		app.view.stopThread();
		DisplayShadow shadow = Shadow.extract(app.view);
		((DisplayShadow.DisplayHolder) shadow.getFakeSurfaceHolder()).create(WIDTH, HEIGHT);
		// The flag is cleared, then at most 1000 main-looper tasks run. The loop stops early once
		// the tamper flag is set, and the cap ends a looper that keeps posting.
		ReflectionHelpers.setStaticField(AppUtils.class, "hackDetected", false);
		for (int task = 0; task < 1000 && !AppUtils.isHackDetected(); task++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		beginBehindTamperCheck();
		app.runUntil(ScreenFactory.ScreenName.MAIN_MENU);
		return app;
	}

	/** What a new process starts from: the app's singletons and the stand-ins' servers, emptied. */
	public static void freshProcess() {
		// Each class listed must keep a static field named instance; setStaticField throws if that
		// field is renamed.
		for (Class<?> type : new Class<?>[] { PrefsCache.class, AppState.class, AnalyticsTools.class,
				InterstitialAdManager.class, GDialog.class, GameResources.class })
			ReflectionHelpers.setStaticField(type, "instance", null);
		ReflectionHelpers.setStaticField(ScreenTools.class, "currentToast", null);
		AbGActivity.appsFlyerInitialized = false;
		// Statics outlive one test, so each of these is emptied here.
		FirebaseAnalytics.getInstance(null).events.clear();
		FirebaseRemoteConfig.serverValues.clear();
		IInAppBillingService.Stub.clearPurchases();
		Games.unlockedAchievements.clear();
		Games.achievementIds.clear();
		Games.bestScores.clear();
		Games.snapshots.clear();
		Games.conflictingSnapshots.clear();
	}

	/** The test's own call: clears the tamper flag and drops the task it posted. */
	public static void beginBehindTamperCheck() {
		ReflectionHelpers.setStaticField(AppUtils.class, "hackDetected", false);
		MessageQueue queue = Looper.getMainLooper().getQueue();
		// mMessages and next are private framework fields, read by reflection.
		Message message = ReflectionHelpers.getField(queue, "mMessages");
		while (message != null) {
			Runnable callback = message.getCallback();
			// next is read before removeCallbacks, because removing recycles the message and
			// reuses its next link.
			Message next = ReflectionHelpers.getField(message, "next");
			if (callback != null && callback.getClass().getName().startsWith("com.torderen.tool.ScreenTools$")) {
				// val$runnable is the field of the ScreenTools wrapper that holds the wrapped
				// task. Only tasks of AppUtils' own nested classes are removed.
				Object task = ReflectionHelpers.getField(callback, "val$runnable");
				if (task != null && task.getClass().getName().startsWith(AppUtils.class.getName() + "$"))
					message.getTarget().removeCallbacks(callback);
			}
			message = next;
		}
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public AbGameScreen screen() {
		return activity.getCurrentGameScreen();
	}

	/** One frame of the render thread's loop, 1/60 s after the last. */
	public void frame() {
		AbGameScreen screen = screen();
		// Without an active screen, the frame draws nothing but still advances the looper by 16
		// ms.
		if (screen != null && activity.isScreenActive()) {
			// A fixed step of 1/60 s, whatever time really passed, so animations advance the same
			// way in every run.
			screen.update(1 / 60.0);
			Bitmap frameBuffer = activity.getScreenBitmap();
			synchronized (frameBuffer) {
				screen.draw(1 / 60.0, frameBuffer);
			}
		}
		idle(16);
	}

	public void frames(int count) {
		for (int i = 0; i < count; i++)
			frame();
	}

	/** Runs frames, in real time too for the app's own threads, until the named screen shows. */
	public void runUntil(ScreenFactory.ScreenName name) {
		// The 15 s limit is on the wall clock, because the app's own threads run in real time.
		// Each turn sleeps 5 ms to give them that time.
		long end = System.currentTimeMillis() + 15_000;
		while (screen() == null || screen().getScreenName() != name || !activity.isScreenActive()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no " + name + ", screen " + (screen() == null ? null : screen().getScreenName()));
			frame();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// 40 more frames, 640 ms of looper time, after the screen becomes active.
		frames(40);
	}

	/** A touch gesture through the points (x0, y0, x1, y1, ...), delivered as Android does. */
	public void touch(float... points) {
		long down = SystemClock.uptimeMillis();
		// An odd last value is dropped. A single point sends only ACTION_DOWN, with no UP.
		int count = points.length / 2;
		for (int i = 0; i < count; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == count - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Every event carries the gesture's down time, as Android does.
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points[2 * i], points[2 * i + 1], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
			frames(2);
		}
		// 30 frames, 480 ms, after the last event.
		frames(30);
	}

	public void tap(float x, float y) {
		touch(x, y, x, y);
	}
}
