/*
 * Runs the app's service hooks through Robolectric: interstitial and rewarded ads with their
 * play-time gate and retry delays, in-app billing with signature checks, analytics and Firebase
 * events, and the Facebook and AppsFlyer calls. Static helpers read what each service recorded:
 * hits() and hit() read the app tracker, and firebase() reads FirebaseAnalytics' event list.
 * waitFor alternates looper idling with real sleeps, since billing work runs on its own threads.
 * Each test starts from freshProcess, so preferences written through prefs() before launch act as
 * a new install's.
 */
package com.torderen.plus2048free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torderen.AbGActivity;
import com.torderen.GameHost;
import com.torderen.plus2048free.state.AppState;
import com.torderen.plus2048free.state.GameMechanics;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.InterstitialAdManager;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.iapgooglev3.IabHelper;
import com.torderen.tool.iapgooglev3.IabResult;
import com.torderen.tool.iapgooglev3.Inventory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Ads, billing, analytics, Facebook and AppsFlyer against their stand-ins. GActivity and the
 * interstitial manager are instrumented so that their System.currentTimeMillis follows the
 * looper's clock: play time passes as the test idles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.torderen.plus2048free.GActivity", "com.torderen.tool.InterstitialAdManager"})
public class ServicesTest {
	// The remove-ads product id; PURCHASE is a purchase record for it carrying token t1.
	static final String SKU = "com.torderen.----.iap.removeads";
	static final String PURCHASE = "{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"t1\"}";

	/** Static state of the app, its stand-ins and its singletons, back to a fresh install. */
	@Before
	public void reset() {
		TestApp.freshProcess();
	}

	static AppState prefs() {
		// Goes through AppState.init, so it can be used both before launch and after.
		return AppState.init(RuntimeEnvironment.getApplication());
	}

	static List<Map<String, String>> hits() {
		return AnalyticsTools.getInstance().getTracker(AnalyticsTools.Target.APP).hits;
	}

	/** The last hit with the given field. */
	static Map<String, String> hit(String key, String value) {
		// Later matches overwrite found, so the last one wins; null when none matches.
		Map<String, String> found = null;
		for (Map<String, String> hit : hits())
			if (value.equals(hit.get(key)))
				found = hit;
		return found;
	}

