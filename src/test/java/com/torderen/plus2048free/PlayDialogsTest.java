/*
 * Drives the 3x3 rectangular mode's play screen through Robolectric with taps, swipes and back
 * presses, and checks the dialogs it shows on a win, a game over, an undo offer, an old saved
 * board, a first game and a restart request. Each test seeds a board into preferences, launches
 * through TestApp and opens the play screen. It then reads the game through its mechanics object,
 * and reads private fields such as grid, messageBanner and the shown dialog by reflection. Boards
 * saved before launch carry the wall clock, while boards written later carry the app's own clock,
 * read back from its board record. Swipes and taps are followed by rendered frames so that
 * animations and dialog closings finish before the asserts.
 */
package com.torderen.plus2048free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.torderen.GDialog;
import com.torderen.plus2048free.ScreenFactory.ScreenName;
import com.torderen.plus2048free.state.AppState;
import com.torderen.plus2048free.state.GameMechanics;
import com.torderen.plus2048free.state.GameMechanics.Mode;
import com.torderen.tool.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Issue 4 items 6-10: win, game over, saved board, intro and back with the play screen's dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics keep every draw's description: frames run out of memory
public class PlayDialogsTest {
	/**
	 * Every board, preference key and JSON record here uses this mode, and the menu tap in launch
	 * selects it.
	 */
	private static final Mode MODE = Mode.GRID_RECT_3;
	/**
	 * One hour in milliseconds, used to set how long ago the game was left and how old a record
	 * is.
	 */
	private static final long HOUR = 3600_000L;
	// grid[x][y]; each ends the way its comment says whatever tile spawns
	private static final int[][] WIN = {{128, 2, 0}, {128, 4, 0}, {8, 0, 0}}; // left: 256
	/**
	 * Read by rows it is 2,64,2 / 8,4,64 / 16,32,32, so only the bottom row's 32s can merge, and
	 * one left move ends the game.
	 */
	private static final int[][] LAST = {{2, 8, 16}, {64, 4, 32}, {2, 64, 32}}; // left: game over
	/**
	 * Used where a board must come back unchanged; in the undo test, three moves (right, up, down)
	 * fill the history before the game ends.
	 */
	private static final int[][] THREE = {{2, 16, 64}, {16, 8, 8}, {32, 16, 8}}; // right, up, down: game over
	/**
	 * Set by launch; each test launches anew after freshProcess.
	 */
	private TestApp app;

	/** A new test is a new process: the app's process-wide singletons start empty. */
	@Before
	public void freshProcess() {
		TestApp.freshProcess();
	}

	@Test
	public void winDialogKeepsGoingOnTheSameBoardOrGoesToTheMenu() {
		// The intro is marked seen, so the first dialog met is the win dialog.
		launchWithSavedBoard(WIN, 1000, true);
		play();
		swipe(-1, 0);
		Dialogs2048 won = dialog();
		assertTrue(won.isWonDialog());
		assertEquals("KEEP GOING", won.getLeftButtonText());
		int[][] board = grid();
		assertEquals(256, board[0][0]);
		// KEEP GOING closes the dialog without touching the board, so the copy taken before still
		// equals the grid; a right swipe then changes it and no second win dialog appears.
		tapButton(true);
		assertFalse(GDialog.getInstance().isActive());
		assertArrayEquals(board, grid());
		swipe(1, 0);
		assertFalse(java.util.Arrays.deepEquals(board, grid()));
		assertFalse(GDialog.getInstance().isActive());

		// Leaving brings up the menu's rate offer, which is tapped away. A second won board is
		// then written through AppState with the app's clock before the game is played again.
		back();
		assertTrue(dialog() instanceof Dialogs2048.IconDialog); // the menu's rate offer, the mode being solved
		tapButton(true);
		save(AppState.getInstance(), WIN, 1000);
		play();
		swipe(-1, 0);
		assertEquals("MAIN MENU", dialog().getRightButtonText());
		// MAIN MENU ends the round: the saved board key is removed and the mode counts as solved.
		tapButton(false);
		assertEquals(ScreenName.MAIN_MENU, app.screen().getScreenName());
		assertNull(AppState.getInstance().getString(MODE.savedBoardKey, null));
		assertTrue(app.activity.getGame().isModeSolved(MODE));
	}

