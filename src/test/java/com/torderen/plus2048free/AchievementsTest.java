/*
 * Robolectric tests of the achievement rules and of the achievements screens. Each test starts
 * from TestApp.freshProcess. check runs Achievement.checkAll over the game's achievements and
 * returns the indices that unlocked, and expect compares those indices against an exact list. The
 * tests cover unlocks triggered by a merge on the board, each rule's thresholds, and the tiered
 * progress text. They also cover persistence across a relaunch, drawing a wide description, and
 * scrolling between the list and a detail fragment. Reports to Play Games are read from
 * Games.unlockedAchievements.
 */
package com.torderen.plus2048free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.torderen.plus2048free.MainMenuTest.Recorder;
import com.torderen.plus2048free.ScreenFactory.ScreenName;
import com.torderen.plus2048free.screen.AchievementsScreen;
import com.torderen.plus2048free.screen.fragment.AchievementScreen;
import com.torderen.plus2048free.state.Achievement;
import com.torderen.plus2048free.state.GameMechanics;
import com.torderen.plus2048free.state.GameMechanics.Mode;
import com.torderen.screen.FragmentHolderScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AchievementsTest {
	@Before
	public void freshProcess() {
		TestApp.freshProcess();
	}

	static List<Integer> check(TestApp app, Achievement.Stats stats) {
		return Achievement.checkAll(app.activity.getGame().getAchievements(), stats);
	}

	/** Checks the game's stats against every achievement: exactly those listed unlock. */
	static void expect(TestApp app, Achievement.Stats stats, Integer... unlocked) {
		// Order matters, and an index that is already unlocked must not appear again. After
		// biggestTile 1024 unlocks 8 and 9, raising it to 8192 yields only 10, 11 and 12.
		assertEquals(Arrays.asList(unlocked), check(app, stats));
	}

	static TestApp launchSignedOut() {
		// With this preference set, launch stays signed out, so unlocks in the test are not
		// reported until the explicit signIn call.
		RuntimeEnvironment.getApplication().getSharedPreferences("GamePrefs", 0).edit()
				.putBoolean("prefOnlySignInManuallyIntoGoogleApi", true).commit();
		return TestApp.launch();
	}

	@Test
	public void aMergeToTile512UnlocksNoviceStoresItShowsItOnTheBoardAndReportsIt() throws Exception {
		TestApp app = TestApp.launch();
		app.activity.getGame().consumeOnceFlag("isFirstEver");
		// Cells are listed column by column, so the two 256s sit at index 0 (column 0, row 0) and
		// index 4 (column 1, row 0). The left swipe merges them into 512.
		MainMenuTest.savedBoard(app, Mode.GRID_RECT_4, 1000, 256, 0, 0, 0, 256, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		MainMenuTest.start(app, Mode.GRID_RECT_4);
		// Swaps the mechanics' bufferCanvas for a Recorder, so the "Achievement won!" banner can
		// be found among the drawn texts.
		Recorder board = MainMenuTest.record(app, GameMechanics.class, app.activity.getGame().getMechanics(), "bufferCanvas");
		Achievement novice = app.activity.getGame().getAchievements()[8];
		assertFalse(novice.isUnlocked());

		MainMenuTest.swipeLeft(app);
		assertEquals("Novice", novice.getTitle());
		assertTrue(novice.isUnlocked());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("GamePrefs", 0).getBoolean("PREF_ACH_8", false));
		assertTrue(board.texts().contains("Achievement won!"));
		assertTrue(Games.unlockedAchievements.contains(novice.getPlayGamesId()));
	}

	@Test
	public void eachRuleUnlocksOnlyItsOwnAchievementAndOnlyUnlocksWhileSignedInAreReported() {
		TestApp app = launchSignedOut();
		Achievement.Stats s = new Achievement.Stats();
		// An empty Stats unlocks nothing. isCleared alone still unlocks nothing, and only adding
		// isHexagonMode brings in 0 and 1.
		expect(app, s);
		s.isCleared = true;
		expect(app, s);
		s.isHexagonMode = true;
		expect(app, s, 0, 1);
		s = new Achievement.Stats();
		s.num256s = 5;
		expect(app, s);
		s.num256s = 6;
		expect(app, s, 7);
		s.biggestTile = 511;
		expect(app, s);
		s.biggestTile = 1024;
		expect(app, s, 8, 9);
		s.biggestTile = 8192;
		expect(app, s, 10, 11, 12);
		s = new Achievement.Stats();
		s.solvedAllModes = true;
		expect(app, s, 16);
		s = new Achievement.Stats();
		s.loseWithout16 = true;
		expect(app, s, 17);
		s = new Achievement.Stats();
		s.score = 9999;
		expect(app, s);
		s.score = 20000;
		expect(app, s, 18, 19);
		s.score = 100000;
		expect(app, s, 20, 21);
		// Every index that unlocked above is stored under PREF_ACH_<index>. Gamer (6) needs
		// sign-in, so it is still unset here.
		for (int i : new int[] { 0, 1, 7, 8, 12, 16, 17, 18, 21 })
			assertTrue(app.activity.getGame().getPrefs().getBoolean("PREF_ACH_" + i, false));
		assertFalse(app.activity.getGame().getPrefs().getBoolean("PREF_ACH_6", false));
		assertTrue(Games.unlockedAchievements.isEmpty());

		// Signing in unlocks Gamer (the host checks it once signed in) and reports it.
		Achievement gamer = app.activity.getGame().getAchievements()[6];
		app.activity.signIn(true, false, null);
		TestApp.idle(100);
		assertTrue(gamer.isUnlocked());
		// The list holds only Gamer's id: unlocks made while signed out are not sent at sign-in.
		assertEquals(Arrays.asList(gamer.getPlayGamesId()), new ArrayList<>(Games.unlockedAchievements));
	}

	@Test
	public void playAndImprovementTiersCountEachGameShowProgressAndFollowAnUnlockedTier() {
		TestApp app = TestApp.launch();
		Achievement[] all = app.activity.getGame().getAchievements();
		Achievement.Stats played = new Achievement.Stats();
		played.increaseNumTimesPlayed = true;
		// Nine plays leave tier 2 locked, with its progress text at 9. The tenth play unlocks it
		// and moves the progress text to tier 3.
		for (int i = 0; i < 9; i++)
			expect(app, played);
		assertEquals("Played 9 times", all[2].getProgressText());
		assertNull(all[3].getProgressText());
		expect(app, played, 2);
		assertNull(all[2].getProgressText());
		assertEquals("Played 10 times", all[3].getProgressText());
		assertNull(all[4].getProgressText());

		// A tier unlocked elsewhere (Play Games' sync) raises the counts of the tiers above it.
		all[4].setUnlocked(true);
		assertEquals("Played 50 times", all[5].getProgressText());
		expect(app, played, 3);
		assertEquals("Played 51 times", all[5].getProgressText());

		Achievement.Stats improved = new Achievement.Stats();
		improved.isImproved = true;
		// check is used here rather than expect, because these four calls are not required to
		// unlock anything.
		for (int i = 0; i < 4; i++)
			check(app, improved);
		assertEquals("Improved 4 times", all[13].getProgressText());
		expect(app, improved, 13);
		assertEquals("Improved 5 times", all[14].getProgressText());
		assertNull(all[15].getProgressText());
	}

	@Test
	public void aRelaunchKeepsUnlocksAndProgressAndGivesTheNewAchievementsTheirIcons() {
		TestApp app = TestApp.launch();
		Achievement.Stats s = new Achievement.Stats();
		s.increaseNumTimesPlayed = true;
		s.score = 10000;
		// A score of 10000 unlocks 18 but not 19, which the earlier test shows needs 20000. The
		// play count of 1 must survive the relaunch as well.
		check(app, s);
		app.activity.onBackPressed();
		app.frames(2);
		assertTrue(app.activity.isFinishing());

		app = TestApp.launch();
		Achievement[] all = app.activity.getGame().getAchievements();
		assertTrue(all[18].isUnlocked());
		assertFalse(all[19].isUnlocked());
		assertEquals("Played 1 times", all[2].getProgressText());
		for (int i = 0; i < all.length; i++) {
			assertSame(GameResources.getInstance().achievementIcons[i], all[i].getIcon());
			assertSame(GameResources.getInstance().achievementIconsLarge[i], all[i].getLargeIcon());
		}
		// (180, 570) is the achievements icon on the menu, the middle one of the bottom row.
		app.tap(180, 570);
		app.runUntil(ScreenName.ACHIEVEMENTS);
	}

	@Test
	public void theDetailDrawsADescriptionThatCannotBeSplitOnOneLine() {
		TestApp app = TestApp.launch();
		Achievement[] all = app.activity.getGame().getAchievements();
		// The description contains a single word too long to wrap. The test passes only if that
		// description is drawn as one text call.
		Achievement wide = new Achievement("Wide", "Merge tiles to reach Supercalifragilisticexpialidociously", 0) {
			@Override
			public void checkStats(Stats stats) {
			}
		};
		wide.setIcons(all[0].getIcon(), all[0].getLargeIcon());
		AchievementScreen screen = new AchievementScreen(app.activity, wide);
		Recorder canvas = MainMenuTest.record(app, AchievementScreen.class, screen, "canvas");
		((FragmentHolderScreen) app.activity.getScreenProvider().createScreen(ScreenName.FRAGMENT_HOLDER)).setFragment(screen);
		app.activity.setScreen(ScreenName.FRAGMENT_HOLDER);
		app.runUntil(ScreenName.FRAGMENT_HOLDER);
		app.frames(60);
		assertTrue(canvas.texts().contains(wide.getDescription()));
	}

	static ListView list(TestApp app) {
		return app.activity.findViewById(R.id.list_of_achievements);
	}

	static String text(View row, int id) {
		TextView view = row.findViewById(id);
		// Returns null for a view that is not VISIBLE, so an absent progress line reads as null
		// rather than stale text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void theScreenCountsUpListsEachAchievementAndItsDetailReturnsToTheSameScrollPosition() {
		TestApp app = TestApp.launch();
		Achievement[] all = app.activity.getGame().getAchievements();
		Achievement.Stats s = new Achievement.Stats();
		s.increaseNumTimesPlayed = true;
		s.score = 100000;
		check(app, s);
		AchievementsScreen screen = (AchievementsScreen) app.activity.getScreenProvider().createScreen(ScreenName.ACHIEVEMENTS);
		Recorder canvas = MainMenuTest.record(app, AchievementsScreen.class, screen, "canvas");

		app.tap(180, 570);
		app.runUntil(ScreenName.ACHIEVEMENTS);
		app.frames(100);
		assertNotNull(canvas.last(GameResources.getInstance().trophyIcon));
		List<Integer> counts = new ArrayList<>();
		// Only numeric texts are collected. 22 is left out because it is drawn beside the "/" as
		// the total, not as the running count.
		for (String text : canvas.texts())
			if (text.matches("\\d+") && !text.equals("22"))
				counts.add(Integer.valueOf(text));
		assertEquals(0, (int) counts.get(0));
		// The count animates upwards from 0 and ends at 5 without ever stepping down.
		assertEquals(5, (int) counts.get(counts.size() - 1));
		for (int i = 1; i < counts.size(); i++)
			assertTrue(counts.get(i) >= counts.get(i - 1));
		assertTrue(counts.contains(2) || counts.contains(3));
		assertTrue(canvas.texts().containsAll(Arrays.asList("/", "22")));
		canvas.clear();
		// Once the count has finished, five more frames draw nothing, so the screen redraws only
		// while it changes.
		app.frames(5);
		assertTrue(canvas.drawn.isEmpty());

		ListView list = list(app);
		assertEquals(all.length, list.getAdapter().getCount());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("Casual Gamer", text(row, R.id.textViewTitle));
		assertEquals("Play 10 times", text(row, R.id.textViewDesc));
		assertEquals("Played 1 times", text(row, R.id.textViewAdditionlDesc));

		list.setSelection(12);
		app.frames(5);
		assertEquals(12, list.getFirstVisiblePosition());
		shadowOf(list).performItemClick(14);
		app.runUntil(ScreenName.FRAGMENT_HOLDER);
		Object detail = ReflectionHelpers.getField(app.screen(), "fragment");
		assertSame(all[14], ReflectionHelpers.getField(detail, "achievement"));
		// The tap hits the detail's bottom-left icon, which sits one radius up from the bottom
		// edge, and it returns to the list.
		int radius = GameResources.getInstance().googleAchievementsIcon.getWidth() / 2;
		app.tap(1.3f * radius, TestApp.HEIGHT - radius);
		app.runUntil(ScreenName.ACHIEVEMENTS);
		// The list comes back at the same first visible position (12) it had before the detail
		// opened.
		assertEquals(12, list(app).getFirstVisiblePosition());

		// The detail of an unlocked one reports it again; back returns too.
		Games.unlockedAchievements.clear();
		list(app).setSelection(15);
		app.frames(5);
		shadowOf(list(app)).performItemClick(18);
		app.runUntil(ScreenName.FRAGMENT_HOLDER);
		assertEquals(Arrays.asList(all[18].getPlayGamesId()), new ArrayList<>(Games.unlockedAchievements));
		app.activity.onBackPressed();
		app.runUntil(ScreenName.ACHIEVEMENTS);
		assertEquals(15, list(app).getFirstVisiblePosition());
	}
}
