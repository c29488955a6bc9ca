/*
 * Runs the game as a full-screen Activity that owns screen navigation, the render view and the
 * game's online services. onCreate sizes a shared bitmap and waits for the render surface. Then
 * initServices brings up analytics, attribution, preferences, remote config, Google Play games,
 * Facebook, billing and ads, and shows the loading screen. setScreen and popScreen swap
 * AbGameScreen objects behind a fade, using a history stack and the screenActive and
 * screenTransitioning flags that onResume and onPause also read. A Google sign-in triggers
 * snapshot sync, achievement loading and queued leaderboard scores, and subclasses supply the
 * game-specific hooks declared abstract at the end.
 */
package com.torderen;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torderen.plus2048free.GService;
import com.torderen.plus2048free.GameProgress;
import com.torderen.plus2048free.GameResources;
import com.torderen.plus2048free.R;
import com.torderen.plus2048free.ScreenFactory;
import com.torderen.plus2048free.ScreenFactory.ScreenName;
import com.torderen.screen.AbGameScreen;
import com.torderen.screen.LoadingScreen;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.AppUtils;
import com.torderen.tool.BackgroundExecutor;
import com.torderen.tool.InterstitialAdManager;
import com.torderen.tool.RemoteConfigManager;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.dialog.GoogleSignInHelper;
import com.torderen.tool.iapgooglev3.IabBroadcastReceiver;
import com.torderen.tool.iapgooglev3.IabHelper;
import com.torderen.tool.iapgooglev3.IabResult;
import com.torderen.tool.iapgooglev3.Inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply keys, ids, save data and callbacks through the abstract methods. Several of
 * these are called from AsyncTask.doInBackground, not the UI thread: loadSnapshotContent,
 * getSaveData, isRemoteSaveNewer and onAchievementsLoaded all run on a background thread.
 */
public abstract class AbGActivity extends Activity implements GameHost
{
	/**
	 * Set in onCreate to the most recently created activity. Callbacks compare AbGActivity.this
	 * against it, so work that finishes after a newer activity has taken over does not run its
	 * pending actions, dialogs or toasts on the old one.
	 */
	private static volatile AbGActivity instance;
	public static AbGActivity getInstance() { return instance; }
	
	/**
	 * Static, so AppsFlyer is started once per process even when the activity is recreated.
	 */
	public static boolean appsFlyerInitialized = false;
	private GRendererView rendererView;
	private SurfaceHolder.Callback surfaceCallback;
	private Tracker analyticsTracker;
	private GameProgress gameProgress;
	private int screenWidth, screenHeight;
	/**
	 * Full-screen ARGB_8888 buffer sized from the display metrics in onCreate; the loading scene
	 * is drawn into it before any service starts.
	 */
	private Bitmap screenBitmap;
	private GameHost.ScreenProvider screenProvider;
	private volatile AbGameScreen currentScreen;
	/**
	 * True from the start of a setScreen or popScreen until the new screen's onEnter has run.
	 * While it is set, further switch requests are dropped, and onPause and refreshRemoteConfig
	 * leave the screen alone.
	 */
	private volatile boolean screenTransitioning;
	/**
	 * Back stack: setScreen appends the old screen with add() and popScreen takes removeLast(), so
	 * screens come back in last-in-first-out order.
	 */
	private final LinkedList<AbGameScreen> screenHistory = new LinkedList<AbGameScreen>();
	/**
	 * Incremented on each completed switch, so two reads that differ show that a switch happened
	 * in between.
	 */
	private volatile int screenChangeCount = 0;
	/**
	 * Name of the screen left by the last switch; it starts as LOADING, so it is never null.
	 */
	private volatile ScreenFactory.ScreenName previousScreenName = ScreenFactory.ScreenName.LOADING;
	private boolean resumed, started, trackGameplayEvents, initialized;
	private InterstitialAdManager interstitialAds;
	/**
	 * signInRequested marks a sign-in the user asked for, resolveOnInit a stored wish to resolve
	 * start-up failures with UI, and signInInProgress a resolution activity that is running now;
	 * onSignInFailed reads all three.
	 */
	private boolean signInInProgress, signInRequested, resolveOnInit;
	/**
	 * Runs once after the next connection success or failure, then it is cleared.
	 */
	private Callback pendingSignInAction = null;
	private static int requestCodeBase = 100117;
	private IabHelper iabHelper;
	private IabBroadcastReceiver iabReceiver;
	/**
	 * Keyed by permission request code; each entry is removed before it runs, so it fires only
	 * once.
	 */
	private HashMap<Integer, Callback> permissionCallbacks = new HashMap<Integer, Callback>();
	private volatile Profile currentProfile;
	private ProfileTracker profileTracker;
	private ShareDialog shareDialog;
	private CallbackManager callbackManager;
	private Dialog currentDialog;
	private PopupMenu popupMenu;
	private RemoteConfigManager remoteConfig;
	public static final List<String> facebookReadPermissions = Arrays.asList("public_profile", "email", "user_friends");
	/**
	 * primarySnapshotSlot names the cloud save synced after sign-in. scorePrefPrefix plus a
	 * leaderboard id is the pref key for a score held while signed out.
	 */
	private final String
		primarySnapshotSlot = "PRIMARY_SAVE_GAME_SNAPSHOT_SLOT",
		scorePrefPrefix = "prefScoreToSubmitOnSignIn_";
	/**
	 * Retry budget for syncSnapshot after a conflict; each retry passes one less.
	 */
	private final int maxSnapshotRetries = 5;
	private volatile GoogleApiClient googleApiClient;
	private Player currentPlayer;
	private volatile LeaderboardSubmitter leaderboardSubmitter;
	private boolean snapshotLoadPending = false;
	/**
	 * True while currentScreen has had onEnter without a matching onHide. It keeps enter and hide
	 * calls paired across pause, resume and transitions.
	 */
	private volatile boolean screenActive = false;
	private SensorManager sensorManager;
	