	@Test
	public void gameOverDialogUndoesTheLastMoveGoesToTheMenuAndRestartsWithoutUndo() {
		launchWithSavedBoard(LAST, 500, true);
		play();
		swipe(-1, 0);
		// One move in history is what undo rolls back, so grid and score return exactly to LAST
		// and 500.
		assertEquals(1, mechanics().getHistorySize());
		assertEquals("UNDO LAST MOVE", dialog().getLeftButtonText());
		tapButton(true);
		assertFalse(GDialog.getInstance().isActive());
		assertArrayEquals(LAST, grid());
		assertEquals(500, mechanics().getScore());
		assertEquals("Last move has been undone.", banner());

		// The same left move ends the game again; the right button leaves for the menu and deletes
		// the save.
		swipe(-1, 0);
		tapButton(false);
		assertEquals(ScreenName.MAIN_MENU, app.screen().getScreenName());
		assertNull(AppState.getInstance().getString(MODE.savedBoardKey, null));

		// With undo turned off in preferences the left button reads RESTART, and it starts a fresh
		// board: score 0 and two spawned tiles.
		AppState.getInstance().putBoolean("prefUndoEnabled", false);
		save(AppState.getInstance(), LAST, 500);
		play();
		swipe(-1, 0);
		assertEquals("RESTART", dialog().getLeftButtonText());
		tapButton(true);
		assertEquals(0, mechanics().getScore());
		assertEquals(2, tiles());
	}

	@Test
	public void undoFiveMovesIsOfferedWithAReadyVideoAndUndoesThemOnItsReward() {
		launchWithSavedBoard(THREE, 500, true);
		play();
		// The five-move offer is expected with a video ready, so readiness is checked first.
		assertTrue(app.activity.isRewardedVideoReady());
		swipe(1, 0);
		swipe(0, -1);
		// After two moves no dialog is up; the third move ends the game with three moves in
		// history.
		assertFalse(GDialog.getInstance().isActive());
		swipe(0, 1);
		assertEquals(3, mechanics().getHistorySize());
		Dialogs2048 offer = dialog();
		assertEquals("UNDO 5 MOVES!", offer.getLeftButtonText());
		// its three lines start inside the box, below its top padding
		MainMenuTest.Recorder canvas = new MainMenuTest.Recorder(app.activity.getScreenBitmap());
		offer.drawContent(0, canvas, offer.getHeight(), 1);
		assertTrue(canvas.at.get(0)[1] - offer.bodyBaseline >= offer.center.y - offer.getHeight() / 2 + offer.contentPadding);
		// The reward undoes all three recorded moves, so THREE and its score of 500 come back.
		tapButton(true);
		assertArrayEquals(THREE, grid());
		assertEquals(500, mechanics().getScore());
		assertEquals("Last 5 moves have been undone.", banner());
		assertFalse(GDialog.getInstance().isActive());
	}

	@Test
	public void leavingSavesTheBoardAndComingBackRestoresItAskingAfterTwelveHours() {
		launchWithSavedBoard(THREE, 500, true);
		play();
		assertFalse(GDialog.getInstance().isActive());
		assertArrayEquals(THREE, grid());
		assertEquals(500, mechanics().getScore());
		// Back saves the board along with the hash of its JSON, and the stored hash must equal
		// hashToString of the stored record.
		back();
		String saved = AppState.getInstance().getString(MODE.savedBoardKey, null);
		assertEquals(AppUtils.hashToString(saved), AppState.getInstance().getString(MODE.savedBoardHashKey, null));

		// Thirteen hours away is past the twelve-hour mark, so play asks RESUME GAME? first; the
		// left button keeps the saved board.
		lastPlayed(13 * HOUR);
		play();
		assertEquals("RESUME GAME?", ReflectionHelpers.<String[]>getField(dialog(), "lines")[0]);
		tapButton(true);
		assertFalse(GDialog.getInstance().isActive());
		assertArrayEquals(THREE, grid());

		back();
		lastPlayed(13 * HOUR);
		play();
		// This time the right button, NEW GAME, drops the save for a fresh two-tile board.
		assertEquals("NEW GAME", dialog().getRightButtonText());
		tapButton(false);
		assertEquals(0, mechanics().getScore());
		assertEquals(2, tiles());
	}

