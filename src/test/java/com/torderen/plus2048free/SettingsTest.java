/*
 * Drives the settings screen of the launched app: it opens the screen from the main menu, taps
 * each row's button at one fixed x, and reads back the texts and bitmaps the recorder caught on
 * the screen's canvas. The first test checks four toggles in the stored preferences, in their
 * icons and in their messages, and then checks that a new game draws without the controls that
 * were turned off. The second test relaunches without emptying the process, to see the stored
 * values come back. The third test signs in and out through row 4. Each test starts from
 * TestApp.freshProcess.
 */
package com.torderen.plus2048free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.android.gms.games.Games;
import com.torderen.plus2048free.MainMenuTest.Recorder;
import com.torderen.plus2048free.ScreenFactory.ScreenName;
import com.torderen.plus2048free.screen.SettingsScreen;
import com.torderen.plus2048free.state.GameMechanics;
import com.torderen.plus2048free.state.GameMechanics.Mode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	static final float BUTTON_X = 312.3f;

	@Before
	public void freshProcess() {
		TestApp.freshProcess();
	}

	/**
	 * Vertical centre of a settings row, with rows 67.5 px apart starting at 185: row 0 is at 185,
	 * row 3 at 387.5 and row 4 at 455.
	 */
	static float row(int index) {
		return 185 + 67.5f * index;
	}

	static Recorder openSettings(TestApp app) {
		// Builds a settings screen through the provider so the recorder can be attached to its
		// canvas field before the screen is shown; the tap on the main menu then brings it up, and
		// runUntil waits until it is active.
		Object screen = app.activity.getScreenProvider().createScreen(ScreenName.SETTINGS);
		Recorder canvas = MainMenuTest.record(app, SettingsScreen.class, screen, "canvas");
		app.tap(90, 570);
		app.runUntil(ScreenName.SETTINGS);
		return canvas;
	}

	/** Taps the row's button and returns the message shown: the text drawn just before the title. */
	static String tapRow(TestApp app, Recorder canvas, int index) {
		// Clearing first means lastIndexOf below can only find a title drawn after this tap.
		canvas.clear();
		app.tap(BUTTON_X, row(index));
		// 100 ms on the main looper, then five frames, let the tap's effect and its message reach
		// the canvas.
		TestApp.idle(100);
		app.frames(5);
		// For texts [..., "Undo DISABLED", "- SETTINGS -", ...], the entry right before the last
		// title is the message.
		return canvas.texts().get(canvas.texts().lastIndexOf("- SETTINGS -") - 1);
	}

	@Test
	public void eachToggleFlipsIsStoredShowsItsMessageAndTakesEffectInTheNextGame() throws Exception {
		TestApp app = TestApp.launch();
		GameResources res = GameResources.getInstance();
		Recorder canvas = openSettings(app);
		// Rows 0 to 3 in order. The first three start enabled and the timer starts off, so one tap
		// on each gives these messages.
		String[] keys = { "prefUndoEnabled", "prefAutoMoveEnabled", "prefSoundEnabled", "prefShowTimer" };
		String[] messages = { "Undo DISABLED", "Auto-move DISABLED", "Sound OFF", "Timer ON" };
		SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("GamePrefs", 0);
		for (int i = 0; i < keys.length; i++) {
			assertEquals(messages[i], tapRow(app, canvas, i));
			// The default passed is the opposite of the expected value, so the check fails unless
			// the tap wrote the key: false for rows 0 to 2 and true for the timer.
			assertEquals(i == 3, stored.getBoolean(keys[i], i != 3));
			assertEquals(i == 3 ? res.checkboxOnIcon : res.checkboxOffIcon, canvas.lastAt(BUTTON_X, row(i)));
		}

		app.activity.onBackPressed();
		app.runUntil(ScreenName.MAIN_MENU);
		app.activity.getGame().consumeOnceFlag("isFirstEver");
		MainMenuTest.savedBoard(app, Mode.GRID_RECT_4, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0);
		MainMenuTest.start(app, Mode.GRID_RECT_4);
		Recorder board = MainMenuTest.record(app, GameMechanics.class, app.activity.getGame().getMechanics(), "bufferCanvas");
		MainMenuTest.swipeLeft(app);
		// With undo, sound and auto-move off, the reset icon is the only one of these controls
		// that is drawn. The timer may show 0:00 or 0:01 because a second can pass during the
		// swipe.
		assertTrue(board.drawn.contains(res.resetIcon));
		assertFalse(board.drawn.contains(res.undoIcon) || board.drawn.contains(res.undoIconDisabled));
		assertFalse(board.drawn.contains(res.musicOnIcon) || board.drawn.contains(res.musicOffIcon));
		for (Bitmap icon : res.autoMoveIcons)
			assertFalse(board.drawn.contains(icon));
		assertTrue(board.texts().contains("0:00") || board.texts().contains("0:01"));
	}

	@Test
	public void theTogglesAreReadBackAfterARelaunchAndFlipBack() {
		TestApp app = TestApp.launch();
		GameResources res = GameResources.getInstance();
		Recorder canvas = openSettings(app);
		// Undo off and timer on; row 1 is left at its default.
		tapRow(app, canvas, 0);
		tapRow(app, canvas, 3);
		app.activity.onBackPressed();
		app.runUntil(ScreenName.MAIN_MENU);
		// A second back from the menu leaves the activity. No freshProcess follows, so the stored
		// preferences carry into the next launch.
		app.activity.onBackPressed();
		app.frames(2);

		app = TestApp.launch();
		canvas = openSettings(app);
		assertEquals(res.checkboxOffIcon, canvas.lastAt(BUTTON_X, row(0)));
		assertEquals(res.checkboxOnIcon, canvas.lastAt(BUTTON_X, row(1)));
		assertEquals(res.checkboxOnIcon, canvas.lastAt(BUTTON_X, row(3)));
		// A second tap flips each toggle back to its default value.
		assertEquals("Undo ENABLED", tapRow(app, canvas, 0));
		assertEquals("Timer OFF", tapRow(app, canvas, 3));
		assertTrue(app.activity.getGame().getPrefs().getBoolean("prefUndoEnabled", false));
		assertFalse(app.activity.getGame().getPrefs().getBoolean("prefShowTimer", true));
		// removed by its prefix, a setting reads its default again at once
		app.activity.getGame().getPrefs().removeByPrefix("prefShowTimer");
		assertTrue(app.activity.getGame().getPrefs().getBoolean("prefShowTimer", true));
	}

	@Test
	public void thePlayGamesRowSignsInAndOutAndShowsTheResult() {
		TestApp app = AchievementsTest.launchSignedOut();
		GameResources res = GameResources.getInstance();
		Recorder canvas = openSettings(app);
		// While signed out, row 4 shows the sign-in label and the signed-out icon.
		assertTrue(canvas.texts().containsAll(Arrays.asList("Sign in Google Play Games", "Save progress. Unlock achievements.")));
		assertEquals(res.settingGoogleSignedOutIcon, canvas.lastAt(BUTTON_X, row(4)));

		// The message is read right after the tap, yet by then sign-in has already completed: the
		// label, the icon and the achievement at index 6, which is also reported to Games, have
		// all changed.
		assertEquals("Signing in ...", tapRow(app, canvas, 4));
		assertTrue(app.activity.isSignedIn());
		assertTrue(canvas.texts().contains("Sign out of Google Games"));
		assertEquals(res.settingGoogleSignedInIcon, canvas.lastAt(BUTTON_X, row(4)));
		assertTrue(app.activity.getGame().getAchievements()[6].isUnlocked());
		assertTrue(Games.unlockedAchievements.contains(app.activity.getGame().getAchievements()[6].getPlayGamesId()));

		assertEquals("Signed out.", tapRow(app, canvas, 4));
		assertFalse(app.activity.isSignedIn());
		// Signing out stores this flag as true.
		assertTrue(app.activity.getGame().getPrefs().getBoolean("prefOnlySignInManuallyIntoGoogleApi", false));
		// After sign-out, the sign-in label is the second-last text drawn.
		assertEquals("Sign in Google Play Games", canvas.texts().get(canvas.texts().size() - 2));
		assertEquals(res.settingGoogleSignedOutIcon, canvas.lastAt(BUTTON_X, row(4)));
	}
}
