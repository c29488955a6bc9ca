/*
 * Shows five setting rows, one per SettingItem, each with a label, a description and an icon
 * button, painted onto the game-loop bitmap. Parallel string, key and default arrays are indexed
 * by the enum's ordinal, and the constructor checks that their lengths match. The first four rows
 * flip boolean preferences and store them at once. The last row asks the host to sign in or out
 * and takes its state from host.isSignedIn() when the host calls back. update passes touches to
 * the buttons and flags a repaint; draw repaints only when flagged or while banner animations run,
 * setting each button's bitmap from toggles first.
 */
package com.torderen.plus2048free.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.plus2048free.GActivity;
import com.torderen.plus2048free.GameProgress;
import com.torderen.plus2048free.GameResources;
import com.torderen.plus2048free.ScreenFactory.ScreenName;
import com.torderen.screen.AbGameScreen;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.CanvasHelper;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.TimedCallbackQueue;
import com.torderen.tool.geometry.Point;
import com.torderen.tool.drawable.AnimationLayer;
import com.torderen.tool.drawable.BitmapButton;
import com.torderen.tool.drawable.MessageBanner;

import java.util.ArrayList;

public class SettingsScreen extends AbGameScreen {
	/**
	 * The enum's order gives the index into every parallel array below, and into toggles and
	 * buttons.
	 */
	private enum SettingItem {
		UNDO, AUTOMOVE, SOUND, TIME, GGAMES;
	}

	private final String[] labels = { "Undo button", "Auto-move button",
			"Sound", "Show timer", "Sign out of Google Games" };
	/**
	 * Only the sign-in row has a non-null entry. draw shows it instead of the normal label when
	 * that row's toggle is false.
	 */
	private final String[] signInLabels = { null, null, null, null,
			"Sign in Google Play Games" };
	/**
	 * draw uses the disabled text whenever a toggle is false and the disabled entry is non-null,
	 * and this one otherwise. The empty last entry makes a signed-in row show its label alone.
	 */
	private final String[] enabledDescriptions = { "Undo button is enabled.",
			"Auto-move button is enabled.", "Sound is on.", "Timer is on.", "" };
	private final String[] disabledDescriptions = {
			"Undo button is disabled.", "Auto-move button is disabled.",
			"Sound is off.", "Timer is off.", "Save progress. Unlock achievements." };
	private final String[] offStatus = { "Undo DISABLED",
			"Auto-move DISABLED", "Sound OFF", "Timer OFF", "Signed out." };
	private final String[] onStatus = { "Undo ENABLED", "Auto-move ENABLED",
			"Sound ON", "Timer ON", "Signing in ..." };

	private final GameHost host;
	private final GameProgress gameData;
	private final GameResources engineResources;
	/**
	 * Set by touches, animations, onEnter and the sign-in callback; draw clears it after
	 * repainting.
	 */
	private volatile boolean needsRedraw;
	private Canvas canvas;

	// Visual resources
	private final float density;
	private final AnimationLayer animator;
	private final TimedCallbackQueue clock;
	private final int color;
	private final Paint strokePaint;
	private final Paint gridPaint;
	private final Paint titlePaint;
	private final float titleBaseline;
	private final Paint labelPaint;
	private final float labelBaseline;
	private final Paint descPaint;
	private final float descBaseline;
	private final float iconSize;
	private final float rowHeight;
	private final float rowsTop;
	private final MessageBanner messageBanner;
	/**
	 * Per-row state indexed by SettingItem ordinal: stored preference values for the first four
	 * rows and the signed-in state for GGAMES.
	 */
	private final boolean[] toggles;
	private final Point titlePoint;
	private final float[] rowBottoms;
	private final float buttonOffset;
	private final BitmapButton[] buttons;

	// Settings data.
	private final String[] prefKeys = { "prefUndoEnabled",
			"prefAutoMoveEnabled", "prefSoundEnabled", "prefShowTimer", null };
	private final Boolean[] defaults = { true, true, true, false, null };
	/**
	 * The last sign-in state read from the host. A click on the sign-in row chooses sign-in or
	 * sign-out from it.
	 */
	private boolean signedIn;