	static Bundle firebase(String name) {
		// Same last-match rule over the logged Firebase events.
		Bundle found = null;
		for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(null).events)
			if (event.first.equals(name))
				found = event.second;
		return found;
	}

	/** Idles the main looper until the condition holds, in real time too for background threads. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Ten seconds of real time before the wait fails the test.
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling moves the looper clock 10 ms; the sleep gives background threads real time to
			// run.
			TestApp.idle(10);
			Thread.sleep(5);
		}
	}

	// Counts runs of a callback, so a test can check that an action ran once and not again.
	static class Counter implements GameHost.Callback {
		int runs;

		@Override
		public void run() {
			runs++;
		}
	}

	// Ads

	@Test
	public void interstitialShowsBackAtTheMenuOncePlayTimeReachesTheGate() {
		TestApp app = TestApp.launch();
		// Play time counts from here, so the gate is measured from zero.
		app.activity.resetPlayTime();
		app.tap(180, 474);
		app.runUntil(ScreenFactory.ScreenName.PLAY);
		// The first back dismisses the first-ever intro dialog.
		app.activity.onBackPressed(); // the first-ever intro dialog
		app.frames(60);
		// 85 seconds of play pass the 84-second gate, but no interstitial shows in the play
		// screen; it shows on the return to the menu.
		TestApp.idle(85_000);
		assertNull(firebase("fullads_show"));
		app.activity.onBackPressed();
		app.runUntil(ScreenFactory.ScreenName.MAIN_MENU);
		assertNotNull(firebase("fullads_show"));
	}

	@Test
	public void interstitialGateIsSeventyPercentOfTheCooldownFirstThenTheFullCooldown() {
		TestApp app = TestApp.launch();
		app.activity.resetPlayTime();
		Counter closed = new Counter();
		// At 80 s, under the 84 s gate (70% of 120 s), the action is refused; at 85 s it is
		// accepted, the ad shows and closing it runs the callback once.
		TestApp.idle(80_000);
		assertFalse(app.activity.tryRunAction(closed));
		TestApp.idle(5_000); // 70% of the two-minute cooldown
		assertTrue(app.activity.tryRunAction(closed));
		TestApp.idle(10);
		assertEquals(1, closed.runs);
		assertNotNull(firebase("fullads_show"));
		// After an ad, the gate is the full 120 s: refused at 100 s, accepted at 125 s.
		TestApp.idle(100_000);
		assertFalse(app.activity.tryRunAction(closed));
		TestApp.idle(25_000); // the full cooldown
		assertTrue(app.activity.tryRunAction(closed));
		TestApp.idle(10);
		assertEquals(2, closed.runs);
	}

	@Test
	public void rewardedVideoRunsThePendingActionOnceOnItsRewardAndLoadsTheNext() {
		TestApp app = TestApp.launch();
		assertTrue(app.activity.isRewardedVideoReady());
		Counter rewarded = new Counter();
		// The reward runs the pending callback once; the next video loads at once, so a second
		// show succeeds and leaves the first Counter at 1.
		assertTrue(app.activity.showRewardedAd(rewarded));
		TestApp.idle(10);
		assertEquals(1, rewarded.runs);
		assertNotNull(firebase("videoads_show"));
		assertTrue(app.activity.isRewardedVideoReady());
		assertTrue(app.activity.showRewardedAd(new Counter()));
		TestApp.idle(10);
		assertEquals(1, rewarded.runs);
	}

	@Test
	public void failedAdLoadsRetryAfterTheirDelays() {
		TestApp app = TestApp.launch();
		// Thirty seconds let the first interstitial load.
		TestApp.idle(30_000);
		List<?> slots = ReflectionHelpers.getField(InterstitialAdManager.getInstance(app.activity), "ads");
		InterstitialAd interstitial = ReflectionHelpers.getField(slots.get(0), "ad");
		assertTrue(interstitial.isLoaded());
		// the store answers a failure in the stand-in's place
		ReflectionHelpers.setField(interstitial, "loaded", false);
		ReflectionHelpers.<AdListener>getField(interstitial, "listener").onAdFailedToLoad(2);
		// An interstitial retries 30 s after a failure: still unloaded at 29.99 s, loaded at 30.01
		// s.
		TestApp.idle(29_990);
		assertFalse(interstitial.isLoaded());
		TestApp.idle(20);
		assertTrue(interstitial.isLoaded());

		Object video = ReflectionHelpers.getField(app.activity, "rewardedVideoAd");
		ReflectionHelpers.setField(video, "loaded", false);
		ReflectionHelpers.<RewardedVideoAdListener>getField(video, "listener").onRewardedVideoAdFailedToLoad(2);
		assertFalse(app.activity.isRewardedVideoReady());
		assertFalse(app.activity.showRewardedAd(new Counter()));
		// Rewarded video retries after 20 s, with the same check on both sides of that delay.
		TestApp.idle(19_990);
		assertFalse(app.activity.isRewardedVideoReady());
		TestApp.idle(20);
		assertTrue(app.activity.isRewardedVideoReady());

		// A load asked for too soon after the last is queued; if it comes due while the app is
		// paused, it is made on the return.
		ReflectionHelpers.setField(interstitial, "loaded", false);
		// A refresh right after a load is queued; paused, it does not load within 30 s, and after
		// resume it loads within 5 s.
		InterstitialAdManager.getInstance(app.activity).refresh();
		app.controller.pause();
		TestApp.idle(30_000);
		assertFalse(interstitial.isLoaded());
		app.controller.resume();
		app.view.stopThread();
		TestApp.idle(5_000);
		assertTrue(interstitial.isLoaded());

		// with no ad slots (MobileAds failed to start) a refresh loads nothing
		slots.clear();
		// Has to return without error on an empty slot list.
		InterstitialAdManager.getInstance(app.activity).refresh();
	}

	// Billing

	@Test
	public void startQueriesTheRemoveAdsSkuAndClearsAStoredRemovedFlag() throws Exception {
		// A stored removed flag is not kept: the query finds no purchase, clears the flag, stores
		// the price and logs the loss.
		prefs().putBoolean("prefAreAdsRemovedWithIap", true);
		final TestApp app = TestApp.launch();
		waitFor(() -> prefs().getString("prefIAPPriceRemoveAds", null) != null);
		assertEquals("$ 0.99", prefs().getString("prefIAPPriceRemoveAds", null));
		assertFalse(app.activity.getGame().isAdsRemoved());
		assertFalse(prefs().getBoolean("prefAreAdsRemovedWithIap", true));
		assertTrue(app.activity.getGame().shouldShowInterstitial());
		assertEquals("General", hit("&ea", "Purchased IAP is now gone: ADS_REMOVED").get("&ec"));
	}

	@Test
	public void aPurchaseCountsOnlyWithAValidSignature() throws Exception {
		// A signature that cannot match PURCHASE, so verification fails and IabHelper logs it.
		IInAppBillingService.Stub.addPurchase(PURCHASE, Base64.encodeToString(new byte[128], Base64.NO_WRAP));
		TestApp app = TestApp.launch();
		waitFor(() -> !ShadowLog.getLogsForTag("IabHelper").isEmpty()); // the check failed
		// Joining the query thread makes sure its result has been handled before the asserts.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("IabHelper-queryInventory"))
				thread.join();
		TestApp.idle(10);
		assertFalse(app.activity.getGame().isAdsRemoved());
		assertTrue(app.activity.getGame().shouldShowInterstitial());
		// the failed query leaves everything as it was, the price too
		assertNull(prefs().getString("prefIAPPriceRemoveAds", null));

		// the test's own key and signature
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(PURCHASE.getBytes("UTF-8"));
		IInAppBillingService.Stub.clearPurchases();
		IInAppBillingService.Stub.addPurchase(PURCHASE, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
		// Set up with the test's public key, the signature checks out and the inventory removes
		// ads once handed to the activity.
		Object[] answer = query(key);
		assertTrue(((IabResult) answer[0]).isSuccess());
		app.activity.onPurchaseInventoryLoaded((Inventory) answer[1]);
		assertTrue(app.activity.getGame().isAdsRemoved());
		assertFalse(app.activity.getGame().shouldShowInterstitial());

		// The signature made over the t1 record does not cover this t2 record.
		IInAppBillingService.Stub.addPurchase(PURCHASE.replace("t1", "t2"), Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
		answer = query(key);
		// one purchase failing the check fails the whole query
		assertTrue(((IabResult) answer[0]).getMessage().contains(IabHelper.getResponseDescription(IabHelper.IABHELPER_VERIFICATION_FAILED)));
		assertNull(answer[1]);
	}

	/** Sets up a billing helper with the given key and queries the remove-ads SKU: {result, inventory}. */
	static Object[] query(String key) throws Exception {
		final IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), key);
		// Slot 2 holds the setup result and slots 0 and 1 the query's; setup has to finish before
		// the query starts, and the helper is disposed afterwards.
		final Object[] answer = new Object[3];
		helper.startSetup(result -> answer[2] = result);
		waitFor(() -> answer[2] != null);
		helper.queryInventoryAsync(true, Collections.singletonList(SKU), null, (result, inv) -> {
			answer[0] = result;
			answer[1] = inv;
		});
		waitFor(() -> answer[0] != null);
		helper.dispose();
		return answer;
	}

	// Analytics

	@Test
	public void screenViewsEventsAndExceptionsReachTheTrackersWithTheirFields() {
		// This user is picked for gameplay tracking.
		prefs().putBoolean("prefTrackGameplayEventsForThisUser", true);
		TestApp app = TestApp.launch();
		// Screen views carry the app's name and version.
		Map<String, String> menu = hit("&cd", "MAIN_MENU");
		assertEquals("screenview", menu.get("&t"));
		assertEquals("2048 Plus", menu.get("&an"));
		assertEquals("1.0(1)", menu.get("&av"));
		assertEquals("General", hit("&ea", "(v2)Init google signin in bg - STARTED").get("&ec"));

		app.tap(180, 474);
		app.runUntil(ScreenFactory.ScreenName.PLAY);
		assertEquals("screenview", hit("&cd", "PLAY").get("&t"));
		Map<String, String> round = hit("&ea", "Start Round");
		assertEquals("Gameplay", round.get("&ec"));
		// With no mode picked, the round starts in GRID_RECT_4; Firebase names it RECTANGLE_4 and
		// gives its ordinal.
		assertEquals("GRID_RECT_4", round.get("&el"));
		Bundle start = firebase("level_start");
		assertEquals("RECTANGLE_4", start.getString("level_name"));
		assertEquals(GameMechanics.Mode.GRID_RECT_4.ordinal(), start.getInt("level_index"));

		// An exception thrown in delayed work is reported as a fatal exception hit, described by
		// its type and message.
		ScreenTools.runDelayedIfActive(() -> {
			throw new IllegalStateException("boom");
		}, 0, false, app.activity);
		TestApp.idle(10);
		Map<String, String> report = hit("&t", "exception");
		assertEquals("1", report.get("&exf"));
		assertTrue(report.get("&exd"), report.get("&exd").startsWith("v1 Fatal IllegalStateException(boom) in: my.ServicesTest"));
	}

	@Test
	public void gameplayEventsGoOnlyToUsersPickedForTracking() {
		prefs().putBoolean("prefTrackGameplayEventsForThisUser", false);
		TestApp app = TestApp.launch();
		app.tap(180, 474);
		app.runUntil(ScreenFactory.ScreenName.PLAY);
		assertNull(hit("&ea", "Start Round"));
		// Firebase's level_start is sent anyway; only the tracker event depends on the preference.
		assertNotNull(firebase("level_start"));
	}

	// Facebook and AppsFlyer

	@Test
	public void facebookLoginIsReportedCancelledAndAppsFlyerStarted() {
		TestApp app = TestApp.launch();
		// Launch has started AppsFlyer; a Facebook login attempt reports failure in a toast, and
		// logging out leaves the state logged out.
		assertTrue(AbGActivity.appsFlyerInitialized);
		assertFalse(app.activity.isFacebookLoggedIn());
		app.activity.setFacebookLogin(true);
		TestApp.idle(10);
		assertEquals("Log in failed", ShadowToast.getTextOfLatestToast());
		app.activity.setFacebookLogin(false);
		assertFalse(app.activity.isFacebookLoggedIn());
	}
}
