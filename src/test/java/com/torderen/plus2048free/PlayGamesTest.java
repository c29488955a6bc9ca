/*
 * Tests the Play Games flows against the Games class, whose static collections (achievement ids,
 * unlocked achievements, best scores, snapshots and conflicting snapshots) hold the server's side.
 * The flows are sign-in at start and from the menu icon, two-way achievement merging, leaderboard
 * submission with offline keeping and rank toasts, the achievements screen, and snapshot saving.
 * setUp starts a fresh process and makes AsyncTasks run on the caller's thread, and tearDown
 * resets that executor. Preferences are written through AppState before TestApp.launch, which
 * reads them as an install would.
 */
package com.torderen.plus2048free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.KeyEvent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.Snapshots;
import com.torderen.plus2048free.state.AppState;
import com.torderen.plus2048free.state.GameMechanics.Mode;
import com.torderen.tool.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

/** Play Games: sign-in and sign-out, achievement sync, leaderboards and rank toast, achievements list, snapshots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayGamesTest {
	/**
	 * Achievement ids as Games reports them; the tests only compare them.
	 */
	private static final String HEXIC = "CggI0tGHlSIQAhAB", GAMER = "CggI0tGHlSIQAhAH", ADVENTURER = "CggI0tGHlSIQAhAI";
	/**
	 * OFFLINE plus a leaderboard id keys a score kept until sign-in, and -1 under that key means
	 * nothing is waiting.
	 */
	private static final String OFFLINE = "prefScoreToSubmitOnSignIn_", MANUAL_ONLY = "prefOnlySignInManuallyIntoGoogleApi";
	private AppState prefs;

	/** A new process on a fresh install, and a Play Games server that knows nothing yet. */
	@Before
	public void setUp() {
		TestApp.freshProcess();
		prefs = AppState.init(RuntimeEnvironment.getApplication());
		// The app's AsyncTasks run where they are started, so each Play Games call has answered when it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void startSignsInSendsOfflineScoresAndMergesAchievementsBothWays() {
		Games.achievementIds.add(HEXIC);
		Games.achievementIds.add(ADVENTURER);
		// The state starts split: HEXIC is unlocked on the server and PREF_ACH_7 locally, so the
		// merge has to carry each one across.
		Games.unlockedAchievements.add(HEXIC); // unlocked on another device
		prefs.putBoolean("PREF_ACH_7", true); // Adventurer, unlocked here while signed out
		prefs.putLong(OFFLINE + "leaderboard_rect5", 1234L);
		// Best scores are stored encoded with a checksum; the decoded 200 is what reaches the
		// leaderboard.
		prefs.putLong(Mode.GRID_RECT_3.bestScoreKey, AppUtils.encodeWithChecksum(200));

		TestApp app = TestApp.launch();

		// Launch alone signs in, merges achievements both ways with a toast, leaves GAMER unlocked
		// as well, sends the kept 1234 and resets its key to -1.
		assertTrue(app.activity.isSignedIn());
		assertTrue(app.activity.getGame().getAchievements()[0].isUnlocked());
		assertTrue(ShadowToast.showedToast("Updated achievements."));
		assertTrue(Games.unlockedAchievements.contains(ADVENTURER));
		assertTrue(app.activity.getGame().getAchievements()[6].isUnlocked());
		assertTrue(Games.unlockedAchievements.contains(GAMER));
		assertEquals(1234L, (long) Games.bestScores.get("leaderboard_rect5"));
		assertEquals(-1L, prefs.getLong(OFFLINE + "leaderboard_rect5", 0));
		assertEquals(200L, (long) Games.bestScores.get("leaderboard_rect3")); // onGameReady's best scores
	}

	@Test
	public void signOutKeepsLaterStartsSignedOutUntilTheUserSignsIn() {
		TestApp app = TestApp.launch();
		// The first tap on the icon signs out, and the menu's signedIn field follows.
		app.tap(270, 570); // the Play Games icon
		assertFalse(app.activity.isSignedIn());
		assertFalse((Boolean) ReflectionHelpers.getField(app.screen(), "signedIn"));

		// A relaunch given eight seconds stays signed out; tapping the icon again signs in, clears
		// the manual-only preference and sets the resolve preference.
		app = TestApp.launch();
		TestApp.idle(8000);
		assertFalse(app.activity.isSignedIn());

		app.tap(270, 570);
		assertTrue(app.activity.isSignedIn());
		assertTrue((Boolean) ReflectionHelpers.getField(app.screen(), "signedIn"));
		assertFalse(prefs.getBoolean(MANUAL_ONLY, true));
		assertTrue(prefs.getBoolean("prefResolveInitSignInGoogleApi", false));
	}

	@Test
	public void newBestScoreOfARoundGoesToItsLeaderboard() {
		// Columns are 2,2,0 / 2,0,0 / 0,0,0, so the top row is 2, 2, 0; a left swipe merges it for
		// 4 points, taking 60 to 64.
		String board = "{\"playMode\":\"GRID_RECT_3\",\"score\":60,\"continueAfterGoalAchieved\":false,\"time\":"
				+ System.currentTimeMillis() + ",\"timeSinceStarted\":0,\"arrayValues\":[2,2,0,2,0,0,0,0,0]}";
		prefs.putString(Mode.GRID_RECT_3.savedBoardKey, board);
		prefs.putString(Mode.GRID_RECT_3.savedBoardHashKey, AppUtils.hashToString(board));
		prefs.putLong("lastPlayedTimestamp", System.currentTimeMillis());
		prefs.putBoolean("prefTrueOnce_isFirstEver", false);
		TestApp app = TestApp.launch();
		app.tap(58, 220); // the 3x3 mode
		app.tap(180, 474); // play
		app.runUntil(ScreenFactory.ScreenName.PLAY);
		app.touch(180, 352, 80, 352, 80, 352); // left: 2+2 makes 64, a new best
		// Back is sent as a down and an up key event rather than onBackPressed, and the best score
		// is recorded and submitted on the way to the menu.
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		app.runUntil(ScreenFactory.ScreenName.MAIN_MENU);

		assertEquals(64, app.activity.getGame().getModeScore(Mode.GRID_RECT_3));
		assertEquals(64L, (long) Games.bestScores.get("leaderboard_rect3"));
	}

	@Test
	public void scoresWaitForSignInAndOnlyABetterRankIsAnnounced() {
		TestApp app = TestApp.launch();
		// Signed out, the scores are kept and not sent: 300 stays over the later 200 and -5.
		app.activity.signIn(false, false, null);
		app.activity.submitScore("leaderboard_rect5", 300, false);
		app.activity.submitScore("leaderboard_rect5", 200, false);
		app.activity.submitScore("leaderboard_rect5", -5, false);
		assertEquals(300L, prefs.getLong(OFFLINE + "leaderboard_rect5", 0));
		assertTrue(Games.bestScores.isEmpty());

		// Signing back in sends the kept 300 and marks its key -1.
		app.activity.signIn(true, false, null);
		TestApp.idle(100);
		assertEquals(300L, (long) Games.bestScores.get("leaderboard_rect5"));
		assertEquals(-1L, prefs.getLong(OFFLINE + "leaderboard_rect5", 0));

		ShadowToast.reset();
		// With the rank flag set, a first ranked submission to a board toasts the rank.
		app.activity.submitScore("leaderboard_rect4", 500, true);
		assertEquals("Your new global ranking: 1", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		app.activity.submitScore("leaderboard_rect4", 600, true); // the same rank again
		app.activity.submitScore("leaderboard_rect5", 400, true); // ranked already by the sign-in's submission
		app.activity.submitScore("leaderboard_hex3", 100, false);
		TestApp.idle(100);
		// No toast follows a repeated rank 1, a board ranked already at sign-in, or a submission
		// without the flag.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(600L, (long) Games.bestScores.get("leaderboard_rect4"));
		assertEquals(100L, (long) Games.bestScores.get("leaderboard_hex3"));
	}

	@Test
	public void achievementsListSignsInFirstWhenNeeded() {
		TestApp app = TestApp.launch();
		ShadowActivity activity = shadowOf(app.activity);
		app.activity.showAchievements();
		// Signed in, the achievements screen starts at once under request code 9101.
		assertEquals(9101, activity.getNextStartedActivityForResult().requestCode);

		app.activity.signIn(false, false, null);
		// Signed out, nothing starts until the sign-in it sets off completes; then the
		// VIEW_ACHIEVEMENTS intent starts with the same code.
		app.activity.showAchievements();
		assertNull(activity.getNextStartedActivityForResult());
		TestApp.idle(100);
		assertTrue(app.activity.isSignedIn());
		ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", started.intent.getAction());
		assertEquals(9101, started.requestCode);
	}

	@Test
	public void pickedSnapshotReceivesTheLocalSave() {
		TestApp app = TestApp.launch();
		Games.snapshots.put("slot", "cloud".getBytes(StandardCharsets.UTF_8));
		pickSnapshot(app, "slot");
		// The picked slot ends up holding the local save in place of the cloud bytes.
		assertArrayEquals(app.activity.getSaveData().getBytes(StandardCharsets.UTF_8), Games.snapshots.get("slot"));
	}

	@Test
	public void snapshotConflictIsResolvedBeforeSavingAndNewSnapshotsAreRefused() {
		TestApp app = TestApp.launch();
		Games.snapshots.put("slot", "cloud".getBytes(StandardCharsets.UTF_8));
		Games.conflictingSnapshots.put("slot", "other device".getBytes(StandardCharsets.UTF_8));
		pickSnapshot(app, "slot");
		// The conflicting version is resolved away before the save is written.
		assertTrue(Games.conflictingSnapshots.isEmpty());
		assertArrayEquals(app.activity.getSaveData().getBytes(StandardCharsets.UTF_8), Games.snapshots.get("slot"));

		// A picker result asking for a new snapshot is refused with a toast.
		shadowOf(app.activity).callOnActivityResult(9009, Activity.RESULT_OK,
				new Intent().putExtra(Snapshots.EXTRA_SNAPSHOT_NEW, true));
		TestApp.idle(100);
		assertEquals("Not Supported", ShadowToast.getTextOfLatestToast());
	}

	/** The snapshot picker's answer: the metadata of the chosen snapshot. */
	private static void pickSnapshot(TestApp app, final String name) {
		// getUniqueName gives the slot to open; the Parcelable methods do nothing.
		SnapshotMetadata metadata = new SnapshotMetadata() {
			@Override
			public String getUniqueName() {
				return name;
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel parcel, int flags) {
			}
		};
		// The picker's answer comes back under request code 9009.
		shadowOf(app.activity).callOnActivityResult(9009, Activity.RESULT_OK,
				new Intent().putExtra(Snapshots.EXTRA_SNAPSHOT_METADATA, metadata));
		TestApp.idle(100);
	}
}