	public SettingsScreen(GameHost host) {

		// Game data.
		this.host = host;
		gameData = host.getGame();
		engineResources = GameResources.getInstance();
		needsRedraw = false;

		// Visual elements.
		density = engineResources.scale;
		animator = new AnimationLayer();
		clock = new TimedCallbackQueue();

		color = 0xff766d64;
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(color);
		strokePaint.setAlpha(179);
		strokePaint.setStrokeWidth(0.5f * density);

		gridPaint = new Paint(strokePaint);
		gridPaint.setColor(color);
		gridPaint.setAlpha(138);

		titlePaint = BitmapTools.createScaledPaint(24, density,
				Paint.Align.CENTER, color, engineResources.defaultFont);
		titleBaseline = BitmapTools.getTextHeight(titlePaint);
		titlePaint.setAlpha(222);

		labelPaint = BitmapTools.createScaledPaint(16, density,
				Paint.Align.LEFT, color, engineResources.defaultFont);
		labelBaseline = BitmapTools.getTextHeight(labelPaint);
		labelPaint.setAlpha(222);

		descPaint = BitmapTools.createScaledPaint(12, density,
				Paint.Align.LEFT, color, engineResources.defaultFont);
		descBaseline = BitmapTools.getTextHeight(descPaint);
		descPaint.setAlpha(179);

		final int numSettings = SettingItem.values().length;

		// Each parallel array must have one entry per SettingItem, because all are indexed by
		// ordinal. A mismatch stops construction.
		if (labels.length != numSettings
				|| signInLabels.length != numSettings
				|| enabledDescriptions.length != numSettings
				|| disabledDescriptions.length != numSettings
				|| prefKeys.length != numSettings
				|| defaults.length != numSettings
				|| onStatus.length != numSettings
				|| offStatus.length != numSettings)
			throw new IllegalStateException("Array lengths are inconsistent.");

		iconSize = engineResources.checkboxBaseSize;
		rowHeight = iconSize * 2.5f;
		// The rows are centred vertically. With screenHeight 1000 and iconSize 40, rowHeight is
		// 100, rowsTop is 250 and rowBottoms run from 350 to 750.
		rowsTop = ((ScreenTools.screenHeight / 2) - numSettings * 0.5f
				* rowHeight);

		final Paint bannerPaint = BitmapTools.createScaledPaint(14, density,
				Paint.Align.CENTER, 0xff9e978d, engineResources.defaultFont);
		messageBanner = new MessageBanner(animator, bannerPaint, new Point(
				ScreenTools.screenWidth / 2, rowsTop - bannerPaint.getTextSize()),
				20.0f * density);

		toggles = new boolean[numSettings];
		for (int i = 0; i < toggles.length; i++) {
			// Rows without a pref key keep false here. The sign-in row is set from
			// host.isSignedIn() in onEnter.
			if (prefKeys[i] != null && defaults[i] != null)
				toggles[i] = gameData.getPrefs().getBoolean(prefKeys[i], defaults[i]);
		}

		// The title sits above the banner, which sits one banner text height above the first row.
		titlePoint = new Point(ScreenTools.screenWidth / 2, rowsTop
				- bannerPaint.getTextSize() - titlePaint.getTextSize() * 1.2f);

		rowBottoms = new float[numSettings];
		for (int i = 0; i < rowBottoms.length; i++) {
			rowBottoms[i] = rowsTop + rowHeight * (i + 1);
		}

		// Buttons sit buttonOffset right of centre, and labels start the same distance left of it.
		// With width 1000 and iconSize 40 that distance is 350, giving x 850 for buttons and 150
		// for labels.
		buttonOffset = ScreenTools.screenWidth * 0.5f * 0.66f + iconSize / 2.0f;
		buttons = new BitmapButton[numSettings];
		for (int i = 0; i < buttons.length; i++) {
			Point center = new Point((ScreenTools.screenWidth / 2)
					+ buttonOffset, rowsTop + i * rowHeight + rowHeight / 2.0f);

			switch (SettingItem.values()[i]) {
			case GGAMES: { // Google Play Games sign-in toggle
				buttons[i] = new BitmapButton(center,
						engineResources.settingGoogleSignedOutIcon, null, true,
						null, 500f, rowHeight
								/ engineResources.settingGoogleSignedOutIcon
										.getHeight());
				final int index = i;
				buttons[i].setOnClickCallback(new GameHost.Callback() {
					@Override
					public void run() {
						gameData.playClickSound();
						// Until the request completes, the row keeps the current state. The banner
						// shows "Signed out." when signing out and "Signing in ..." otherwise, and
						// the host is asked for the opposite state.
						toggles[index] = signedIn;
						String message = (signedIn ? offStatus[index]
								: onStatus[index]);
						if (message != null)
							messageBanner.show(message);
						host.signIn(!signedIn, false, new GameHost.Callback() {
							@Override
							public void run() {
								// The real state comes only from host.isSignedIn() after sign-in or
								// sign-out completes. needsRedraw is volatile because this
								// callback may run outside the game loop.
								toggles[index] = signedIn = host.isSignedIn();
								// The host must be a GActivity for the achievement call that
								// follows, or the cast throws.
								needsRedraw = true;

								((GActivity) host)
										.unlockSignInAchievement();
							}
						});
					}
				});
				break;
			}
			default:
				buttons[i] = new BitmapButton(center,
						(toggles[i] ? engineResources.checkboxOnIcon
								: engineResources.checkboxOffIcon),
						engineResources.checkboxOffIcon, true, null, 500f,
						rowHeight / engineResources.checkboxOnIcon.getHeight());
				if (prefKeys[i] != null && defaults != null) {
					final int index = i;
					buttons[i].setOnClickCallback(new GameHost.Callback() {
						@Override
						public void run() {
							gameData.playClickSound();
							// Flips the toggle, persists it under the row's key, then announces
							// the new state on the banner.
							toggles[index] = !toggles[index];
							gameData.getPrefs().putBoolean(prefKeys[index],
									Boolean.valueOf(toggles[index]));
							String message = (toggles[index] ? onStatus[index]
									: offStatus[index]);
							if (message != null)
								messageBanner.show(message);
						}
					});
				}
				break;
			}
		}
	}

