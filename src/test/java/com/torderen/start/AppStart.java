/*
 * Replays a list of steps on the app, one after another, and saves a picture of the screen after
 * each step. run builds the activity with DisplayShadow.screen as its surface, creates the
 * surface, waits out the loading screen and then hands each step to perform. perform turns a step
 * into touches, key events or waiting, and names the saved file after the step. All waiting goes
 * through pass, which keeps real time and the main looper's clock together, and save reads the
 * shared screen bitmap under DisplayShadow.frameLock. Anything thrown ends the run with one last
 * picture.
 */
package com.torderen.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torderen.GRendererView;
import com.torderen.plus2048free.GActivity;
import com.torderen.plus2048free.R;
import com.torderen.plus2048free.ScreenFactory;
import com.torderen.screen.AbGameScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app in its host, Robolectric, as a user would: launches GActivity from its launcher
 * intent, plays the device's part (display surface, frame time, touches, keys) and saves what the
 * screen shows after each step under target/start/. Not part of the test run; see README.md.
 *
 * Steps (-Dsteps="tap 180,320; swipe left; back; wait 2000", or -Dsteps=@file, one a line):
 * tap X,Y | swipe left|right|up|down|upleft|upright|downleft|downright | swipe X1,Y1,X2,Y2 |
 * back | wait MS. The loading screen and the first screen after it are saved before the steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/**
	 * One frame's length in ms; pass moves both clocks forward in steps of this size.
	 */
	private static final long FRAME_MS = 16;
	private GActivity activity;
	private View view;
	private File outDir;
	/**
	 * Numbers the saved pictures in order, and becomes each file name's two-digit prefix.
	 */
	private int frameCount;

	@Test
	public void run() throws Exception {
		// Earlier pictures are removed so the folder holds only this run's pictures.
		outDir = new File("target/start");
		outDir.mkdirs();
		for (File old : outDir.listFiles())
			old.delete();
		// Without -Dsteps the spec is empty and no steps are read, so only the loading and start
		// pictures are made.
		List<String> steps = readSteps(System.getProperty("steps", ""));

		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName("com.torderen.plus2048free", GActivity.class.getName());
			// The screen bitmap must exist before setup, because the holder's surface frame and
			// every locked canvas use it.
			DisplayShadow.screen = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
			activity = Robolectric.buildActivity(GActivity.class, launch).setup().get();
			view = activity.findViewById(R.id.gameRenderView);
			DisplayShadow shadow = Shadow.extract(view);
			((DisplayShadow.DisplayHolder) shadow.getFakeSurfaceHolder()).create(360, 640);
			pass(60);
			save("loading");
			// Waits in 100 ms steps, for at most 10 s, while no screen is set or the loading
			// screen still shows; after the limit, the run goes on anyway.
			for (int waited = 0; waited < 10_000 && (activity.getCurrentGameScreen() == null
					|| activity.getCurrentGameScreen().getScreenName() == ScreenFactory.ScreenName.LOADING); waited += 100)
				pass(100);
			pass(400);
			save("start");
			for (String step : steps)
				perform(step);
		} catch (Throwable t) {
			// Anything thrown, including errors from a bad step, ends the steps. The message tells
			// whether the app's tamper flag was set, and the picture shows the screen at that
			// moment.
			System.out.println("The app threw " + t + (com.torderen.tool.AppUtils.isHackDetected()
					? " (the tamper check, AppUtils.reportTamperedApp, fired); the start stops." : "; the start stops."));
			save("stopped");
		}
	}

	private List<String> readSteps(String spec) throws Exception {
		List<String> steps = new ArrayList<>();
		// A spec such as "@steps.txt" reads the named file; any other spec is the steps
		// themselves.
		String text = spec.startsWith("@") ? new String(Files.readAllBytes(Paths.get(spec.substring(1)))) : spec;
		// Steps are split at ";" or at a newline, and blank ones are dropped, so a trailing ";"
		// adds no step.
		for (String step : text.split("[;\n]"))
			if (!step.trim().isEmpty())
				steps.add(step.trim());
		return steps;
	}

	private void perform(String step) throws Exception {
		String[] words = step.split("\\s+");
		// Swipe sizes follow the view's size, not the fixed 360 x 640 of the pictures.
		int w = view.getWidth(), h = view.getHeight();
		switch (words[0]) {
			case "tap": {
				String[] xy = words[1].split(",");
				float[] at = { Float.parseFloat(xy[0]), Float.parseFloat(xy[1]) };
				// A tap is a gesture of two points at the same place: a down followed by an up.
				touch(new float[][] { at, at });
				pass(500);
				break;
			}
			case "swipe": {
				// On a 360 x 640 view this gives a centre of (180, 320) and a length of 90.
				float cx = w / 2f, cy = h / 2f, d = w / 4f;
				float[] from = { cx, cy }, to;
				if (words[1].contains(",")) {
					String[] c = words[1].split(",");
					from = new float[] { Float.parseFloat(c[0]), Float.parseFloat(c[1]) };
					to = new float[] { Float.parseFloat(c[2]), Float.parseFloat(c[3]) };
				} else {
					String dir = words[1];
					// Direction words are matched only by how they start and end. "upleft" gives
					// dx -90 and dy -90, and then dx halves to -45, ending at (135, 230). A word
					// that matches neither gives no movement.
					float dx = dir.endsWith("left") ? -d : dir.endsWith("right") ? d : 0;
					float dy = dir.startsWith("up") ? -d : dir.startsWith("down") ? d : 0;
					if (dx != 0 && dy != 0)
						dx /= 2;
					to = new float[] { cx + dx, cy + dy };
				}
				// Six points at fractions 0, 0.2, ... 1 of the way: one down, four moves and one
				// up.
				float[][] path = new float[6][];
				for (int i = 0; i < path.length; i++) {
					float f = i / (float) (path.length - 1);
					path[i] = new float[] { from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f };
				}
				touch(path);
				pass(700);
				break;
			}
			case "back":
				// Both halves of the key press, down and up, are sent to the activity.
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				pass(800);
				break;
			case "wait":
				pass(Long.parseLong(words[1]));
				break;
			default:
				// An unknown step is only reported: it saves no picture, and the next step still
				// runs.
				System.out.println("unknown step: " + step);
				return;
		}
		// "swipe left" is saved as "NN-swipe_left.png" and "tap 180,320" as "NN-tap_180_320.png".
		save(step.replaceAll("[^A-Za-z0-9]+", "_"));
	}

	/** Delivers one touch gesture to the view, a frame apart, as Android does. */
	private void touch(float[][] path) throws Exception {
		// Every event of the gesture shares this down time.
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < path.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, path[i][0], path[i][1], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
			// Two frames, 32 ms, pass between points.
			pass(FRAME_MS * 2);
		}
	}

	/** Lets time pass: the render thread runs in real time, the main looper's clock is kept with it. */
	private void pass(long millis) throws Exception {
		// Rounds up to whole frames: 500 ms runs 32 steps, which is 512 ms.
		for (long t = 0; t < millis; t += FRAME_MS) {
			// Sleeping lets the app's own threads run in real time, and idleFor then runs the main
			// looper's tasks that fall due within the same 16 ms.
			Thread.sleep(FRAME_MS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		}
	}

	/** Saves what the screen shows: the surface, with the activity's other views over it. */
	private void save(String name) throws Exception {
		Bitmap out = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		// The lock keeps a locked canvas from drawing into the bitmap while it is copied.
		DisplayShadow.frameLock.lock();
		try {
			canvas.drawBitmap(DisplayShadow.screen, 0, 0, null);
		} finally {
			DisplayShadow.frameLock.unlock();
		}
		if (activity != null) {
			// The surface view draws itself as a cleared hole, so the other views drawn over the
			// copy leave the surface visible through it.
			View content = activity.findViewById(android.R.id.content);
			Bitmap views = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
			content.draw(new Canvas(views));
			canvas.drawBitmap(views, 0, 0, null);
		}
		// For example, the first picture is "00-loading.png" and the second "01-start.png".
		File file = new File(outDir, String.format("%02d-%s.png", frameCount++, name));
		try (FileOutputStream stream = new FileOutputStream(file)) {
			out.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		// activity is null only if building it threw, in which case only the surface was saved.
		AbGameScreen screen = activity == null ? null : activity.getCurrentGameScreen();
		System.out.println(file.getName() + ": screen " + (screen == null ? "none" : screen.getScreenName()));
	}
}
