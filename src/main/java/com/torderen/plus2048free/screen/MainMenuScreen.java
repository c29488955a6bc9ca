package com.torderen.plus2048free.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.torderen.GDialog;
import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.plus2048free.Dialogs2048;
import com.torderen.plus2048free.GameProgress;
import com.torderen.plus2048free.GameResources;
import com.torderen.plus2048free.ScreenFactory;
import com.torderen.plus2048free.ScreenFactory.ScreenName;
import com.torderen.plus2048free.state.GameMechanics.Mode;
import com.torderen.screen.DialogOverlayScreen;
import com.torderen.tool.AppUtils;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.CanvasHelper;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.drawable.BitmapButton;
import com.torderen.tool.geometry.Point;

import java.util.ArrayList;

/**
 * Main menu: the title, a grid with one icon per game mode (its best score below it and a golden
 * check once solved), the play button for the selected mode, and the settings, achievements and
 * Play Games icons. Coming back from a game it offers an interstitial through the host's
 * play-time gate and, after a solved mode, the rate dialog. Back here finishes the activity
 * (AbGActivity has no history below the menu).
 */
public class MainMenuScreen extends DialogOverlayScreen implements ScreenFactory.Refreshable {
	/**
	 * Mode i sits in column i % COLUMNS and row i / COLUMNS, in the order of Mode.values().
	 */
	private static final int COLUMNS = 4;

	private final GameHost host;
	private final GameProgress gameData;
	private final GameResources engineResources;
	private final Mode[] modes;
	/**
	 * Set by touches and host callbacks and cleared by drawContent, which repaints only while it
	 * is set or a redraw is forced.
	 */
	private volatile boolean needsRedraw;
	private volatile boolean signedIn;
	/**
	 * Set when the rate dialog is due; the next update queues it, after any interstitial closed.
	 */
	private volatile boolean ratePending;
	/**
	 * Time the play button last started a game, -1 once its return was handled.
	 */
	private long playStartTime = -1;
	private Mode selectedMode;
	private Canvas canvas;

	// Visual resources
	private final Paint scorePaint;
	private final float scoreBaseline;
	private final Paint framePaint;
	private final Paint dimmedPaint;
	private final float titleY;
	private final float cellSize;
	private final float[] modeX, modeY, modeScales;
	private final Bitmap[] modeIcons;
	private final float checkScale;
	private final RectF frameRect = new RectF();

	private final BitmapButton[] modeButtons;
	private final BitmapButton playButton;
	private final BitmapButton settingsButton;
	private final BitmapButton achievementsButton;
	private final BitmapButton gamesButton;
	private final BitmapButton[] buttons;