	// The method is called by the game loop when it's time to update logic
	// parameters.
	@Override
	public void update(double time) {

		// Poll input events.
		ArrayList<GRendererView.EventsHandler.TouchEvent> events = host.getEvents().pollTouchEvents();
		host.getEvents().clearKeys(); // ignored

		// Motion events.
		if (events.size() > 0) {
			// Each event goes to every button, and any button that reports handling the touch
			// triggers a repaint.
			for (GRendererView.EventsHandler.TouchEvent event : events) {
				for (int i = 0; i < buttons.length; i++) {
					if (buttons[i] != null && buttons[i].onTouch(event))
						needsRedraw = true;
				}
			}
		}
	}

	// The method is called by the game loop when it's time to update the
	// screen.
	@Override
	public boolean draw(double time, Bitmap bitmap) {
		if (canvas == null)
			canvas = new Canvas(bitmap);
		clock.advance(time);
		if (!animator.isEmpty())
			needsRedraw = true;
		if (needsRedraw) {
			CanvasHelper.fillCanvas(canvas, engineResources.bgTexturePaint);

			// Banner animations are drawn over the background and under the buttons and text drawn
			// afterwards.
			animator.update(time, canvas);

			// Button bitmaps are refreshed from toggles on every repaint, so click callbacks only
			// need to change toggles and set needsRedraw.
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i] != null && prefKeys[i] != null
						&& defaults[i] != null) {
					buttons[i].setNormalBitmap(toggles[i] ? engineResources.checkboxOnIcon
							: engineResources.checkboxOffIcon);
				}
			}
			// The sign-in row gets its own pair of icons.
			buttons[SettingItem.GGAMES.ordinal()]
					.setNormalBitmap(toggles[SettingItem.GGAMES.ordinal()] ? engineResources.settingGoogleSignedInIcon
							: engineResources.settingGoogleSignedOutIcon);

			float lineLeft = ScreenTools.screenWidth * 0.08f;
			float lineRight = ScreenTools.screenWidth * 0.92f;
			float lineLeftGrid = ScreenTools.screenWidth * 0.08f;
			float lineRightGrid = ScreenTools.screenWidth * 0.92f;

			CanvasHelper.drawBitmapCentered(canvas,
					engineResources.separatorLine,
					ScreenTools.screenWidth / 2, rowsTop,
					null);

			// A separator is drawn at the top of the first row, then a grid line under each row.
			for (int i = 0; i < rowBottoms.length; i++) {
				canvas.drawLine(lineLeftGrid, rowBottoms[i], lineRightGrid,
						rowBottoms[i], gridPaint);
			}

			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i] != null) {
					buttons[i].draw(canvas);
				}
			}

			canvas.drawText("- SETTINGS -", titlePoint.x, titlePoint.y
					+ titleBaseline, titlePaint);

			final float vOffset = labelPaint.getTextSize() * 0.6f;
			for (int i = 0; i < labels.length; i++) {
				final float left = ((ScreenTools.screenWidth / 2) - buttonOffset);
				final float center = (rowsTop + i * rowHeight + rowHeight / 2.0f);
				// Only the sign-in row has a sign-in label, so the other rows always show
				// labels[i].
				final String label = (!toggles[i] && signInLabels[i] != null ? signInLabels[i]
						: labels[i]);
				final String desc = (!toggles[i] && disabledDescriptions[i] != null ? disabledDescriptions[i]
						: enabledDescriptions[i]);
				// An empty description centres the label on the row. Otherwise the label and
				// description sit vOffset above and below the row's centre.
				if (desc == null || desc.length() == 0) {
					canvas.drawText(label, left, center + labelBaseline,
							labelPaint);
				} else {
					canvas.drawText(label, left, center - vOffset
							+ labelBaseline, labelPaint);
					canvas.drawText(desc, left, center + vOffset + descBaseline,
							descPaint);
				}
			}

			needsRedraw = false;
			return true;
		}
		return false;
	}

	@Override
	public void onEnter() {
		needsRedraw = true;
		animator.clear();
		clock.clearCallbacks();

		// Refresh buttons.
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] != null) {
				// Clears any pressed state left over from the last visit.
				buttons[i].setPressed(false);
			}
		}

		// The sign-in state is re-read from the host on each entry, because it is not stored in
		// preferences.
		signedIn = host.isSignedIn();
		toggles[SettingItem.GGAMES.ordinal()] = signedIn;
	}

	/**
	 * Preference toggles are saved when clicked, so nothing is stored on hide.
	 */
	@Override
	public void onHide(boolean quitting) {
	}

	@Override
	public ScreenName getScreenName() {
		return ScreenName.SETTINGS;
	}

}