	@Test
	public void boardEditedOutsideTheGameOrOutOfRulesIsNotRestored() throws Exception {
		SharedPreferences prefs = prefs();
		save(prefs, THREE, 500);
		// The record is rewritten with a score of 5000 but keeps the old hash, so the check fails
		// and a fresh game starts.
		prefs.edit().putString(MODE.savedBoardKey, json(THREE, 5000, System.currentTimeMillis())).commit();
		launch(true);
		play();
		assertEquals(0, mechanics().getScore());
		assertEquals(2, tiles());

		// restoreState is then called directly with one failing case each: a wrong hash, another
		// mode's name, a record 241 hours old, a score of 51 on the same tiles, and null. Only the
		// untouched record is accepted.
		GameMechanics mechanics = mechanics();
		long now = appNow();
		// other carries its own matching hash, so its refusal comes from the mode name alone.
		String good = json(THREE, 500, now), other = good.replace(MODE.name(), Mode.GRID_HEX_3.name());
		String old = json(THREE, 500, now - 241 * HOUR), low = json(THREE, 51, now);
		assertFalse(mechanics.restoreState(good, AppUtils.hashToString(good) + "1"));
		assertFalse(mechanics.restoreState(other, AppUtils.hashToString(other)));
		assertFalse(mechanics.restoreState(old, AppUtils.hashToString(old)));
		assertFalse(mechanics.restoreState(low, AppUtils.hashToString(low)));
		assertFalse(mechanics.restoreState(null, null));
		assertTrue(mechanics.restoreState(good, AppUtils.hashToString(good)));
		assertArrayEquals(THREE, grid());
	}

	@Test
	public void firstGameEverShowsTheIntroductionOnce() {
		launch(false);
		// The intro is not queued on the menu; the PictureDialog waits for the play screen.
		assertFalse(GDialog.getInstance().needsRedraw());
		play();
		assertTrue(dialog() instanceof Dialogs2048.PictureDialog);
		assertEquals("OK", dialog().getRightButtonText());
		tapButton(false);
		assertFalse(GDialog.getInstance().isActive());
		// Once the intro is dismissed the flag is used up, so leaving and coming back shows no
		// dialog.
		back();
		play();
		assertFalse(GDialog.getInstance().isActive());
	}

	@Test
	public void backClosesTheDialogThenLeavesTheGame() {
		launchWithSavedBoard(THREE, 500, true);
		play();
		// The restart button's position is read by reflection, so the tap lands on it wherever the
		// layout puts it.
		Object restart = ReflectionHelpers.getField(mechanics(), "restartButton");
		com.torderen.tool.geometry.Point at = ReflectionHelpers.getField(restart, "position");
		app.tap(at.x, at.y);
		assertEquals("RESET", dialog().getLeftButtonText());
		// The first back closes the RESET dialog and keeps the board; the second leaves for the
		// menu.
		back();
		assertFalse(GDialog.getInstance().isActive());
		assertEquals(ScreenName.PLAY, app.screen().getScreenName());
		assertArrayEquals(THREE, grid());
		back();
		assertEquals(ScreenName.MAIN_MENU, app.screen().getScreenName());
	}

	// --- helpers ---