	public MainMenuScreen(GameHost host) {
		super(host);
		this.host = host;
		gameData = host.getGame();
		engineResources = GameResources.getInstance();
		modes = Mode.values();
		final float density = engineResources.scale;
		final int width = ScreenTools.screenWidth;
		final int height = ScreenTools.screenHeight;
		final int color = 0xff766d64;

		scorePaint = BitmapTools.createScaledPaint(12, density,
				Paint.Align.CENTER, color, engineResources.defaultFont);
		scoreBaseline = BitmapTools.getTextHeight(scorePaint);
		scorePaint.setAlpha(222);

		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(color);
		framePaint.setStrokeWidth(1.5f * density);

		dimmedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dimmedPaint.setAlpha(120);

		titleY = height * 0.14f;

		// Modes sit in rows of COLUMNS cells across 90% of the width, each row one cell plus two
		// score lines high.
		cellSize = width * 0.9f / COLUMNS;
		// Example: on a 360 px wide screen cellSize is 81; with a 13.2 px score text rowPitch is
		// 107.4.
		final float rowPitch = cellSize + scorePaint.getTextSize() * 2.0f;
		final float gridTop = height * 0.28f;
		modeX = new float[modes.length];
		modeY = new float[modes.length];
		modeScales = new float[modes.length];
		modeIcons = new Bitmap[modes.length];
		modeButtons = new BitmapButton[modes.length];
		for (int i = 0; i < modes.length; i++) {
			// Example at 360 x 640: columns centre at 58.5, 139.5, 220.5 and 301.5; the first row
			// centres at 179.2 + 40.5 = 219.7 and the second at 327.1.
			modeX[i] = width * 0.05f + cellSize * (i % COLUMNS + 0.5f);
			modeY[i] = gridTop + rowPitch * (i / COLUMNS) + cellSize / 2.0f;
			modeIcons[i] = getModeIcon(modes[i]);
			// The icon's longer side fills 80% of the cell, whatever the icon's aspect.
			modeScales[i] = cellSize * 0.8f
					/ Math.max(modeIcons[i].getWidth(), modeIcons[i].getHeight());
			// Copied to a final local so that each button's callback keeps its own mode.
			final Mode mode = modes[i];
			modeButtons[i] = new BitmapButton(new Point(modeX[i], modeY[i]),
					cellSize, cellSize, new GameHost.Callback() {
						@Override
						public void run() {
							gameData.playClickSound();
							selectedMode = mode;
						}
					});
		}
		// The check is drawn 30% of a cell wide.
		checkScale = cellSize * 0.3f / engineResources.checkGolden.getWidth();

		playButton = new BitmapButton(new Point(width / 2, height * 0.74f),
				engineResources.playButton, engineResources.playButtonPressed,
				false, new GameHost.Callback() {
					@Override
					public void run() {
						gameData.playClickSound();
						// Starts whichever mode was last tapped; initContent ensures one is always
						// selected.
						gameData.setCurrentMode(selectedMode);
						gameData.resetSession();
						// initContent compares the last solved time against this to tell whether
						// this game solved a mode.
						playStartTime = System.currentTimeMillis();
						host.setScreen(ScreenName.PLAY);
					}
				}, 1.0f, 1.0f);

		final float iconsY = height * 0.89f;
		settingsButton = new BitmapButton(new Point(width * 0.25f, iconsY),
				engineResources.settingsIcon, null, true, new GameHost.Callback() {
					@Override
					public void run() {
						gameData.playClickSound();
						host.setScreen(ScreenName.SETTINGS);
					}
				}, 1.4f, 1.4f);
		achievementsButton = new BitmapButton(new Point(width * 0.5f, iconsY),
				engineResources.achievementIcon, null, true, new GameHost.Callback() {
					@Override
					public void run() {
						gameData.playClickSound();
						host.setScreen(ScreenName.ACHIEVEMENTS);
					}
				}, 1.4f, 1.4f);
		gamesButton = new BitmapButton(new Point(width * 0.75f, iconsY),
				engineResources.signedOutIcon, null, true, new GameHost.Callback() {
					@Override
					public void run() {
						gameData.playClickSound();
						// Signs out when signed in, else in; the icon follows host.isSignedIn()
						// once the host reports back.
						host.signIn(!signedIn, false, new GameHost.Callback() {
							@Override
							public void run() {
								refresh();
							}
						});
					}
				}, 1.4f, 1.4f);

		buttons = new BitmapButton[] { playButton, settingsButton,
				achievementsButton, gamesButton };
	}

	private Bitmap getModeIcon(Mode mode) {
		switch (mode) {
		case GRID_RECT_3:
			return engineResources.gridModeThreeIcon;
		case GRID_RECT_4_CORNERS:
			return engineResources.gridModeFourCornersIcon;
		case GRID_RECT_5:
			return engineResources.gridModeFiveIcon;
		case GRID_RECT_5_MIDDLE:
			return engineResources.gridModeFiveMiddleIcon;
		case GRID_RECT_6:
			return engineResources.gridModeSixIcon;
		case GRID_HEX_3:
			return engineResources.hexModeThreeIcon;
		case GRID_HEX_5:
			return engineResources.hexModeFiveIcon;
		default:
			return engineResources.gridModeFourIcon;
		}
	}

	@Override
	public void initContent() {
		needsRedraw = true;
		signedIn = host.isSignedIn();
		for (BitmapButton button : modeButtons)
			button.setPressed(false);
		for (BitmapButton button : buttons)
			button.setPressed(false);
		// Kept across entries; the first entry takes the current mode, or GRID_RECT_4 when there
		// is none.
		if (selectedMode == null)
			selectedMode = (gameData.getCurrentMode() != null ? gameData
					.getCurrentMode() : Mode.GRID_RECT_4);

		// The host names the screen left last; a game started here is followed up only once, as
		// a pause and resume enter this screen again.
		if (host.getPreviousScreen() == ScreenName.PLAY && playStartTime != -1) {
			// Only a solve at or after this game's start counts, so an earlier solve does not
			// bring the rate dialog again.
			final boolean solved = gameData.getLastSolvedTime() >= playStartTime;
			// Cleared before anything else, so that a later entry after a pause or a sync does not
			// follow the same game up twice.
			playStartTime = -1;
			final GameHost.Callback afterAd = new GameHost.Callback() {
				@Override
				public void run() {
					// This only marks the dialog as due; updateContent queues it.
					ratePending = solved;
					needsRedraw = true;
				}
			};
			// afterAd runs here only when no interstitial is due or tryRunAction returns false;
			// otherwise it is left to the host.
			if (!gameData.shouldShowInterstitial() || !host.tryRunAction(afterAd))
				afterAd.run();
		}
	}

