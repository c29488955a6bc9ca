/*
 * Robolectric tests that drive the main menu by tapping screen coordinates and then read the
 * results back. Results come from game state, the preferences, the analytics events and GDialog's
 * dialog. They also come from a Recorder that replaces a screen's canvas field and logs every text
 * and bitmap drawn with its centre. The helpers share TestApp: start taps a mode cell and then
 * play, playAndBack runs a game and returns, and played sets the clock the play-time gate reads.
 * Together they cover mode start, best scores and checks, the sign-in icon, the interstitial gate,
 * and the rate dialog leading to the store or web page.
 */
package com.torderen.plus2048free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.games.Games;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torderen.GDialog;
import com.torderen.plus2048free.ScreenFactory.ScreenName;
import com.torderen.plus2048free.screen.MainMenuScreen;
import com.torderen.plus2048free.state.AppState;
import com.torderen.plus2048free.state.GameMechanics.Mode;
import com.torderen.screen.DialogOverlayScreen;
import com.torderen.tool.AppUtils;
import com.torderen.tool.drawable.BitmapButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {
	/**
	 * The menu puts a mode's centre x at 0.05·width + cellSize·(column + 0.5), with cellSize =
	 * 0.9·width/4. At the width of 360 the taps assume, that is 18 + 81·(column + 0.5), so 58.5
	 * for column 0. The two row centres differ by one row pitch: cellSize plus two score-text
	 * heights, here 107.4.
	 */
	static final float[] MODE_X = { 58.5f, 139.5f, 220.5f, 301.5f }, MODE_Y = { 219.7f, 327.1f };

	/** A canvas over the screen that notes each text and bitmap drawn on it, with its place. */
	static final class Recorder extends Canvas {
		/**
		 * Two parallel lists: the entry at index i of at is where the entry at index i of drawn
		 * was drawn.
		 */
		final List<Object> drawn = new ArrayList<>();
		final List<float[]> at = new ArrayList<>();

		Recorder(Bitmap target) {
			super(target);
		}

		private void note(Object what, float x, float y) {
			drawn.add(what);
			at.add(new float[] { x, y });
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			note(text, x, y);
			super.drawText(text, x, y, paint);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			// Bitmaps are noted by their centre rather than their top-left corner, which matches
			// how the menu places its icons.
			note(bitmap, left + bitmap.getWidth() / 2f, top + bitmap.getHeight() / 2f);
			super.drawBitmap(bitmap, left, top, paint);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
			note(bitmap, dst.centerX(), dst.centerY());
			super.drawBitmap(bitmap, src, dst, paint);
		}

		/** Where the thing was drawn last, or null. */
		float[] last(Object what) {
			int i = drawn.lastIndexOf(what);
			return i < 0 ? null : at.get(i);
		}

		/** What was drawn last centred at (x, y), or null. */
		Object lastAt(float x, float y) {
			// Searches backwards for the most recent draw within 2 px of (x, y) on both axes.
			for (int i = drawn.size() - 1; i >= 0; i--)
				if (Math.abs(at.get(i)[0] - x) < 2 && Math.abs(at.get(i)[1] - y) < 2)
					return drawn.get(i);
			return null;
		}

		List<String> texts() {
			List<String> texts = new ArrayList<>();
			for (Object o : drawn)
				if (o instanceof String)
					texts.add((String) o);
			return texts;
		}

		void clear() {
			drawn.clear();
			at.clear();
		}
	}

	/** Puts a recorder in place of the canvas the drawer keeps in the named field. */
	static Recorder record(TestApp app, Class<?> type, Object drawer, String field) {
		Recorder recorder = new Recorder(app.activity.getScreenBitmap());
		// Sets the named field on the class given, so a field declared in a superclass such as
		// DialogOverlayScreen can be replaced too.
		ReflectionHelpers.setField(type, drawer, field, recorder);
		return recorder;
	}

	/** A new process for each test: the app keeps prefs, the store's and Play Games' state process-wide. */
	@Before
	public void freshProcess() {
		TestApp.freshProcess();
	}

	/** The app reads the wall clock; its play-time gate counts from the last resume. */
	static void played(TestApp app, long millis) {
		// Moving lastResumeTime back by millis makes the gate see that much play time since the
		// last resume.
		ReflectionHelpers.setField(app.activity, "lastResumeTime", System.currentTimeMillis() - millis);
	}

	/** Leaves a saved board of the mode (cells column by column), as the play screen leaves one, so the next game resumes it. */
	static void savedBoard(TestApp app, Mode mode, int score, int... cells) throws Exception {
		JSONObject board = new JSONObject().put("playMode", mode.name()).put("score", score)
				.put("continueAfterGoalAchieved", false).put("time", System.currentTimeMillis()).put("timeSinceStarted", 0.0)
				.put("arrayValues", new JSONArray(cells));
		AppState prefs = app.activity.getGame().getPrefs();
		prefs.putString(mode.savedBoardKey, board.toString());
		// The hash is stored beside the board, under the mode's own keys, so that the next game of
		// the mode resumes it.
		prefs.putString(mode.savedBoardHashKey, AppUtils.hashToString(board.toString()));
		prefs.putLong("lastPlayedTimestamp", System.currentTimeMillis());
	}

	static void start(TestApp app, Mode mode) {
		// Ordinal 0 to 3 taps the first row and 4 to 7 the second; (180, 470) is then the play
		// button at half the width.
		app.tap(MODE_X[mode.ordinal() % 4], MODE_Y[mode.ordinal() / 4]);
		app.tap(180, 470);
		app.runUntil(ScreenName.PLAY);
	}

	static void swipeLeft(TestApp app) {
		// A drag from x 300 to 100 along y 400.
		app.touch(300, 400, 250, 400, 150, 400, 100, 400);
	}

	static Object dialog() {
		return GDialog.getInstance().isActive() ? ReflectionHelpers.getField(GDialog.getInstance(), "dialog") : null;
	}

	static void tapDialog(TestApp app, boolean right) {
		Dialogs2048 dialog = (Dialogs2048) dialog();
		BitmapButton button = right ? dialog.rightButton : dialog.leftButton;
		// The tap goes to the button's position plus its lastX and lastY offsets.
		app.tap(button.position.x + button.lastX, button.position.y + button.lastY);
	}

	static int interstitials() {
		int count = 0;
		// Counts the recorded analytics events named fullads_show, each one taken as an
		// interstitial shown.
		for (android.util.Pair<String, ?> event : FirebaseAnalytics.getInstance(null).events)
			count += event.first.equals("fullads_show") ? 1 : 0;
		return count;
	}

	/** Plays a short game of the mode from the menu and goes back, solving it if asked. */
	static void playAndBack(TestApp app, Mode mode, long playMillis, boolean solve) {
		start(app, mode);
		played(app, playMillis);
		if (solve)
			app.activity.getGame().markModeSolved(mode);
		app.activity.onBackPressed();
		app.runUntil(ScreenName.MAIN_MENU);
		// Gives the host's callbacks and the menu's follow-up time to run before dialog() is read.
		TestApp.idle(100);
		app.frames(40);
	}

	@Test
	public void everyModeStartsFromTheMenuAndBackThereFinishesTheApp() {
		TestApp app = TestApp.launch();
		app.activity.getGame().consumeOnceFlag("isFirstEver");
		for (Mode mode : Mode.values()) {
			start(app, mode);
			assertEquals(mode, app.activity.getGame().getCurrentMode());
			assertEquals(mode, ReflectionHelpers.getField(app.activity.getGame().getMechanics(), "mode"));
			app.activity.onBackPressed();
			app.runUntil(ScreenName.MAIN_MENU);
		}
		// Back from a game returns to the menu, and only back on the menu itself finishes the
		// activity.
		assertFalse(app.activity.isFinishing());
		app.activity.onBackPressed();
		app.frames(2);
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void bestScoresAndSolvedModesShowUnderTheirOwnMode() {
		TestApp app = TestApp.launch();
		Recorder menu = record(app, MainMenuScreen.class, app.screen(), "canvas");
		app.activity.getGame().setModeScore(1234, Mode.GRID_RECT_5);
		app.activity.getGame().markModeSolved(Mode.GRID_HEX_3);
		app.tap(90, 570);
		app.runUntil(ScreenName.SETTINGS);
		app.activity.onBackPressed();
		app.runUntil(ScreenName.MAIN_MENU);

		// The last eight texts are the score lines of the most recent menu draw, in ordinal order,
		// one per mode.
		List<String> shown = menu.texts().subList(menu.texts().size() - 8, menu.texts().size());
		assertEquals("BEST 1234", shown.get(Mode.GRID_RECT_5.ordinal()));
		assertEquals(7, java.util.Collections.frequency(shown, "-"));
		assertEquals(MODE_X[3], menu.last("BEST 1234")[0], 1);
		Bitmap check = GameResources.getInstance().checkGolden;
		// The check is drawn at ±cellSize·0.47·0.7 = ±26.6 from the icon's centre. It is expected
		// on the second row's third cell and not on a mode that was never solved.
		assertEquals(check, menu.lastAt(MODE_X[2] + 26.6f, MODE_Y[1] - 26.6f));
		assertNull(menu.lastAt(MODE_X[3] + 26.6f, MODE_Y[0] - 26.6f));
	}

	@Test
	public void playGamesIconSignsOutAndInAndARefreshAfterSignInRedrawsIt() {
		TestApp app = TestApp.launch();
		GameResources res = GameResources.getInstance();
		Recorder menu = record(app, MainMenuScreen.class, app.screen(), "canvas");
		// Lets the background sign-in at start-up finish, so the test begins signed in.
		TestApp.idle(7_100); // past the start's background sign-in check
		assertTrue(app.activity.isSignedIn());

		app.tap(270, 570);
		assertFalse(app.activity.isSignedIn());
		assertTrue(app.activity.getGame().getPrefs().getBoolean("prefOnlySignInManuallyIntoGoogleApi", false));
		// A tap on the icon at 270 (three quarters of the width) signs out. It also stores the
		// preference that keeps sign-in manual.
		assertEquals(270, menu.last(res.signedOutIcon)[0], 1);
		menu.clear();
		// After the sign-out redraw, nothing changes, so no frame draws anything.
		app.frames(5);
		assertTrue(menu.drawn.isEmpty());

		// Signed in by the host, not by the icon: the sign-in's refresh redraws the menu.
		app.activity.signIn(true, true, null);
		TestApp.idle(100);
		app.frames(2);
		assertEquals(270, menu.last(res.signedInIcon)[0], 1);

		// The first tap signs out and the second signs back in. The manual-only preference is then
		// cleared again.
		app.tap(270, 570);
		app.tap(270, 570);
		TestApp.idle(100);
		app.frames(2);
		assertTrue(app.activity.isSignedIn());
		assertFalse(app.activity.getGame().getPrefs().getBoolean("prefOnlySignInManuallyIntoGoogleApi", true));
		assertTrue(menu.drawn.lastIndexOf(res.signedInIcon) > menu.drawn.lastIndexOf(res.signedOutIcon));
	}

	@Test
	public void afterASolvedGameTheInterstitialAndThenTheRateDialogOpenTheStorePage() throws Exception {
		TestApp app = TestApp.launch();
		Recorder overlay = record(app, DialogOverlayScreen.class, app.screen(), "overlayCanvas");
		app.activity.getGame().consumeOnceFlag("isFirstEver");
		// Two 128s in the top row of the 3×3 board; the swipe then solves the mode.
		savedBoard(app, Mode.GRID_RECT_3, 1000, 128, 0, 0, 128, 0, 0, 0, 0, 0);
		start(app, Mode.GRID_RECT_3);
		swipeLeft(app);
		assertTrue(app.activity.getGame().isModeSolved(Mode.GRID_RECT_3));
		assertTrue(dialog() instanceof Dialogs2048.MultilineTextAndPictureDialog);
		// 85 s of play makes the interstitial due once the solved dialog's Main Menu button is
		// tapped.
		played(app, 85_000);
		tapDialog(app, true); // Main Menu
		app.runUntil(ScreenName.MAIN_MENU);
		TestApp.idle(100);
		app.frames(60);

		// The interstitial comes first, and the rate dialog opens only after it, through the
		// afterAd callback.
		assertEquals(1, interstitials());
		assertTrue(dialog() instanceof Dialogs2048.IconDialog);
		assertTrue(overlay.last(GameResources.getInstance().rateUsBear) != null);
		tapDialog(app, true); // Rate
		Intent store = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.torderen.plus2048free", store.getDataString());
		assertTrue(app.activity.getGame().getPrefs().getBoolean("prefRATING_hasRatedGame", false));
		app.frames(30);
		assertNull(dialog());
	}

	@Test
	public void interstitialOnlyOnceThePlayTimeGateOpensWithAdsOnAndAGameIsFollowedUpOnce() {
		TestApp app = TestApp.launch();
		app.activity.getGame().consumeOnceFlag("isFirstEver");
		// The first game, at 10 s, is short of the gate. The second has ads removed. Only the
		// third, at 85 s with ads back on, shows an interstitial.
		playAndBack(app, Mode.GRID_RECT_4, 10_000, false);
		assertEquals(0, interstitials());
		app.activity.getGame().setAdsRemoved(true);
		playAndBack(app, Mode.GRID_RECT_4, 200_000, false);
		assertEquals(0, interstitials());
		app.activity.getGame().setAdsRemoved(false);
		playAndBack(app, Mode.GRID_RECT_4, 85_000, true);
		assertEquals(1, interstitials());
		tapDialog(app, false); // Later
		app.frames(30);
		// A resume or an achievements sync enters the menu again (AbGActivity, GActivity): the game
		// was followed up already, so no second rate dialog.
		app.screen().onEnter();
		TestApp.idle(100);
		app.frames(30);
		assertNull(dialog());
	}

	@Test
	public void theRemoteFlagTurnsInterstitialsOff() {
		FirebaseRemoteConfig.serverValues.put("dont_show_interstitials", "true");
		TestApp app = TestApp.launch();
		app.activity.getGame().consumeOnceFlag("isFirstEver");
		playAndBack(app, Mode.GRID_RECT_4, 200_000, false);
		assertEquals(0, interstitials());
	}

	@Test
	public void theRateDialogFollowsOnlyAGameThatSolvedAModeWhileTheGameIsNotRated() {
		TestApp app = TestApp.launch();
		app.activity.getGame().consumeOnceFlag("isFirstEver");
		// With 0 ms played the gate stays closed, so the solve alone decides whether the rate
		// dialog appears.
		playAndBack(app, Mode.GRID_RECT_4, 0, false);
		assertNull(dialog());

		playAndBack(app, Mode.GRID_RECT_4, 0, true);
		assertTrue(dialog() instanceof Dialogs2048.IconDialog);
		tapDialog(app, false); // Later
		app.frames(30);
		assertNull(dialog());
		assertNull(shadowOf(app.activity).getNextStartedActivity());
		assertFalse(app.activity.getGame().getPrefs().getBoolean("prefRATING_hasRatedGame", false));

		// The earlier solve does not count for a later game.
		playAndBack(app, Mode.GRID_RECT_4, 0, false);
		assertNull(dialog());

		// Without the store app the store's web page opens.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.torderen.plus2048free"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(web, browser);
		playAndBack(app, Mode.GRID_RECT_5, 0, true);
		tapDialog(app, true); // Rate
		assertEquals(web.getData(), shadowOf(app.activity).getNextStartedActivity().getData());
		assertTrue(app.activity.getGame().getPrefs().getBoolean("prefRATING_hasRatedGame", false));

		app.frames(30);
		// The game is now rated, so a further solve brings no dialog.
		playAndBack(app, Mode.GRID_RECT_5, 0, true);
		assertNull(dialog());
	}
}