	/**
	 * Sets up only the window, the shared bitmap, the billing helper and a surface callback. The
	 * heavy setup in initServices waits until the surface exists, so a loading frame can be drawn
	 * first.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		instance = this;
		initialized = false;
		started = true;
		resumed = false;
		currentScreen = null;
		screenActive = false;
		
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView; Android rejects it once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// For example, a 1080x1920 display gives a 1080x1920 bitmap at 4 bytes per pixel, about
		// 8.3 MB.
		screenBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		ScreenTools.setScreenSize(this, screenWidth, screenHeight);
		
		setContentView(R.layout.game);
		rendererView = findViewById(R.id.gameRenderView);
		
		// A null key from the subclass turns billing off: iabHelper stays null, and each later
		// billing step checks for that.
		String pk = getIabPublicKey();
		if(pk != null)
		{
			iabHelper = new IabHelper(this, pk);
			iabHelper.enableDebugLogging(false);
		}
		
		// Draws one loading frame into the bitmap as soon as the surface exists, then starts
		// initServices and removes itself. A surface created again later, for example after a
		// resume, therefore does not run the setup a second time.
		surfaceCallback = new SurfaceHolder.Callback()
		{
			@Override public void surfaceCreated(SurfaceHolder surfaceHolder)
			{
				LoadingScreen.drawLoadingScene(AbGActivity.this, getScale(true), screenBitmap);
				rendererView.drawFrame();
				
				// The 50 ms delay lets the loading frame reach the screen before the long setup in
				// initServices blocks the thread.
				ScreenTools.runDelayedIfActive(new Runnable()
				{
					@Override public void run()
					{
						initServices();
						if(surfaceCallback != null)
							rendererView.getHolder().removeCallback(surfaceCallback);
					}
				}, 50, false, AbGActivity.this);
			}
			@Override public void surfaceDestroyed(SurfaceHolder surfaceHolder) { }
			@Override public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) { }
		};
		rendererView.getHolder().addCallback(surfaceCallback);
	}
	/**
	 * Order matters here. gameProgress must exist before initGoogleApi reads its prefs, and
	 * screenProvider must exist before setScreen(LOADING), which throws without it. initialized is
	 * set only near the end, so a refreshRemoteConfig call from an earlier onResume returns at
	 * once, and the call at the end of this method makes up for it.
	 */
	private void initServices()
	{
		AnalyticsTools.initialize(this);
		analyticsTracker = AnalyticsTools.getInstance().getTracker(AnalyticsTools.Target.APP);
		try
		{
			PackageManager manager = getPackageManager();
			PackageInfo info= manager.getPackageInfo(getPackageName(), 0);
			
			// If the package lookup fails, the exception is swallowed and the tracker's version
			// and app name stay unset.
			analyticsTracker.setAppVersion(info.versionName + "(" + getVersionCode() + ")");
			analyticsTracker.setAppName(getString(getApplicationInfo().labelRes));
		}
		catch(android.content.pm.PackageManager.NameNotFoundException e) { }
		
		if(!appsFlyerInitialized)
		{
			// The attribution callbacks only log each key and value; no result reaches the game.
			AppsFlyerConversionListener aprListener = new AppsFlyerConversionListener()
			{
				public void onAppOpenAttribution(Map<String, String> map)
				{
					for(String key : map.keySet())
						Log.d("AppsFlyer_4.9.0", "attribute: " + key + " = " + map.get(key));
				}
				public void onInstallConversionDataLoaded(Map<String, String> map)
				{
					for(String key : map.keySet())
						Log.d("AppsFlyer_4.9.0", "attribute: " + key + " = " + map.get(key));
				}
				public void onAttributionFailure(String errorMessage) { Log.d("AppsFlyer_4.9.0", "error onAttributionFailure : " + errorMessage); }
				public void onInstallConversionFailure(String errorMessage) { Log.d("AppsFlyer_4.9.0", "error getting conversion data: " + errorMessage); }
			};
			AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", aprListener, this.getApplicationContext());
			AppsFlyerLib.getInstance().startTracking(this.getApplication());
			appsFlyerInitialized = true;
		}
		
		BackgroundExecutor.initWithActivity(this);
		gameProgress = new GameProgress(this);
		
		// The sampling decision is made once per install and then stored, so a user stays in or
		// out of gameplay tracking across sessions. About 10% are picked at random, and every user
		// is picked while getDaysSince2000() is below the threshold.
		if(!gameProgress.getPrefs().contains("prefTrackGameplayEventsForThisUser"))
		{
			boolean trackAll = (Math.random() < 0.1);
			if(AppUtils.getDaysSince2000() < 6551)
				trackAll = true;
			gameProgress.getPrefs().putBoolean("prefTrackGameplayEventsForThisUser", trackAll);
		}
		trackGameplayEvents = gameProgress.getPrefs().getBoolean("prefTrackGameplayEventsForThisUser", false);
		
		remoteConfig = new RemoteConfigManager();
		remoteConfig.applyDefaults(getRemoteConfigDefaults(), this);
		
		// initGoogleApi may start connecting at once, so onSignedIn can run while the rest of this
		// method is still going or after it.
		initGoogleApi();
		initFacebook();
		
		if(iabHelper != null)
		{
			// Setup is asynchronous. On success, the inventory for the subclass's SKUs is queried
			// and passed to onPurchaseInventoryLoaded. A failed setup or query, or another async
			// operation already running, ends quietly with no retry.
			iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				@Override public void onIabSetupFinished(IabResult result)
				{
					// iabHelper is checked again because onStop may have disposed of it and set it
					// to null before setup finished.
					if(iabHelper == null || !result.isSuccess())
						return;
					
					final ArrayList<String> iapSkus = getIapSkus();
					IabHelper.QueryInventoryFinishedListener gotInvListener = new IabHelper.QueryInventoryFinishedListener()
					{
						@Override public void onQueryInventoryFinished(IabResult result, Inventory inv)
						{
							if(!result.isSuccess())
								return;
							onPurchaseInventoryLoaded(inv);
						}
					};
					try { iabHelper.queryInventoryAsync(true, iapSkus, null, gotInvListener); }
					catch(IabHelper.IabAsyncInProgressException e) {}
				}
			});
		}
		
		interstitialAds = InterstitialAdManager.getInstance(this);
		interstitialAds.init();
		
		screenProvider = new ScreenFactory(this, ScreenFactory.ScreenSet.FIRST_SET);
		
		// Starts the change counter at a random value so getScreenChangeCount() values from different sessions
		// are unlikely to repeat.
		screenChangeCount = new Random().nextInt();
		// This is the first screen: oldScreen is null, so setScreen switches without a fade.
		setScreen(ScreenFactory.ScreenName.LOADING);
		
		getWindowManager().getDefaultDisplay().getRotation();
		
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		
		initialized = true;
		
		// A notification still showing is cancelled when the game opens, and its stored id is
		// reset to -1, the value for none.
		int notificationId = gameProgress.getPrefs().getInt("currentlyShownNotificationId", -1);
		if(notificationId != -1)
		{
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);
			gameProgress.getPrefs().putInt("currentlyShownNotificationId", -1);
		}
		// Stores the index of the last entry in GService.notifications; for example, with 4
		// entries it stores 3.
		gameProgress.getPrefs().putInt("prefsLastNotificationId", GService.notifications.length - 1);
		
		interstitialAds.reloadAds();
		// First refresh that passes the initialized check; it covers an onResume that ran before
		// setup finished.
		refreshRemoteConfig();
	}
	
	@Override protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Restarts the render thread, and refreshRemoteConfig then re-enters the current screen if
	 * onPause hid it.
	 */
	@Override public void onResume()
	{
		super.onResume();
		rendererView.startThread();
		started = true;
		resumed = true;
		refreshRemoteConfig();
		
		GService.scheduleAlarm(this);
		
		handleNotificationIntent(getIntent());
	}
	/**
	 * Besides fetching config, this re-runs onEnter for a screen that onPause hid. The
	 * screenActive and screenTransitioning checks stop a second onEnter while the screen is shown
	 * or a switch is running.
	 */
	private void refreshRemoteConfig()
	{
		if(!initialized || !resumed)
			return;
		
		if(currentScreen != null)
		{
			if(!screenActive && !screenTransitioning)
			{
				currentScreen.onEnter();
				screenActive = true;
			}
		}
		
		try
		{
			if(remoteConfig.getFirebaseConfig() != null)
			{
				// fetch(1800L) sets a cache expiry of 1800 seconds, so within 30 minutes of a
				// successful fetch Firebase serves cached values. Fetched values take effect only
				// once activateAndCache runs.
				remoteConfig.getFirebaseConfig().fetch(1800L).addOnCompleteListener(new OnCompleteListener<Void>()
				{
					@Override public void onComplete(com.google.android.gms.tasks.Task<Void> task)
					{
						if(!task.isSuccessful())
							return;
						
						if(remoteConfig.getFirebaseConfig().getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS)
							remoteConfig.activateAndCache(AbGActivity.this);
					}
				});
			}
		}
		catch(Exception e){ AnalyticsTools.reportException(this, e, true); }
	}
	
	// Activity result handling from other Activities/Fragments is done here.
	@Override protected void onActivityResult(int req, int res, Intent data)
	{
		// Every result also goes to billing, ads and Facebook, so their request codes must not
		// clash with the 9001 and 9009 handled here.
		super.onActivityResult(req, res, data);
		
		try
		{
			if(iabHelper != null)
				iabHelper.handleActivityResult(req, res, data);
			
			if(req == 9001) // Google Play signin process
			{
				signInRequested = false;
				signInInProgress = false;
				// On success, the client connects again to finish signing in, and onSignedIn or
				// onSignInFailed then runs the pending action. In every other case the pending
				// action runs now, so the caller still hears back.
				if(res == RESULT_OK && googleApiClient != null && !googleApiClient.isConnecting() && !googleApiClient.isConnected())
					googleApiClient.connect();
				else if(pendingSignInAction != null)
				{
					pendingSignInAction.run();
					pendingSignInAction = null;
				}
			}
			else if(req == 9009) // Result from snapshot select activity
			{
				if(data != null)
				{
					// Creating a new save from the picker is refused. Choosing an existing save
					// loads it and then writes the local save over it, because both flags are
					// true.
					if(data.hasExtra(Snapshots.EXTRA_SNAPSHOT_NEW))
					{
						ScreenTools.showToast(this, "Not Supported");
					}
					else if(data.hasExtra(Snapshots.EXTRA_SNAPSHOT_METADATA))
					{
						SnapshotMetadata metadata = data.getParcelableExtra(Snapshots.EXTRA_SNAPSHOT_METADATA);
						syncSnapshot(metadata.getUniqueName(), true, true, maxSnapshotRetries);
					}
				}
			}
			
			interstitialAds.onActivityResult(req, res, data);
			if(callbackManager != null)
				callbackManager.onActivityResult(req, res, data);
		}
		catch(Exception e){ AnalyticsTools.reportException(this, e, true); }
	}
	
	@Override protected void onNewIntent(Intent intent)
	{
		// The new intent is checked here because getIntent() in onResume still returns the intent
		// that started the activity.
		handleNotificationIntent(intent);
		
		super.onNewIntent(intent);
	}
	/**
	 * Logs a launch from a notification only once: the extra is removed after the event is sent,
	 * so a later onResume with the same intent sends nothing. An id of -1 means no notification.
	 */
	private void handleNotificationIntent(Intent intent)
	{
		try
		{
			int notificationId = intent.getIntExtra("intentExtraNotificationId", -1);
			if(notificationId != -1)
			{
				AnalyticsTools.initialize(this);
				AnalyticsTools.sendEvent("Notification: App opened from notif ID = " + notificationId + ".");
				intent.removeExtra("intentExtraNotificationId");
			}
		}
		catch(RuntimeException re){}
	}
	
	@Override public void onPause()
	{
		resumed = false;
		rendererView.stopThread();
		// Hides the screen only when it is shown and no transition is running, matching the show
		// in refreshRemoteConfig so onEnter and onHide stay paired.
		if(currentScreen != null && screenActive && !screenTransitioning)
		{
			screenActive = false;
			currentScreen.onHide(isFinishing());
		}
		super.onPause();
	}
	
	/**
	 * Dismisses popups on every stop. Only when the activity is finishing does it disconnect
	 * Google, stop Facebook tracking and release billing, so a plain trip to the background keeps
	 * those alive.
	 */
	@Override protected void onStop()
	{
		started = false;
		if(popupMenu != null)
			popupMenu.dismiss();
		if(currentDialog != null && currentDialog.isShowing())
			currentDialog.dismiss();
		
		if(isFinishing())
		{
			try
			{
				if(googleApiClient != null && googleApiClient.isConnected())
					googleApiClient.disconnect();
				if(profileTracker != null && profileTracker.isTracking())
					profileTracker.stopTracking();
				
				if(iabHelper != null)
				{
					try { iabHelper.dispose(); } catch(Exception e) {}
					iabHelper = null;
				}
				if(iabReceiver != null)
					unregisterReceiver(iabReceiver);
			}
			catch(RuntimeException re){}
		}
		super.onStop();
	}
	
	@Override protected void onDestroy()
	{
		if(interstitialAds != null)
			interstitialAds.onDestroy();
		
		super.onDestroy();
	}
	
	/**
	 * Back first closes an open dialog. Only when no dialog was dismissed does it call popScreen
	 * with escKeyPressed set, which lets the current screen take the key.
	 */
	@Override public void onBackPressed()
	{
		if(!dismissDialog(false))
			popScreen(true);
	}
	/**
	 * With checkCurrentScreen set, GDialog.tryHide() is used; without it, hide(false, true) is
	 * used. The result says whether a dialog was dismissed, and with no dialog it is false.
	 */
	private boolean dismissDialog(boolean checkCurrentScreen)
	{
		boolean dismissed = false;
		GDialog dlg = GDialog.getInstance();
		if(dlg != null)
			dismissed = checkCurrentScreen ? dlg.tryHide() : dlg.hide(false, true);
		return dismissed;
	}
	
	public Bitmap getScreenBitmap() { return screenBitmap; }
	@Override public GameHost.ScreenProvider getScreenProvider() { return screenProvider; }
	@Override public Activity getActivity() { return this; }
	@Override public void closeScreen() { popScreen(false); }
	
	/**
	 * Runs on the UI thread. With an empty history the activity finishes. Otherwise the screen
	 * fades to black, the last history entry becomes current, and the fade back starts after the
	 * next drawn frame.
	 */
	private void popScreen(final boolean escKeyPressed)
	{
		dismissDialog(true);
		ScreenTools.runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				// Returns when the screen handled the back press, when a back press has no screen
				// to go to, or while another switch is running.
				if((escKeyPressed && (currentScreen == null || currentScreen.onBackPressed(AbGActivity.this))) || screenTransitioning)
					return;
				if(screenHistory.isEmpty())
					finish();
				else
				{
					screenTransitioning = true;
					screenActive = false;
					Callback toblack = new Callback()
					{
						@Override public void run()
						{
							currentScreen.onHide(true);
							previousScreenName = currentScreen.getScreenName();
							// History is checked again because it may have changed between the
							// start of the fade and this callback.
							if(screenHistory.isEmpty())
							{
								finish();
							}
							else
							{
								currentScreen = screenHistory.removeLast();
								++screenChangeCount;
								// Clearing keys and polling pending touches drops input that was
								// aimed at the screen being left.
								getEvents().clearKeys();
								getEvents().pollTouchEvents();
								currentScreen.onEnter();
								screenActive = true;
								screenTransitioning = false;
								// The fade-in waits for a drawn frame, so it reveals the new
								// screen rather than an empty one.
								rendererView.setOnDrawFrameCallbackOnce(new Callback()
								{
									@Override public void run()
									{
										ScreenTools.fadeScreenLayout(false, AbGActivity.this, null);
									}
								});
								
								AnalyticsTools.sendScreenView(currentScreen.getScreenName().name());
							}
						}
					};
					ScreenTools.fadeScreenLayout(true, AbGActivity.this, toblack);
				}
			}
		});
	}
	
	/**
	 * Sets a new Screen with a fade transition. The previous screen is added to the history
	 * unless clearHistory is set or it is a blocking screen.
	 */
	@Override public synchronized void setScreen(ScreenName screen) { setScreen(screen, false); }
	/**
	 * Synchronized, so two callers cannot both pass the screenTransitioning check. The flag is set
	 * on the calling thread before the UI-thread work starts, so a request that arrives mid-fade
	 * is dropped, not queued.
	 */
	public synchronized void setScreen(final ScreenName screen, final boolean clearHistory)
	{
		dismissDialog(true);
		if(screenProvider == null)
			throw new IllegalStateException("screenFactory isn't created yet.");
		if(screenTransitioning)
			return;
		
		final AbGameScreen tempScreen = screenProvider.createScreen(screen);
		// If the factory returns the instance already shown, nothing changes and no transition
		// starts.
		if(tempScreen == currentScreen)
			return;
		
		final AbGameScreen oldScreen = currentScreen;
		screenTransitioning = true;
		screenActive = false;
		ScreenTools.runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				for(AbGameScreen scr : screenHistory)
					if(screen.equals(scr.getScreenName())) { }
				
				Callback black = new Callback()
				{
					@Override public void run()
					{
						// The texture limit is read once, on the first switch, which runs on the
						// UI thread.
						if(!ScreenTools.textureLimitKnown)
							ScreenTools.initTextureLimit();
						
						if(oldScreen != null)
						{
							oldScreen.onHide(false);
							previousScreenName = oldScreen.getScreenName();
							// Blocking screens and clearHistory switches add no history entry, so
							// Back skips them. clearHistory does not empty entries that are
							// already there.
							if(!clearHistory && !oldScreen.isBlocking())
								screenHistory.add(oldScreen);
						}
						currentScreen = tempScreen;
						++screenChangeCount;
						getEvents().clearKeys();
						getEvents().pollTouchEvents();
						currentScreen.onEnter();
						screenActive = true;
						screenTransitioning = false;
						
						if(oldScreen != null)
						{
							rendererView.setOnDrawFrameCallbackOnce(new Callback()
							{
								@Override public void run()
								{
									ScreenTools.fadeScreenLayout(false, AbGActivity.this, null);
								}
							});
						}
						
						AnalyticsTools.sendScreenView(currentScreen.getScreenName().name());
					}
				};
				
				if(oldScreen == null)
					black.run(); // Skip glide layout if this is the first screen
				else
					ScreenTools.fadeScreenLayout(true, AbGActivity.this, black);
			}
		});
	}
	public AbGameScreen getCurrentGameScreen() { return currentScreen; }
	/**
	 * The value can be negative because of the random start, and it wraps on overflow; only
	 * changes between two reads carry meaning.
	 */
	@Override public int getScreenChangeCount() { return screenChangeCount; }
	public boolean isScreenActive() { return screenActive; }
	@Override public ScreenName getPreviousScreen() { return previousScreenName; }
	@Override public boolean isTrackingGameplayEvents() { return trackGameplayEvents; }
	@Override public GameProgress getGame() { return gameProgress; }
	@Override public GRendererView.EventsHandler getEvents() { return rendererView.getEventsHandler(); }	
	@Override public void loadResources() { GameResources.initialize(this); }
	/**
	 * Returns -1 when the package lookup fails.
	 */
	@Override public int getVersionCode() { int versionCode = -1; try { versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (PackageManager.NameNotFoundException e) {} return versionCode; }
	@Override public float getScale(boolean forceHighDpiAwareness) { return getScale(forceHighDpiAwareness, getResources(), screenWidth); }
	@Override public GameHost.StringFilter getRemoteConfig() { return remoteConfig; }

	public boolean showInterstitial(Callback callback) { return interstitialAds.showInterstitial(callback); }
	public InterstitialAdManager getInterstitialAds() { return interstitialAds; }
	
	/**
	 * Results for unknown request codes are ignored. Grant results are not passed on, so the
	 * callback has to check the permission state itself.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(permissionCallbacks.containsKey(requestCode))
		{
			Callback c = permissionCallbacks.get(requestCode);
			permissionCallbacks.remove(requestCode);
			c.run();
		}
	}
	
	/**
	 * Builds a client for Games and the Drive app folder. It connects automatically unless the
	 * user signed out earlier, which sets prefOnlySignInManuallyIntoGoogleApi. resolveOnInit comes
	 * from a pref that is set after a user-requested sign-in succeeds, so later start-up failures
	 * are resolved with UI.
	 */
	private void initGoogleApi()
	{
		googleApiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
			{
				@Override public void onConnected(Bundle bundle) { onSignedIn(bundle); }
				@Override public void onConnectionSuspended(int cause)
				{
					// A suspended connection reconnects straight away.
					googleApiClient.connect();
				}
			})
			.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
			{
				@Override public void onConnectionFailed(ConnectionResult connectionResult) { onSignInFailed(connectionResult); }
			})
			.addApi(com.google.android.gms.games.Games.API)
			.addScope(com.google.android.gms.games.Games.SCOPE_GAMES)
			.addApi(com.google.android.gms.drive.Drive.API)
			.addScope(com.google.android.gms.drive.Drive.SCOPE_APPFOLDER)
			.build()
		;
		resolveOnInit = gameProgress.getPrefs().getBoolean("prefResolveInitSignInGoogleApi", false);
		
		if(!gameProgress.getPrefs().getBoolean("prefOnlySignInManuallyIntoGoogleApi", false) && !googleApiClient.isConnecting() && !googleApiClient.isConnected())
		{
			googleApiClient.connect();
			addPlayTime();
		}
	}
	/**
	 * Schedules background sign-in retries. After 7 s, a still signed-out user gets a silent
	 * signIn(true, true), and one more follows 500 ms later. Only the first call in an install
	 * clears the pref, reports STARTED and then reports SUCCESS-0, SUCCESS-1, SUCCESS-2 or FAILED
	 * by attempt; later calls report nothing.
	 */
	private void addPlayTime()
	{
		boolean trackSuccess = true;
		if(getGame().getPrefs().getBoolean("prefStartInitAttemptToSigninInBg", true))
		{
			getGame().getPrefs().putBoolean("prefStartInitAttemptToSigninInBg", false);
			AnalyticsTools.sendEvent("(v2)Init google signin in bg - STARTED");
		}
		else
			trackSuccess = false;
		
		final boolean tracked = trackSuccess;
		ScreenTools.runDelayedIfActive(new Runnable()
		{
			@Override public void run()
			{
				if(!isSignedIn())
				{
					signIn(true, true, new Callback()
					{
						@Override public void run()
						{
							if(!isSignedIn())
							{
								ScreenTools.runDelayedIfActive(new Runnable()
								{
									@Override public void run()
									{
										signIn(true, true, new Callback()
										{
											@Override public void run()
											{
												if(tracked)
												{
													if(!isSignedIn())
														AnalyticsTools.sendEvent("(v2)Init google signin in bg - FAILED");
													else
														AnalyticsTools.sendEvent("(v2)Init google signin in bg - SUCCESS-2");
												}
											}
										});
									}
								}, 500, false, AbGActivity.this);
							}
							else
							{
								if(tracked)
									AnalyticsTools.sendEvent("(v2)Init google signin in bg - SUCCESS-1");
							}
						}
					});
				}
				else
				{
					if(tracked)
						AnalyticsTools.sendEvent("(v2)Init google signin in bg - SUCCESS-0");
				}
			}
		}, 7000, false, this);
	}
	/**
	 * Order: read the player, sync the main snapshot if the subclass wants it, load achievements,
	 * create the leaderboard helper and flush scores stored while signed out, then run the pending
	 * action and finally onGameReady. onGameReady runs on every connection, including reconnects
	 * after a suspension.
	 */
	private void onSignedIn(Bundle bundle)
	{
		currentPlayer = com.google.android.gms.games.Games.Players.getCurrentPlayer(googleApiClient);
		
		if(shouldLoadSnapshot())
			syncSnapshot(primarySnapshotSlot, true, false, maxSnapshotRetries);
		loadAchievements(false);
		
		String[] leaderboardIds = getLeaderboardIds();
		if(leaderboardIds != null)
		{
			if(leaderboardSubmitter == null)
				leaderboardSubmitter = new LeaderboardSubmitter(leaderboardIds);
			
			for(String s : leaderboardIds)
			{
				long score = getGame().getPrefs().getLong(scorePrefPrefix + s, -1);
				if(score != -1) // -1 marks that no score is waiting to be submitted
				{
					// A stored score is submitted without a toast, and its pref is reset to -1
					// right after submitScore queues it.
					submitScore(s, score, false);
					getGame().getPrefs().putLong(scorePrefPrefix + s, -1L);
				}
			}
		}
		
		if(pendingSignInAction != null && this == instance)
		{
			pendingSignInAction.run();
			pendingSignInAction = null;
		}
		
		onGameReady();
	}
	/**
	 * A failure that neither the user requested nor resolveOnInit covers is not resolved. The
	 * pending action runs unless a resolution activity starts; in that case onActivityResult with
	 * code 9001 finishes the flow. signInInProgress stops a second resolution while one is
	 * showing.
	 */
	private void onSignInFailed(ConnectionResult result)
	{
		if(signInInProgress)
			return;
		
		if(signInRequested || resolveOnInit) // User initiated?
		{
			signInRequested = false;
			resolveOnInit = false;
			signInInProgress = true;
			
			// Try to resolve the connection failure.
			String msg = getString(R.string.google_api_signin_other_error);
			// True means a resolution UI was started, and its result arrives through
			// onActivityResult with code 9001.
			if(GoogleSignInHelper.resolveConnectionError(this, googleApiClient, result, 9001, msg))
				return;
			else
				signInInProgress = false;
		}
		
		// A failed attempt still runs the pending action, so callers can check isSignedIn() and
		// react.
		if(pendingSignInAction != null && this == instance)
		{
			pendingSignInAction.run();
			pendingSignInAction = null;
		}
	}
	
	@Override public boolean isSignedIn() { return googleApiClient != null && googleApiClient.isConnected(); }
	/**
	 * request true connects and request false signs out. With avoidAutoLogin false, a sign-in
	 * counts as user-initiated: failures get resolved, the manual-only pref is cleared, and the
	 * callback is wrapped so a success turns on start-up resolution. callbackOnSuccess also runs
	 * after a failed attempt. Signing out with avoidAutoLogin false stops automatic connects on
	 * later launches.
	 */
	@Override public void signIn(boolean request, boolean avoidAutoLogin, final Callback callbackOnSuccess)
	{
		if(request)
		{
			pendingSignInAction = callbackOnSuccess;
			
			if(!avoidAutoLogin)
			{
				signInRequested = true;
				gameProgress.getPrefs().putBoolean("prefOnlySignInManuallyIntoGoogleApi", false);
				pendingSignInAction = new Callback()
				{
					@Override public void run()
					{
						if(isSignedIn())
							gameProgress.getPrefs().putBoolean("prefResolveInitSignInGoogleApi", true);
						if(callbackOnSuccess != null)
							callbackOnSuccess.run();
					}
				};
			}
			// When the client is already connected, connect() does nothing and triggers no
			// callback, so the pending action waits for the next connection result.
			googleApiClient.connect();
		}
		else
		{
			// User wants to sign out.
			signInRequested = false;
			try { com.google.android.gms.games.Games.signOut(googleApiClient); } catch(Exception e) {}
			googleApiClient.disconnect();
			
			if(!avoidAutoLogin)
				gameProgress.getPrefs().putBoolean("prefOnlySignInManuallyIntoGoogleApi", true);
			
			if(callbackOnSuccess != null)
				callbackOnSuccess.run();
		}
	}
	
	/**
	 * Runs off the UI thread with blocking await calls. It opens the named snapshot, creating it
	 * if missing, optionally passes its text to loadSnapshotContent, and then either overwrites
	 * the snapshot with getSaveData() and commits it or discards it. On a conflict it resolves and
	 * calls itself with repeatCount - 1; starting from 5, at most 6 opens happen in total.
	 */
	private void syncSnapshot(final String snapshotUniqueName, final boolean loadContent, final boolean receiveOverwritePermission, final int repeatCount)
	{
		if(snapshotUniqueName == null || !isSignedIn())
			return;
		
		new AsyncTask<Void, Void, Void>()
		{
			@Override protected Void doInBackground(Void... params)
			{
				try
				{
					if(!isSignedIn())
						return null;
					PendingResult<Snapshots.OpenSnapshotResult> pendingResult = Games.Snapshots.open(googleApiClient, snapshotUniqueName, true);
					Snapshots.OpenSnapshotResult openSnapshotResult = pendingResult.await();
					// Sign-in is checked again after the blocking open, because the user may have
					// signed out in the meantime.
					if(!isSignedIn())
						return null;
					
					if(openSnapshotResult.getStatus().isSuccess())
					{
						// Load snapshot content
						Snapshot snapshot = openSnapshotResult.getSnapshot();
						byte[] bytes;
						String contentString;
						try
						{
							bytes = snapshot.getSnapshotContents().readFully();
							contentString = new String(bytes, "UTF-8");
						}
						catch(Exception ex)
						{
							// A read failure discards and closes the snapshot, so it is not left
							// open.
							Games.Snapshots.discardAndClose(googleApiClient, snapshot);
							return null;
						}
						// Empty content, such as a slot that was just created, is not loaded.
						if(loadContent && contentString != null && contentString.length() > 0)
							loadSnapshotContent(contentString);
						
						// Create the change operation
						if(receiveOverwritePermission)
						{
							// The local save replaces the cloud one, with the devName string as
							// the description.
							contentString = getSaveData();
							snapshot.getSnapshotContents().writeBytes(contentString.getBytes("UTF-8"));
							SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setDescription(getString(R.string.devName)).build();
							
							// Commit the operation
							PendingResult<Snapshots.CommitSnapshotResult> commitCall = Games.Snapshots.commitAndClose(googleApiClient, snapshot, metadataChange);
							commitCall.await();
						}
						else
							Games.Snapshots.discardAndClose(googleApiClient, snapshot);
					}
					else
					{
						// Any failure but a conflict (status 4004) ends the sync at once with no
						// conflict resolution or retry.
						if(openSnapshotResult.getStatus().getStatusCode() != 4004)
							return null;
						Snapshot currentSnapshot = openSnapshotResult.getSnapshot();
						Snapshot conflictSnapshot = openSnapshotResult.getConflictingSnapshot();
						
						// Pick the snapshot to keep
						Snapshot resolvedSnapshot = resolveSnapshotConflict(currentSnapshot, conflictSnapshot);
						
						// Without a conflict id or a chosen snapshot nothing is resolved, but a
						// retry still follows while the budget lasts.
						if(openSnapshotResult.getConflictId() != null && resolvedSnapshot != null)
						{
							PendingResult<Snapshots.OpenSnapshotResult> resolveCall =
								Games.Snapshots.resolveConflict(googleApiClient, openSnapshotResult.getConflictId(), resolvedSnapshot);
							resolveCall.await();
						}
						
						// Retry after the conflict resolution
						if(repeatCount > 0)
							syncSnapshot(snapshotUniqueName, loadContent, receiveOverwritePermission, repeatCount - 1);
					}
				}
				catch(Exception e)
				{
					AnalyticsTools.reportException(AbGActivity.this, e, false);
				}
				return null;
			}
		}.execute();
	}
	/**
	 * Defaults to the conflicting snapshot. If the current snapshot cannot be read, the
	 * conflicting one wins; if the conflicting one cannot be read, the current one wins. Otherwise
	 * the current snapshot is kept only when isRemoteSaveNewer(current, conflict) returns true.
	 */
	private Snapshot resolveSnapshotConflict(final Snapshot currentSnapshot, final Snapshot conflictSnapshot)
	{
		Snapshot resultSnapshot = conflictSnapshot;
		byte[] bytes;
		String currentSaveGame, conflictSaveGame;
		try
		{
			bytes = currentSnapshot.getSnapshotContents().readFully();
			currentSaveGame = new String(bytes, "UTF-8");
		}
		catch(Exception ex) { return resultSnapshot; }
		try
		{
			bytes = conflictSnapshot.getSnapshotContents().readFully();
			conflictSaveGame = new String(bytes, "UTF-8");
		}
		catch(Exception ex) { return currentSnapshot; }
		
		if(isRemoteSaveNewer(currentSaveGame, conflictSaveGame))
			resultSnapshot = currentSnapshot;
		
		return resultSnapshot;
	}
	
	/**
	 * Unlocks without waiting for a result. While signed out it returns false and nothing is
	 * queued, unlike scores.
	 */
	@Override public boolean reportAchievement(String achievementId)
	{
		if(isSignedIn())
		{
			com.google.android.gms.games.Games.Achievements.unlock(googleApiClient, achievementId);
			return true;
		}
		return false;
	}
	/**
	 * Opens the achievements UI, signing in first as a user request when needed. The list is shown
	 * only if the connection succeeded and this activity is still the current instance.
	 */
	@Override public void showAchievements()
	{
		Callback displayList = new Callback()
		{
			@Override public void run()
			{
				if(!isSignedIn() || AbGActivity.this != instance)
					return;
				startActivityForResult(com.google.android.gms.games.Games.Achievements.getAchievementsIntent(googleApiClient), 9101);
			}
		};
		
		if(isSignedIn())
			displayList.run();
		else
			signIn(true, false, displayList);
	}
	/**
	 * The buffer is released as soon as onAchievementsLoaded returns, so the subclass must copy
	 * whatever it needs during that call.
	 */
	private void loadAchievements(final boolean forceCacheReload)
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override protected Void doInBackground(Void... voids)
			{
				try
				{
					if(!isSignedIn())
						return null;
					PendingResult<Achievements.LoadAchievementsResult> pendingResult = Games.Achievements.load(googleApiClient, forceCacheReload);
					Achievements.LoadAchievementsResult achResult = pendingResult.await();
					if(achResult.getStatus().isSuccess())
					{
						AchievementBuffer buff = achResult.getAchievements();
						
						onAchievementsLoaded(buff);
						
						buff.release();
					}
					achResult.release();
				}
				catch(Exception e)
				{
					AnalyticsTools.reportException(AbGActivity.this, e, false);
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Null ids and negative scores are dropped. While signed out, only the highest score per
	 * leaderboard is kept for onSignedIn to send: with 900 stored, 700 keeps 900 and 1200 replaces
	 * it. While signed in, the score is submitted in the background, and on success
	 * leaderboardSubmitter fetches the ranks.
	 */
	@Override public void submitScore(final String leaderboardId, final long score, final boolean fireForegroundToast)
	{
		if(leaderboardId == null || score < 0)
			return;
		
		if(!isSignedIn())
		{
			if(score > getGame().getPrefs().getLong(scorePrefPrefix + leaderboardId, -1))
				getGame().getPrefs().putLong(scorePrefPrefix + leaderboardId, score);
		}
		else
		{
			new AsyncTask<Void, Void, Void>()
			{
				@Override protected Void doInBackground(Void... voids)
				{
					if(!isSignedIn())
						return null;
					
					try
					{
						PendingResult<Leaderboards.SubmitScoreResult> submitScoreResultPendingResult = com.google.android.gms.games.Games.Leaderboards.submitScoreImmediate(googleApiClient, leaderboardId, score);
						Leaderboards.SubmitScoreResult score_result = submitScoreResultPendingResult.await();
						if(score_result.getStatus().isSuccess())
							leaderboardSubmitter.showGlobalRank(leaderboardId, fireForegroundToast);
						score_result.release();
					}
					catch(Exception e)
					{
						AnalyticsTools.reportException(AbGActivity.this, e, false);
					}
					return null;
				}
			}.execute();
		}
	}
	
	// --------------------------------------------- Facebook support: --------------------------------------------
	private void initFacebook()
	{
		try
		{
			FacebookSdk.sdkInitialize(getApplicationContext());
			AppEventsLogger.activateApp(this.getApplication());
			callbackManager = CallbackManager.Factory.create();
			shareDialog = new ShareDialog(this);
			
			profileTracker = new ProfileTracker()
			{
				@Override protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile)
				{
					// The profile is kept only while isFacebookLoggedIn() passes, and that check
					// also logs out when the token is expired or permissions were declined.
					if(isFacebookLoggedIn())
						AbGActivity.this.currentProfile = currentProfile;
					else
						AbGActivity.this.currentProfile = null;
					onFacebookProfileChanged();
				}
			};
			
			// Setup FacebookCallback
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
			{
				@Override public void onSuccess(LoginResult loginResult)
				{
					// Any declined permission counts as a failure and logs out at once.
					if(AccessToken.getCurrentAccessToken().getDeclinedPermissions().size() > 0)
					{
						setFacebookLogin(false); // Permission required, but declined by the user
						ScreenTools.showToast(AbGActivity.this, "Log in failed - permission denied");
					}
					else
					{
						try
						{
							// Requests id, name and email for the user and then the friends list;
							// both responses are only logged.
							GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
								new GraphRequest.GraphJSONObjectCallback()
								{
									@Override
									public void onCompleted(JSONObject object, GraphResponse response)
									{
										Log.e("LoginActivity", response.toString());
										try
										{
											Log.w("resp-email", object.getString("email"));
										}
										catch(JSONException e)
										{
											e.printStackTrace();
										}
									}
								});
							Bundle parameters = new Bundle();
							parameters.putString("fields", "id,name,email");
							request.setParameters(parameters);
							request.executeAsync();
							
							new GraphRequest(AccessToken.getCurrentAccessToken(),"/"+AccessToken.getCurrentAccessToken().getUserId()+"/friends", null, HttpMethod.GET,
								new GraphRequest.Callback()
								{
									@Override
									public void onCompleted(GraphResponse response)
									{
										try
										{
											Log.w("A", ""+response);
											Log.w("B", ""+response.getJSONObject());
											if(response.getJSONObject() == null)
												return;
											Log.w("C", ""+response.getJSONObject().getJSONArray("data"));
											JSONArray ja = response.getJSONObject().getJSONArray("data");
											for(int i=0;i<ja.length();i++)
											{
												Log.e("Friend " + i, ja.get(i).toString());
											}
										}
										catch(JSONException e)
										{
											e.printStackTrace();
										}

									}
								}
							).executeAsync();
						}
						catch(Exception e) {}
					}
				}
				
				@Override public void onCancel()
				{
					ScreenTools.showToast(AbGActivity.this, "Log in failed");
				}
				
				@Override public void onError(FacebookException exception)
				{
					ScreenTools.showToast(AbGActivity.this, "Log in failed - error");
				}
			});
		}
		catch(NoClassDefFoundError | Exception e){}
	}
	private void onFacebookProfileChanged()
	{
	}
	
	/**
	 * This check has a side effect: a profile whose token is missing, expired or has declined
	 * permissions triggers a logout before it returns false.
	 */
	public boolean isFacebookLoggedIn()
	{
		if(Profile.getCurrentProfile() != null)
		{
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if(accessToken == null || accessToken.isExpired() || accessToken.getDeclinedPermissions().size() > 0)
			{
				setFacebookLogin(false);
				return false;
			}
			return true;
		}
		return false;
	}
	/**
	 * Login uses facebookReadPermissions, and its result returns through callbackManager in
	 * onActivityResult.
	 */
	public void setFacebookLogin(boolean start)
	{
		if(start)
			LoginManager.getInstance().logInWithReadPermissions(this, facebookReadPermissions);
		else
			LoginManager.getInstance().logOut();
	}
	
	public abstract float getScale(boolean forceHighDpiAwareness, android.content.res.Resources res, float screenWidth);
	
	// ----------------------------------------- Subclass must implement these: ------------------------------------
	protected abstract void onGameReady();
	protected abstract void onRankingsUpdated();
	/**
	 * Called on a background thread from syncSnapshot, with content that is never empty.
	 */
	protected abstract void loadSnapshotContent(String content);
	protected abstract boolean shouldLoadSnapshot();
	/**
	 * Called on a background thread; its UTF-8 bytes replace the cloud save.
	 */
	protected abstract String getSaveData();
	/**
	 * A null array skips leaderboard setup in onSignedIn, and a null entry makes
	 * LeaderboardSubmitter throw.
	 */
	protected abstract String[] getLeaderboardIds();
	protected abstract String getIabPublicKey();
	protected abstract Map<String, Object> getRemoteConfigDefaults();
	/**
	 * Returning true keeps the current snapshot; returning false keeps the conflicting one.
	 */
	protected abstract boolean isRemoteSaveNewer(String currentSaveGame, String conflictSaveGame);
	protected abstract void onAchievementsLoaded(AchievementBuffer buff);
	protected abstract void onPurchaseInventoryLoaded(Inventory inv);
	protected abstract ArrayList<String> getIapSkus();
	
	// Reads the player's leaderboard ranks after a score submission and announces a better global rank.
	protected class LeaderboardSubmitter
	{
		private final String[] scoreIds;
		private final HashMap<String, Integer[][]> rankTable; // Ranks per leaderboard id, indexed [time span][collection]
		
		/**
		 * Throws IllegalStateException for a null array or any null id, and gives each id an empty
		 * 3x2 rank array. The given array is stored as it is, not copied.
		 */
		public LeaderboardSubmitter(String[] leaderboardIds)
		{
			if(leaderboardIds == null)
				throw new IllegalStateException();
			for(int i = 0; i < leaderboardIds.length; ++i)
				if(leaderboardIds[i] == null)
					throw new IllegalStateException();
			
			scoreIds = leaderboardIds;
			rankTable = new HashMap<>();
			for(int i = 0; i < scoreIds.length; ++i)
				rankTable.put(scoreIds[i], new Integer[3][2]);
		}
		
		/**
		 * In the background, refreshes ranks for spans 1 and 2 across collections 0 and 1, so slot
		 * [0][*] is never filled here. When announcing, it toasts the [1][0] display rank if that
		 * rank is new or lower than before. For example, a stored rank of 120 and a fresh 95 give
		 * a toast, while a fresh 130 does not. onRankingsUpdated runs afterwards, even after an
		 * error.
		 */
		public void showGlobalRank(final String scoreId, final boolean announceProgress)
		{
			new AsyncTask<Void, Void, Void>()
			{
				@Override protected Void doInBackground(Void... params)
				{
					try
					{
						// The player is matched by display name, because loadScoreRank compares
						// getScoreHolderDisplayName against it.
						String personId = currentPlayer != null ? currentPlayer.getDisplayName() : null;
						if(personId == null)
							return null;
						
						Integer[][] rank = rankTable.get(scoreId);
						if(rank == null)
							return null;
						
						Integer oldTimeScore = rank[1][0];
						for(int span = 1; span <= 2; ++span)
						{
							for(int context = 0; context <= 1; ++context)
							{
								String display = loadScoreRank(rank, scoreId, personId, span, context);
								if(announceProgress && display != null && span == 1 && context == 0)
								{
									Integer updatedScore = rank[1][0];
									if(((oldTimeScore == null && updatedScore != null) || (oldTimeScore != null && updatedScore < oldTimeScore)) && AbGActivity.this == instance)
										ScreenTools.showToastCustom(AbGActivity.this, Html.fromHtml("Your new global ranking: <big><b>" + display + "</b></big>"), true);
								}
							}
						}
					}
					catch(Exception e)
					{
						AnalyticsTools.reportException(getInstance(), e, false);
					}
					onRankingsLoaded();
					return null;
				}
			}.execute();
		}
		private void onRankingsLoaded()
		{
			if(AbGActivity.this == instance)
				AbGActivity.this.onRankingsUpdated();
		}
		/**
		 * Loads one player-centred score with a forced reload. If the score holder's display name
		 * matches, it stores the numeric rank in rank[span][collection] and returns the display
		 * rank; otherwise it returns null and leaves the slot as it was. Status code 3 is accepted
		 * along with success.
		 */
		private String loadScoreRank(Integer[][] rank, String scoreId, String personId, int span, int collection)
		{
			String retVal = null;
			very:
			{
				// When signed out, breaking out of the block skips the load and returns null.
				if(!isSignedIn())
					break very;
				PendingResult<Leaderboards.LoadScoresResult> pendingResult = com.google.android.gms.games.Games.Leaderboards.loadPlayerCenteredScores(googleApiClient, scoreId, span, collection, 1, true);
				Leaderboards.LoadScoresResult leaderboardResult = pendingResult.await();
				if(leaderboardResult.getStatus().isSuccess() || leaderboardResult.getStatus().getStatusCode() == 3)
				{
					LeaderboardScoreBuffer lsb = leaderboardResult.getScores();
					if(lsb != null)
					{
						for(int z = 0; z < lsb.getCount(); ++z)
						{
							LeaderboardScore score = lsb.get(z);
							if(score == null)
								continue;
							if(score.getScoreHolderDisplayName().equals(personId))
							{
								rank[span][collection] = (int)score.getRank();
								retVal = score.getDisplayRank();
							}
						}
					}
					lsb.release();
				}
				leaderboardResult.release();
			}
			return retVal;
		}
	}
}