	private static SharedPreferences prefs() {
		// The preference file the app reads its saved boards from at launch.
		return RuntimeEnvironment.getApplication().getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);
	}

	/** Launches the app and picks the 3x3 mode. */
	private void launch(boolean introSeen) {
		// The flag is stored inverted: true means the intro is still to come.
		prefs().edit().putBoolean("prefTrueOnce_isFirstEver", !introSeen).commit();
		app = TestApp.launch();
		// The menu tap that picks the 3x3 mode.
		app.tap(58, 220);
	}

	/** A board saved by an earlier session, just now (the wall clock; app code may keep Robolectric's, earlier). */
	private void launchWithSavedBoard(int[][] grid, int score, boolean introSeen) {
		save(prefs(), grid, score);
		launch(introSeen);
	}

	private static String json(int[][] grid, int score, long time) {
		try {
			JSONArray cells = new JSONArray();
			// Flattens column by column (x outer, y inner) into arrayValues, the order the grid
			// helper reads back.
			for (int[] column : grid)
				for (int value : column)
					cells.put(value);
			// The other fields describe a round of this mode that has not gone past the goal.
			return new JSONObject().put("playMode", MODE.name()).put("score", score).put("continueAfterGoalAchieved", false)
					.put("time", time).put("timeSinceStarted", 10.0).put("arrayValues", cells).toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void save(SharedPreferences prefs, int[][] grid, int score) {
		// Stamped with the wall clock, for records written before the app runs.
		String json = json(grid, score, System.currentTimeMillis());
		prefs.edit().putString(MODE.savedBoardKey, json).putString(MODE.savedBoardHashKey, AppUtils.hashToString(json))
				.putLong("lastPlayedTimestamp", System.currentTimeMillis()).commit();
	}

	private void save(AppState prefs, int[][] grid, int score) {
		// Stamped by appNow, for records written while the app runs, so their time matches the
		// app's clock.
		String json = json(grid, score, appNow());
		prefs.putString(MODE.savedBoardKey, json);
		prefs.putString(MODE.savedBoardHashKey, AppUtils.hashToString(json));
		prefs.putLong("lastPlayedTimestamp", appNow());
	}

	/** The app's clock, read from the time its board record carries. */
	private long appNow() {
		try {
			// toJson stamps the current time, so its time field gives the app's clock.
			return new JSONObject(mechanics().toJson()).getLong("time");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The game was left that long ago. */
	private void lastPlayed(long ago) {
		AppState.getInstance().putLong("lastPlayedTimestamp", appNow() - ago);
	}

	private void play() {
		// Taps the menu's play button and runs frames until the screen has switched.
		app.tap(180, 470);
		app.runUntil(ScreenName.PLAY);
	}

	private void back() {
		// Frames, then a second of idle time, then more frames, so transitions and delayed work
		// finish before asserting.
		app.activity.onBackPressed();
		app.frames(60);
		TestApp.idle(1000);
		app.frames(40);
	}

	private GameMechanics mechanics() {
		return app.activity.getGame().getMechanics();
	}

	private int[][] grid() {
		// Each column is copied, so a kept snapshot does not change with later moves.
		int[][] grid = ReflectionHelpers.getField(mechanics(), "grid");
		int[][] copy = new int[grid.length][];
		for (int i = 0; i < grid.length; i++)
			copy[i] = grid[i].clone();
		return copy;
	}

	private int tiles() {
		int count = 0;
		for (int[] column : grid())
			for (int value : column)
				count += value > 0 ? 1 : 0;
		return count;
	}

	private String banner() {
		// The message banner's text, where undo reports what it did.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(mechanics(), "messageBanner"), "text");
	}

	/** A swipe across the board's middle by (dx, dy) of 120 px; then the game runs a second. */
	private void swipe(int dx, int dy) {
		float x = 180, y = 352;
		// From the board's middle at (180, 352), through a halfway point, to 120 px away, so the
		// gesture reads as a swipe in one direction.
		app.touch(x, y, x + dx * 60, y + dy * 60, x + dx * 120, y + dy * 120);
		app.frames(60);
	}

	/** The dialog on show. */
	private Dialogs2048 dialog() {
		assertTrue("no dialog", GDialog.getInstance().isActive());
		return ReflectionHelpers.getField(GDialog.getInstance(), "dialog");
	}

	/** Taps the shown dialog's left or right button where it is drawn; then its closing runs out. */
	private void tapButton(boolean left) {
		Dialogs2048 dialog = dialog();
		android.graphics.RectF rect = left ? dialog.leftButtonRect : dialog.rightButtonRect;
		// The button rect is moved down by half the dialog height less its padding to reach where
		// the button is drawn on screen.
		app.tap(rect.centerX(), rect.centerY() + dialog.getHeight() / 2 - dialog.contentPadding);
		app.frames(60);
	}
}
