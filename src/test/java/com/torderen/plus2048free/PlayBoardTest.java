/*
 * Plays real games through TestApp taps and swipes. It checks the results through private
 * GameMechanics fields read by reflection and by sampling pixels of the screen bitmap drawn with
 * native graphics. play(index) launches the app, picks a mode and sets mech. board then loads an
 * exact grid, score and elapsed time through restoreState, the path a saved game takes, so a
 * swipe's outcome is fixed apart from the random spawned tiles that check and tiles allow for.
 * Grids are indexed [column][row], and rows converts screen-order strings into that layout.
 */
package com.torderen.plus2048free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;

import com.torderen.GDialog;
import com.torderen.plus2048free.screen.PlayScreen;
import com.torderen.plus2048free.state.AppState;
import com.torderen.plus2048free.state.GameMechanics;
import com.torderen.plus2048free.state.GameMechanics.Mode;
import com.torderen.tool.AppUtils;
import com.torderen.tool.drawable.BitmapButton;
import com.torderen.tool.geometry.Cell;
import com.torderen.tool.geometry.Point;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;

/** Issue 4, items 1-5: swipes on square and hex boards, best scores, tile colours, board buttons, timer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayBoardTest {
	/**
	 * Screen point every swipe starts from.
	 */
	private static final float CX = 180, CY = 352;
	private TestApp app;
	private GameMechanics mech;

	/** A new process: the prefs singletons read the stored prefs again. */
	@Before
	public void freshProcess() {
		// Runs before each test and again mid-test to simulate a restart.
		TestApp.freshProcess();
	}

	@Test
	public void swipeOnTheSquareBoardSlidesMergesScoresSpawnsAndIsDrawn() throws Exception {
		play(1);
		board(Mode.GRID_RECT_4, 60, 0, rows("2 2 0 4/0 0 0 0/8 0 8 8/0 0 0 0"));
		swipe(100, 0);
		// Right swipe: "2 2 0 4" becomes 4 4, and in "8 0 8 8" the rightmost pair merges first,
		// giving 8 16; the score is 60+4+16 = 80.
		check("_ _ 4 4/_ _ _ _/_ _ 8 16/_ _ _ _", 1);
		assertEquals(80, mech.getScore());
		assertTile(3, 2, 16);
		assertEquals(new Cell(3, 2), new Cell(3, 2));
	}

	@Test
	public void everySquareLayoutSlidesUpToItsBlockedCells() throws Exception {
		play(0);
		for (Mode mode : Mode.values()) {
			if (mode.hexagonal)
				continue;
			mech.start((PlayScreen) app.screen(), mode);
			// n is the layout's side and m its middle row.
			int n = mode.layout.length, m = n / 2;
			int[][] g = empty(mode);
			// An 8 alone in the middle row and two 2s at the left of the last row; a right swipe
			// moves the 8 and merges the 2s, so the score is 60+4 = 64.
			g[0][m] = 8;
			g[0][n - 1] = g[1][n - 1] = 2;
			board(mode, 60, 0, g);
			swipe(100, 0);
			g = grid();
			assertEquals(mode.name(), 8, g[end(mode, m)][m]);
			assertEquals(mode.name(), 4, g[end(mode, n - 1)][n - 1]);
			assertEquals(mode.name(), 64, mech.getScore());
			// Three tiles: the 8, the 4 and one spawn.
			assertEquals(mode.name(), 3, tiles(g));
			for (int i = 0; i < n; i++)
				for (int j = 0; j < n; j++)
					if (!mode.layout[i][j])
						assertTrue(mode.name(), g[i][j] == -1 && count(centre(i, j), 0xffE6DBD3) > 10);
			assertTile(end(mode, n - 1), n - 1, 4);
		}
	}

	@Test
	public void hexSwipesMoveAlongAllSixDirections() throws Exception {
		play(6);
		// The three-wide hex board spawns one tile per move and the five-wide board two.
		hexDirections(Mode.GRID_HEX_3, 1);
		mech.start((PlayScreen) app.screen(), Mode.GRID_HEX_5);
		hexDirections(Mode.GRID_HEX_5, 2);
	}

	@Test
	public void newBestIsStoredPerModeAndSurvivesARestart() throws Exception {
		HashSet<String> keys = new HashSet<>();
		// Set.add returns false on a repeat, so best-score, saved-board and leaderboard keys must
		// be distinct across all modes together.
		for (Mode mode : Mode.values())
			assertTrue(keys.add(mode.bestScoreKey) && keys.add(mode.savedBoardKey) && keys.add(mode.leaderboardId));
		play(1);
		board(Mode.GRID_RECT_4, 100, 0, rows("4 4 0 0/0 0 0 0/0 0 0 0/0 0 0 0"));
		// Left swipe merges 4+4, so 100+8 = 108.
		swipe(-100, 0);
		assertEquals(108, mech.getScore());
		long stored = app.activity.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE).getLong(Mode.GRID_RECT_4.bestScoreKey, 0);
		// The best is stored as a checksum-encoded long and decodes back to 108.
		assertEquals(Integer.valueOf(108), AppUtils.decodeWithChecksum(stored));
		freshProcess();
		app = TestApp.launch();
		for (Mode mode : Mode.values())
			assertEquals(mode.name(), mode == Mode.GRID_RECT_4 ? 108 : 0, app.activity.getGame().getModeScore(mode));
	}

	@Test
	public void aTamperedBestReadsAsZeroAndOnlyAHigherScoreReplacesTheBest() throws Exception {
		// Adding one to the encoded 500 breaks its checksum, while 200 is encoded properly; commit
		// writes both before the app starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("GamePrefs", Context.MODE_PRIVATE).edit()
				.putLong(Mode.GRID_RECT_3.bestScoreKey, AppUtils.encodeWithChecksum(500) + 1)
				.putLong(Mode.GRID_RECT_4.bestScoreKey, AppUtils.encodeWithChecksum(200)).commit();
		play(1);
		GameProgress progress = app.activity.getGame();
		assertEquals(0, progress.getModeScore(Mode.GRID_RECT_3));
		board(Mode.GRID_RECT_4, 60, 0, rows("4 4 0 0/0 0 0 0/0 0 0 0/0 0 0 0"));
		swipe(-100, 0);
		// 60+8 = 68 is below the stored 200, so the best stays.
		assertEquals(200, progress.getModeScore(Mode.GRID_RECT_4));
		board(Mode.GRID_RECT_4, 198, 0, rows("4 4 0 0/0 0 0 0/0 0 0 0/0 0 0 0"));
		swipe(-100, 0);
		// 198+8 = 206 beats 200 and replaces the best, both in memory and in the stored encoded
		// value.
		assertEquals(206, progress.getModeScore(Mode.GRID_RECT_4));
		assertEquals(AppUtils.encodeWithChecksum(206), AppState.getInstance().getLong(Mode.GRID_RECT_4.bestScoreKey, 0));
	}

	@Test
	public void eachTileShowsTheColourOfItsValueAndAReadableNumber() throws Exception {
		play(3);
		int[][] g = new int[5][5];
		HashSet<Integer> colours = new HashSet<>();
		for (int k = 1; k <= 21; k++) {
			// Tile 2^k goes to column k%5, row k/5, e.g. k=21 lands at [1][4]; 21 of the 25 cells
			// are filled.
			g[k % 5][k / 5] = 1 << k;
			assertTrue(colours.add(GameMechanics.TILE_COLORS[k]));
		}
		board(Mode.GRID_RECT_5, 60, 0, g);
		// Two frames so the board is drawn before pixels are sampled.
		app.frames(2);
		for (int k = 1; k <= 21; k++)
			assertTile(k % 5, k / 5, 1 << k);
	}

	@Test
	public void restartAsksAndResetsOrKeepsTheBoard() throws Exception {
		play(1);
		board(Mode.GRID_RECT_4, 60, 0, rows("2 4 8 16/0 0 0 0/0 0 0 0/0 0 0 0"));
		tapButton("restartButton");
		assertArrayEquals(new String[] { "RESET GAME?" }, ReflectionHelpers.getField(ReflectionHelpers.getField(GDialog.getInstance(), "dialog"), "lines"));
		// tapDialog(false) taps the right button, which keeps the board unchanged with no spawn.
		tapDialog(false);
		check("2 4 8 16/0 0 0 0/0 0 0 0/0 0 0 0", 0);
		tapButton("restartButton");
		// The left button resets: score 0 and two starting tiles.
		tapDialog(true);
		assertFalse(GDialog.getInstance().isActive());
		assertEquals(0, mech.getScore());
		assertEquals(2, tiles(grid()));
	}

	@Test
	public void undoStepsBackOnceThenSaysItWasUsed() throws Exception {
		play(1);
		String full = "2 2 8 16/32 64 128 256/32 64 128 256/512 1024 8 2";
		board(Mode.GRID_RECT_4, 60, 0, rows(full));
		swipe(-100, 0);
		// Only the first row can merge: 2+2 = 4, and the score goes 60 to 64.
		check("4 8 16 _/32 64 128 256/32 64 128 256/512 1024 8 2", 1);
		// a swipe that moves nothing leaves the last move to undo, score included
		swipe(-100, 0);
		assertEquals(64, mech.getScore());
		tapButton("undoButton");
		check(full, 0);
		assertEquals(60, mech.getScore());
		// A second undo changes nothing and shows the used-up message in the banner.
		tapButton("undoButton");
		check(full, 0);
		assertEquals("Undo was already used.", ReflectionHelpers.getField(ReflectionHelpers.getField(mech, "messageBanner"), "text"));
	}

	@Test
	public void autoMoveLightsUpWithTheUsualDirectionAndMovesThatWay() throws Exception {
		play(1);
		Bitmap[] lit = GameResources.getInstance().autoMoveIcons;
		BitmapButton button = ReflectionHelpers.getField(mech, "autoMoveButton");
		for (int k = 0; k < 9; k++) {
			// Each board holds a single 8 placed so that the swipe for that step moves it: seven
			// right swipes, one up (k=7) and one left (k=8).
			board(Mode.GRID_RECT_4, 60, 0, rows(k == 7 ? "0 0 0 0/0 0 0 0/0 0 0 0/8 0 0 0" : k == 8 ? "0 0 0 8/0 0 0 0/0 0 0 0/0 0 0 0" : "8 0 0 0/0 0 0 0/0 0 0 0/0 0 0 0"));
			if (k == 8) {
				// eight moves are too few for a hint: the button stays dark and does nothing
				assertNotSame(lit[0], ReflectionHelpers.getField(button, "normalBitmap"));
				tapButton("autoMoveButton");
				check("0 0 0 8/0 0 0 0/0 0 0 0/0 0 0 0", 0);
			}
			// Up is a negative dy because screen y grows downward.
			swipe(k == 7 ? 0 : k == 8 ? -100 : 100, k == 7 ? -100 : 0);
		}
		// After nine swipes, seven of them to the right, the button shows lit[0].
		assertSame(lit[0], ReflectionHelpers.getField(button, "normalBitmap"));
		board(Mode.GRID_RECT_4, 60, 0, rows("4 4 0 0/0 0 0 0/0 0 0 0/0 0 0 0"));
		tapButton("autoMoveButton");
		// The auto-move goes right, merging 4+4 into 8 with one spawn.
		check("_ _ _ 8/_ _ _ _/_ _ _ _/_ _ _ _", 1);
		// 0.1 is one auto-move among the ten moves made so far.
		assertEquals(0.1f, mech.getAutoMoveRatio(), 1e-6);
		// undo takes the auto-move back, score included
		tapButton("undoButton");
		check("4 4 0 0/0 0 0 0/0 0 0 0/0 0 0 0", 0);
		assertEquals(60, mech.getScore());
	}

	@Test
	public void musicButtonTurnsTheMusicOnAndOffAndStoresIt() throws Exception {
		// Every media source reports 60 s with no preparation delay, so the player can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
		play(1);
		for (boolean on : new boolean[] { true, false }) {
			tapButton("musicButton");
			// The default is the opposite of the expected value, so the assertion passes only if
			// the pref was actually written.
			assertEquals(on, app.activity.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE).getBoolean("PrefBgMusicEnabled", !on));
			MediaPlayer player = ReflectionHelpers.getField(GameResources.getInstance().backgroundMusic, "player");
			assertEquals(on, player.isPlaying());
		}
	}

	@Test
	public void timerShowsMinutesAndSecondsThenHoursWhenSwitchedOn() throws Exception {
		play(1);
		// 7.5 s elapsed, but the timer is off by default, so "0:07" must not be drawn.
		board(Mode.GRID_RECT_4, 60, 7.5, rows("2 0 0 0/0 0 0 0/0 0 0 0/0 0 0 0"));
		app.frames(5);
		assertFalse(timerShows("0:07"));
		AppState.getInstance().putBoolean("prefShowTimer", true);
		// Restarting the mode lets the mechanics pick up the switched-on timer pref.
		mech.start((PlayScreen) app.screen(), Mode.GRID_RECT_4);
		board(Mode.GRID_RECT_4, 60, 7.5, rows("2 0 0 0/0 0 0 0/0 0 0 0/0 0 0 0"));
		app.frames(5);
		assertTrue(timerShows("0:07"));
		// 3599.5 s, and forty frames later the timer reads "1:00:00", in the hours format.
		board(Mode.GRID_RECT_4, 60, 3599.5, rows("2 0 0 0/0 0 0 0/0 0 0 0/0 0 0 0"));
		app.frames(40);
		assertTrue(timerShows("1:00:00"));
	}

	// ---- helpers

	/** Starts the app, picks the mode at the menu's grid index, plays it and closes the first-ever intro. */
	private void play(int index) {
		app = TestApp.launch();
		// The menu is four columns 81 px apart from x 58, with indexes 0-3 in the row at y 220 and
		// later ones at y 327; e.g. index 6 taps (220, 327).
		app.tap(58 + 81 * (index % 4), index < 4 ? 220 : 327);
		app.tap(180, 473);
		app.runUntil(ScreenFactory.ScreenName.PLAY);
		// An intro dialog may open on the first play; its right button closes it.
		if (GDialog.getInstance().isActive())
			tapDialog(false);
		mech = app.activity.getGame().getMechanics();
	}

	private void tapDialog(boolean left) {
		Dialogs2048 dialog = ReflectionHelpers.getField(GDialog.getInstance(), "dialog");
		BitmapButton button = left ? dialog.leftButton : dialog.rightButton;
		// The button's lastY is added to its y position.
		app.tap(button.position.x, button.position.y + button.lastY);
		// Forty frames let the dialog act and close.
		app.frames(40);
	}

	private void tapButton(String name) {
		Point at = ((BitmapButton) ReflectionHelpers.getField(mech, name)).position;
		app.tap(at.x, at.y);
	}

	private void swipe(float dx, float dy) {
		// Touch goes down at the start point and moves to, then lifts at, the same end point.
		app.touch(CX, CY, CX + dx, CY + dy, CX + dx, CY + dy);
	}

	private void hexDirections(Mode mode, int spawns) throws Exception {
		// e is the last index and m the middle one.
		int e = mode.layout.length - 1, m = e / 2;
		// where a tile goes from the middle: right, up-right, up-left, left, down-left, down-right
		int[][] ends = { { e, m }, { m, 0 }, { 0, 0 }, { 0, m }, { m, e }, { e, e } };
		for (int d = 0; d < 6; d++) {
			int[][] g = empty(mode);
			g[m][m] = g[ends[d][0]][ends[d][1]] = 8;
			board(mode, 60, 0, g);
			// Direction d points at d*60 degrees; dy is negated for screen coordinates, e.g. d=1
			// gives (45, -77.9), up-right.
			swipe(90 * (float) Math.cos(d * Math.PI / 3), -90 * (float) Math.sin(d * Math.PI / 3));
			assertEquals(mode + " " + d, 16, grid()[ends[d][0]][ends[d][1]]);
			// The two 8s merge into 16 at the far cell: 60+16 = 76.
			assertEquals(76, mech.getScore());
			assertEquals(1 + spawns, tiles(grid()));
			assertTile(ends[d][0], ends[d][1], 16);
		}
	}

	/** The last cell the row's tiles reach sliding right from the left edge. */
	private static int end(Mode mode, int row) {
		int i = 0;
		// Walks from column 0 while the next column in the row is open, stopping at the first
		// blocked cell or the edge.
		while (i + 1 < mode.layout.length && mode.layout[i + 1][row])
			i++;
		return i;
	}

	private static int[][] empty(Mode mode) {
		int n = mode.layout.length;
		int[][] g = new int[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				g[i][j] = mode.layout[i][j] ? 0 : -1;
		return g;
	}

	/** Rows as seen on screen ("/" between rows) into grid[column][row]. */
	private static int[][] rows(String rows) {
		String[] r = rows.split("/");
		// Both dimensions use the row count, so the board must be square.
		int[][] g = new int[r.length][r.length];
		for (int j = 0; j < r.length; j++) {
			String[] cells = r[j].trim().split(" +");
			for (int i = 0; i < r.length; i++)
				g[i][j] = Integer.parseInt(cells[i]);
		}
		return g;
	}

	/** Sets the board through the app's own restore, as a saved game comes back. */
	private void board(Mode mode, int score, double seconds, int[][] g) throws Exception {
		JSONArray cells = new JSONArray();
		// Cells are flattened column by column, the same order grid uses.
		for (int[] column : g)
			for (int value : column)
				cells.put(value);
		String json = new JSONObject().put("playMode", mode.name()).put("score", score).put("continueAfterGoalAchieved", false)
				.put("time", System.currentTimeMillis()).put("timeSinceStarted", seconds).put("arrayValues", cells).toString();
		// The JSON's own hash is passed as the checksum, so restoreState accepts it and must
		// return true.
		assertTrue(mech.restoreState(json, AppUtils.hashToString(json)));
	}

	private int[][] grid() {
		return ReflectionHelpers.getField(mech, "grid");
	}

	/** Compares the board with rows where "_" is a cell that is empty or got a new 2 or 4. */
	private void check(String expected, int spawns) {
		// want replaces "_" with 0; open zeroes every number and turns "_" into 1 to mark free
		// cells. E.g. "_ 4" gives want [0,4] and open [1,0].
		int[][] want = rows(expected.replace('_', '0')), open = rows(expected.replaceAll("\\d+", "0").replace('_', '1')), g = grid();
		int spawned = 0;
		for (int i = 0; i < g.length; i++)
			for (int j = 0; j < g.length; j++)
				if (open[i][j] == 1 && g[i][j] != 0) {
					assertTrue(g[i][j] == 2 || g[i][j] == 4);
					spawned++;
				} else
					assertEquals("cell " + i + "," + j, want[i][j], g[i][j]);
		assertEquals(spawns, spawned);
	}

	private static int tiles(int[][] g) {
		int count = 0;
		for (int[] column : g)
			for (int value : column)
				count += value > 0 ? 1 : 0;
		return count;
	}

	private Point centre(int i, int j) {
		Point[][] hex = ReflectionHelpers.getField(mech, "hexCells");
		// hexCells is set on hex boards and holds each cell's centre; square boards use the centre
		// of cellRects.
		if (hex != null)
			return hex[i][j];
		RectF rect = ((RectF[][]) ReflectionHelpers.getField(mech, "cellRects"))[i][j];
		return new Point(rect.centerX(), rect.centerY());
	}

	/** Pixels of the colour in the middle of a cell, within 0.3 of a cell each way. */
	private int count(Point at, int colour) {
		Bitmap screen = app.activity.getScreenBitmap();
		// The sampled square has side 2r+1, with r = 0.3 cellSize.
		int r = (int) (0.3f * (float) ReflectionHelpers.getField(mech, "cellSize")), count = 0;
		for (int x = (int) at.x - r; x <= at.x + r; x++)
			for (int y = (int) at.y - r; y <= at.y + r; y++)
				count += screen.getPixel(x, y) == colour ? 1 : 0;
		return count;
	}

	/** The tile is drawn in its colour, with its number in the text colour over it. */
	private void assertTile(int i, int j, int value) {
		Point at = centre(i, j);
		// side matches the sampled square's width of about 0.6 cellSize + 1.
		int side = (int) (0.6f * (float) ReflectionHelpers.getField(mech, "cellSize")) + 1;
		// numberOfTrailingZeros gives k for 2^k, e.g. 16 gives colour index 4.
		int tile = count(at, GameMechanics.TILE_COLORS[Integer.numberOfTrailingZeros(value)]);
		// 2 and 4 use the dark text colour, larger values the light one.
		int text = count(at, value <= 4 ? 0xff766D64 : 0xffF9F7F3);
		// Over a third of the square must be tile colour, and more than eight pixels text colour.
		assertTrue(value + " tile " + tile + "/" + side * side, tile > side * side / 3);
		assertTrue(value + " text " + text, text > 8);
	}

	/** Where the timer is drawn, the text's fully inked pixels show in its colour, and its blank ones not. */
	private boolean timerShows(String text) {
		Paint paint = ReflectionHelpers.getField(mech, "timerPaint");
		// The text's baseline sits above the board by the gap plus the timer height.
		float x = ((RectF) ReflectionHelpers.getField(mech, "boardRect")).left, y = ((RectF) ReflectionHelpers.getField(mech, "boardRect")).top
				- (float) ReflectionHelpers.getField(mech, "gap") - (float) ReflectionHelpers.getField(mech, "timerHeight");
		Bitmap ink = Bitmap.createBitmap(TestApp.WIDTH, TestApp.HEIGHT, Bitmap.Config.ARGB_8888), screen = app.activity.getScreenBitmap();
		// The same paint draws the expected text alone on a blank bitmap, giving its ink mask.
		new Canvas(ink).drawText(text, x, y, paint);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// Text bounds are relative to the baseline origin, so they are moved to (x, y) and widened
		// by 2 px on every side.
		bounds.offset((int) x, (int) y);
		bounds.inset(-2, -2);
		int inked = 0;
		for (int px = bounds.left; px < bounds.right; px++)
			for (int py = bounds.top; py < bounds.bottom; py++) {
				int alpha = ink.getPixel(px, py) >>> 24;
				boolean shown = screen.getPixel(px, py) == paint.getColor();
				// Fully opaque ink must show the timer colour, and pixels with alpha under 192
				// must not; the anti-aliased edge between is ignored.
				if (alpha == 255 ? !shown : alpha < 192 && shown)
					return false;
				inked += alpha == 255 ? 1 : 0;
			}
		// More than five inked pixels, so an empty or tiny text cannot pass.
		return inked > 5;
	}
}