	/**
	 * Queues the rate dialog with the bear unless the game was rated already.
	 */
	private void offerRating() {
		AppUtils.runIfNotRated(new GameHost.Callback() {
			@Override
			public void run() {
				showDialog(new Dialogs2048.IconDialog("Later", "Rate",
						new GameHost.Callback() {
							@Override
							public void run() {
								GDialog.getInstance().hide(false, false);
							}
						}, new GameHost.Callback() {
							@Override
							public void run() {
								GDialog.getInstance().hide(false, false);
								AppUtils.openRatingPage(host);
							}
						}, null));
			}
		});
	}

	@Override
	public void updateContent(double dt) {
		// Cleared first, so the dialog is offered once per due mark.
		if (ratePending) {
			ratePending = false;
			offerRating();
		}
		ArrayList<GRendererView.EventsHandler.TouchEvent> events = host.getEvents().pollTouchEvents();
		// Key events are discarded; back is handled by the host.
		host.getEvents().clearKeys();
		for (GRendererView.EventsHandler.TouchEvent event : events) {
			// Every event goes to every button, and any button that handles it forces a redraw.
			for (BitmapButton button : modeButtons) {
				if (button.onTouch(event))
					needsRedraw = true;
			}
			for (BitmapButton button : buttons) {
				if (button.onTouch(event))
					needsRedraw = true;
			}
		}
	}

	@Override
	public boolean drawContent(double dt, Bitmap frameBuffer, boolean isForce) {
		// Made once over the first frame buffer and reused; a later buffer is not wrapped again.
		if (canvas == null)
			canvas = new Canvas(frameBuffer);
		if (!needsRedraw && !isForce)
			return false;
		needsRedraw = false;

		CanvasHelper.fillCanvas(canvas, engineResources.bgTexturePaint);
		CanvasHelper.drawBitmapCentered(canvas, engineResources.titleImage,
				ScreenTools.screenWidth / 2, titleY, null);

		// Example: with an 81 px cell, half is 38.07 and the check sits 26.6 px right of and above
		// the icon centre.
		final float half = cellSize * 0.47f;
		for (int i = 0; i < modes.length; i++) {
			final boolean selected = (modes[i] == selectedMode);
			if (selected) {
				// The frame reaches below the icon so that it encloses the score line.
				frameRect.set(modeX[i] - half, modeY[i] - half, modeX[i] + half,
						modeY[i] + half + scorePaint.getTextSize() * 1.6f);
				canvas.drawRoundRect(frameRect, half * 0.15f, half * 0.15f, framePaint);
			}
			CanvasHelper.drawBitmapScaled(canvas, modeIcons[i], modeX[i], modeY[i],
					modeScales[i], selected ? null : dimmedPaint);
			if (gameData.isModeSolved(modes[i])) {
				CanvasHelper.drawBitmapScaled(canvas, engineResources.checkGolden,
						modeX[i] + half * 0.7f, modeY[i] - half * 0.7f, checkScale, null);
			}
			final int best = gameData.getModeScore(modes[i]);
			// A best of zero or less shows "-".
			canvas.drawText(best > 0 ? "BEST " + best : "-", modeX[i], modeY[i]
					+ half + scorePaint.getTextSize() * 0.7f + scoreBaseline, scorePaint);
		}

		// The icon follows the cached signedIn, which only initContent and refresh update.
		gamesButton.setNormalBitmap(signedIn ? engineResources.signedInIcon
				: engineResources.signedOutIcon);
		for (BitmapButton button : buttons)
			button.draw(canvas);
		return true;
	}

	/**
	 * Re-reads the sign-in state and redraws; the host calls it after sign-in and achievement
	 * sync.
	 */
	@Override
	public void refresh() {
		signedIn = host.isSignedIn();
		needsRedraw = true;
	}

	@Override
	public void onHide(boolean quitting) {
	}

	@Override
	public ScreenName getScreenName() {
		return ScreenName.MAIN_MENU;
	}

}
