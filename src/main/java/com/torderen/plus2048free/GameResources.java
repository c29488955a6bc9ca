/*
 * Loads every font, bitmap, paint and sound the game draws or plays once, and shares them through
 * one static instance. initialize builds the instance on its first call and getInstance hands it
 * out, throwing until a build has finished. The constructor works out the screen flags and the
 * size multiplier first, because each later bitmap size, shadow offset and blur radius is derived
 * from it. It then creates the paints, sets their alphas and blurs, computes the pixel offsets,
 * and ends with a memory probe that allocates two full-screen bitmaps and frees them.
 */
package com.torderen.plus2048free;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;

import com.torderen.AbGActivity;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.ScreenTools;

import java.io.IOException;

// One-time loaded assets, shared as a singleton.
public class GameResources {
	/**
	 * Null until a call to initialize has built the instance; getInstance throws while it is null.
	 */
	private static GameResources instance = null;
	
	/**
	 * Source of the font and sound files opened by the constructor.
	 */
	private final AssetManager assets;
	/**
	 * Multiplier passed to nearly every bitmap load and offset below. It equals boostedScale on
	 * screens taller than 1.66 times their width, and otherwise is capped at screenHeight / 531.2.
	 */
	public final float scale;

	/**
	 * Taken from activity.getScale(false); it decides isTablet.
	 */
	@Deprecated
	public final float densityScale;
	/**
	 * Taken from activity.getScale(true); scale starts from this value.
	 */
	@Deprecated
	public final float boostedScale;

	/**
	 * Screen flags fixed at construction and never recomputed, so a later change in screen size is
	 * not reflected.
	 */
	public final boolean isMidAspect;
	public final boolean isTablet;
	public final boolean isLargeScreen;
	public final boolean isXLargeScreen;

	// Scale for the ADS_SHOWN screen type
	public final float adsShownMargin;

	// Scale for the ADS_NEVER_SHOWN screen type
	public final float adsHiddenMargin;

	// Scale of height relative to 800 pixels
	public final float heightScale;

	// Fonts
	public final Typeface komtxtFont;
	public final Typeface headingFont;
	public final Typeface handwritingFont;
	public final Typeface bodyFont;
	public final Typeface boldBodyFont;
	public final Typeface defaultFont;

	// Achievement icons
	public final Bitmap trophyIcon;
	/**
	 * Both arrays follow the order of achievementIconIds, so index i in either array is the same
	 * drawable at a different base size.
	 */
	public final Bitmap[] achievementIcons;
	public final int achievementIconSize;
	public final Bitmap[] achievementIconsLarge;
	public final int achievementIconLargeSize;

	// Launcher icon
	public final Bitmap launcherIcon;
	public final Bitmap googleGamesIcon;
	public final Bitmap googleAchievementsIcon;

	// Title images, buttons and icons
	public final Bitmap titleImage;

	public final Bitmap playButton;
	public final Bitmap playButtonPressed;

	public final Bitmap settingsIcon;
	public final Bitmap achievementIcon;
	public final Bitmap signedInIcon;
	public final Bitmap signedOutIcon;
	public final Bitmap newAchIndicator;
	public final Bitmap checkGolden;

	public final Bitmap resetIcon;
	public final Bitmap resetIconPressed;

	public final Bitmap undoIcon;
	public final Bitmap undoIconPressed;
	public final Bitmap undoIconDisabled;

	public final Bitmap musicOnIcon;
	public final Bitmap musicOffIcon;

	/**
	 * Positions follow the tables in the constructor: right, left, up, down for the four-entry
	 * arrays, and right, left, upright, downleft, upleft, downright for the six-entry arrays.
	 */
	public final Bitmap[] autoMoveIcons, autoMove6Icons;
	public final Bitmap[] autoMoveIconsPressed, autoMove6IconsPressed;
	public final Bitmap[] autoMoveIconsDisabled, autoMove6IconsDisabled;

	// Decorations for tiles
	public final Bitmap tile256Badge;
	public final Bitmap tile2048Badge;
	public final Bitmap tile8192Badge;

	public final Bitmap hexTile256Badge;
	public final Bitmap hexTile4096Badge;

	// Game decorations
	public final Bitmap shineImage;

	// Introduction page's picture
	public final Bitmap introImage;

	// Icons for different game modes
	public final Bitmap gridModeThreeIcon;
	public final Bitmap gridModeFourIcon;
	public final Bitmap gridModeFourCornersIcon;
	public final Bitmap gridModeFiveIcon;
	public final Bitmap gridModeFiveMiddleIcon;
	public final Bitmap hexModeThreeIcon;
	public final Bitmap hexModeFiveIcon;
	public final Bitmap gridModeSixIcon;

	// checkboxes
	public final int checkboxBaseSize;
	public final Bitmap checkboxOnIcon;
	public final Bitmap checkboxOffIcon;

	public final Bitmap settingGoogleSignedInIcon;
	public final Bitmap settingGoogleSignedOutIcon;

	// Separator line
	public final Bitmap separatorLine;

	// Rate us Bear
	public final Bitmap rateUsBear;

	// Orange-gold texture paint
	public final Paint texturedPaint;

	// Simple black/white filled paint
	public final Paint whitePaint;
	public final Paint blackPaint;

	// Background texture paint
	public final Paint bgTexturePaint;

	// Semi-transparent dark overlay paint
	public final Paint dimPaint;

	// Sound effects
	public final BitmapTools.SoundEffect clickSound;
	public final BitmapTools.SoundEffect errorSound;
	public final BitmapTools.SoundEffect coinsSound;

	// Background music
	public final BitmapTools.MusicTrack backgroundMusic;

	// Paints for shadows
	public final Paint shadowPaintTiny, shadowPaintSmall, shadowPaintSmallMid, shadowPaintMedium,
			shadowPaintMediumLarge, shadowPaintLarge, shadowPaintHuge;

	/**
	 * Seven sizes like the shadow paints; SmallMid and MediumLarge take the average of the
	 * neighbouring table entries instead of reading their own.
	 */
	public final Paint glowPaintTiny, glowPaintSmall, glowPaintSmallMid, glowPaintMedium,
			glowPaintMediumLarge, glowPaintLarge, glowPaintHuge;

	// Offsets for shadows
	public final int shadowOffsetTiny, shadowOffsetSmall, shadowOffsetMedium, shadowOffsetLarge, shadowOffsetHuge,
			shadowOffsetSmallMid, shadowOffsetMediumLarge;

	/**
	 * Pixel offsets for the glows, already multiplied by scale and rounded.
	 */
	public final int glowOffsetTiny, glowOffsetSmall, glowOffsetMedium, glowOffsetLarge, glowOffsetHuge,
			glowOffsetSmallMid, glowOffsetMediumLarge;

	// Alphas, offsets, radii for Tiny/Small/Medium/Large/Huge in shadows and glows
	private final static float[] SHADOW_ALPHAS = { 0.12f, 0.16f, 0.19f, 0.25f, 0.30f };
	/**
	 * Each table is indexed 0 to 4 as Tiny, Small, Medium, Large, Huge. Offsets and radii are
	 * multiplied by scale, and alphas by 255.
	 */
	private final static int[] SHADOW_OFFSETS = { 1, 3, 10, 14, 19 };
	private final static float[] SHADOW_RADII = { 1.5f, 3.0f, 10.0f, 14.0f, 19.0f };

	/**
	 * Glow alphas stay between 0.22 and 0.24 across the sizes, while the glow offsets and radii
	 * grow more slowly than the shadow values.
	 */
	private final static float[] GLOW_ALPHAS = { 0.24f, 0.23f, 0.23f, 0.220f, 0.22f };
	private final static int[] GLOW_OFFSETS = { 1, 3, 6, 10, 15 };
	private final static float[] GLOW_RADII = { 1.0f, 3.0f, 3.0f, 5.0f, 6.0f };

	/**
	 * The order matters here: scale is set before any load, the paints are created before
	 * applyPaintStyles, and the offsets come after scale.
	 */
	private GameResources(AbGActivity activity) {
		// Requests a collection before the bulk of the bitmap allocations.
		System.gc();
		assets = activity.getAssets();
		Resources res = activity.getResources();

		// set scale, scale proportions...
		boostedScale = activity.getScale(true);
		densityScale = activity.getScale(false);
		// Divides as doubles so the ratio keeps its fraction; 1920 / 1080 gives about 1.778.
		float screenAspectRatio = (float) ((double) ScreenTools.screenHeight / (double) ScreenTools.screenWidth);
		// Strict bounds on both ends: 1280 / 800 = 1.6 and 1920 / 1080 ≈ 1.7778 both pass, while
		// 2340 / 1080 ≈ 2.17 fails.
		isMidAspect = ((screenAspectRatio > 1.28) && (screenAspectRatio < 1.77917));

		// Tablet: at least 600 scaled units wide
		isTablet = ScreenTools.screenWidth / densityScale >= 600;
		isLargeScreen = ScreenTools.screenWidth * ScreenTools.screenHeight > 1200000; // 1200000 < totalPixels
		isXLargeScreen = ScreenTools.screenWidth * ScreenTools.screenHeight > 2500000; // 2500000 < totalPixels

		// For tall screens, use the full long side scale as a base pixel.
		scale = screenAspectRatio > 1.66f ? boostedScale : Math.min(boostedScale,
				ScreenTools.screenHeight / 531.2f);
		final float scale = this.scale;

		final float shortestScreenSide = (float) Math.min(ScreenTools.screenWidth, ScreenTools.screenHeight / 1.67);
		adsShownMargin = ScreenTools.getScale(ScreenTools.ScreenType.ADS_SHOWN);
		adsHiddenMargin = ScreenTools.getScale(ScreenTools.ScreenType.ADS_NEVER_SHOWN);
		// A 1920-pixel-tall screen gives 2.4.
		heightScale = ScreenTools.screenHeight / 800f;

		// Fonts
		komtxtFont = Typeface.createFromAsset(assets, "KOMTXT__.ttf");
		headingFont = Typeface.createFromAsset(assets, "PhillySans.otf");
		handwritingFont = Typeface.createFromAsset(assets, "Quikhand.ttf");
		bodyFont = Typeface.createFromAsset(assets, "ClearSans-Regular.ttf");
		boldBodyFont = Typeface.createFromAsset(assets, "ClearSans-Bold.ttf");
		// The same Typeface object as bodyFont, not a separate load.
		defaultFont = bodyFont;

		// Trophy
		trophyIcon = BitmapTools.loadScaledBitmap(res, R.drawable.trophy, scale, 130, true, true);

		// Achievement Icons
		int[] achievementIconIds = { R.drawable.ach0, R.drawable.ach1, R.drawable.ach2, R.drawable.ach3, R.drawable.ach4,
				R.drawable.ach5, R.drawable.ach6, R.drawable.ach7, R.drawable.ach8, R.drawable.ach9, R.drawable.ach10,
				R.drawable.ach11, R.drawable.ach12, R.drawable.ach13, R.drawable.ach14, R.drawable.ach15,
				R.drawable.ach16, R.drawable.ach17, R.drawable.ach18, R.drawable.ach19, R.drawable.ach20,
				R.drawable.ach21 };

		// Load achievement icon bitmaps in both sizes
		achievementIcons = new Bitmap[achievementIconIds.length];
		// Base sizes 60 and 150 are both passed along with scale, so the two sets differ only in
		// requested size.
		achievementIconSize = 60;
		achievementIconsLarge = new Bitmap[achievementIcons.length];
		achievementIconLargeSize = 150;
		// Each drawable id is loaded twice, once per size.
		for (int i = 0; i < achievementIcons.length; i++) {
			achievementIcons[i] = BitmapTools.loadScaledBitmap(res, achievementIconIds[i], scale, achievementIconSize, true, true);
			achievementIconsLarge[i] = BitmapTools.loadScaledBitmap(res, achievementIconIds[i], scale, achievementIconLargeSize,
					true, true);
		}

		// Launcher icon, sized to 8% of the screen width.
		launcherIcon = BitmapTools.loadScaledBitmap(res, R.mipmap.ic_launcher, 1.0f, (int) (ScreenTools.screenWidth * 0.08f), true, false);
		googleGamesIcon = BitmapTools.loadScaledBitmap(res, R.drawable.google_games_icon, scale, 50,
				true, true);
		googleAchievementsIcon = BitmapTools.loadScaledBitmap(res, R.drawable.google_games_icon_achievements, scale,
				65, true, true);

		// Title, Play button and states
		titleImage = BitmapTools.loadScaledBitmap(res, R.drawable.title, scale, 150, true, false);
		playButton = BitmapTools.loadScaledBitmap(res, R.drawable.button_play, scale, 90, true, false);
		playButtonPressed = BitmapTools.loadScaledBitmap(res, R.drawable.button_play_pressed, scale,
				90, true, false);

		// Settings and achievements main menu icons
		settingsIcon = BitmapTools.loadScaledBitmap(res, R.drawable.icon_settings, scale, 50, true, false);
		achievementIcon = BitmapTools.loadScaledBitmap(res, R.drawable.icon_achievement, scale, 50, true, false);
		signedInIcon = BitmapTools.loadScaledBitmap(res, R.drawable.icon_googleplay_signed_in, scale,
				50, true, false);
		signedOutIcon = BitmapTools.loadScaledBitmap(res, R.drawable.icon_googleplay_signed_out, scale,
				50, true, false);
		newAchIndicator = BitmapTools.loadScaledBitmap(res, R.drawable.new_ach_indicator, scale, 50, true, false);

		checkGolden = BitmapTools.loadScaledBitmap(res, R.drawable.check_golden, scale, 140, true, false);

		// Game icons
		resetIcon = BitmapTools.loadScaledBitmap(res, R.drawable.icon_reset, scale, 30, true, false);
		resetIconPressed = BitmapTools.loadScaledBitmap(res, R.drawable.icon_reset_pressed, scale,
				30, true, false);
		
		undoIcon = BitmapTools.loadScaledBitmap(res, R.drawable.icon_undo, scale, 30, true, false);
		undoIconPressed = BitmapTools.loadScaledBitmap(res, R.drawable.icon_undo_pressed, scale, 30, true, false);
		undoIconDisabled = BitmapTools.loadScaledBitmap(res, R.drawable.icon_undo_disabled, scale, 30, true, false);

		musicOnIcon = BitmapTools.loadScaledBitmap(res, R.drawable.icon_music_on, scale, 30, true, false);
		musicOffIcon = BitmapTools.loadScaledBitmap(res, R.drawable.icon_music_off, scale, 30, true, false);

		// Each row holds normal, pressed and disabled drawables, in that column order, which the
		// loops below rely on.
		final int[][] autoMoveCardinalIcons = {
				{ R.drawable.icon_auto_right, R.drawable.icon_auto_right_pressed,
						R.drawable.icon_auto_right_disabled },
				{ R.drawable.icon_auto_left, R.drawable.icon_auto_left_pressed,
						R.drawable.icon_auto_left_disabled },
				{ R.drawable.icon_auto_up, R.drawable.icon_auto_up_pressed, R.drawable.icon_auto_up_disabled },
				{ R.drawable.icon_auto_down, R.drawable.icon_auto_down_pressed,
						R.drawable.icon_auto_down_disabled } };
		// The first two rows repeat the right and left drawables of the four-entry table, so those
		// are loaded a second time into the six-entry arrays.
		final int[][] autoMoveAllIcons = {
				{ R.drawable.icon_auto_right, R.drawable.icon_auto_right_pressed,
						R.drawable.icon_auto_right_disabled },
				{ R.drawable.icon_auto_left, R.drawable.icon_auto_left_pressed,
						R.drawable.icon_auto_left_disabled },
				{ R.drawable.icon_auto_upright, R.drawable.icon_auto_upright_pressed,
						R.drawable.icon_auto_upright_disabled },
				{ R.drawable.icon_auto_downleft, R.drawable.icon_auto_downleft_pressed,
						R.drawable.icon_auto_downleft_disabled },
				{ R.drawable.icon_auto_upleft, R.drawable.icon_auto_upleft_pressed,
						R.drawable.icon_auto_upleft_disabled },
				{ R.drawable.icon_auto_downright, R.drawable.icon_auto_downright_pressed,
						R.drawable.icon_auto_downright_disabled } };
		// Array lengths come from the tables, four and six, so adding a row resizes the matching
		// arrays automatically.
		autoMoveIcons = new Bitmap[autoMoveCardinalIcons.length];
		autoMoveIconsPressed = new Bitmap[autoMoveCardinalIcons.length];
		autoMoveIconsDisabled = new Bitmap[autoMoveCardinalIcons.length];
		autoMove6Icons = new Bitmap[autoMoveAllIcons.length];
		autoMove6IconsPressed = new Bitmap[autoMoveAllIcons.length];
		autoMove6IconsDisabled = new Bitmap[autoMoveAllIcons.length];

		// Column 0 goes to the normal array, column 1 to pressed and column 2 to disabled.
		for (int i = 0; i < autoMoveCardinalIcons.length; i++) {
			autoMoveIcons[i] = BitmapTools.loadScaledBitmap(res, autoMoveCardinalIcons[i][0], scale, 30, true, false);
			autoMoveIconsPressed[i] = BitmapTools.loadScaledBitmap(res, autoMoveCardinalIcons[i][1], scale,
					30, true, false);
			autoMoveIconsDisabled[i] = BitmapTools.loadScaledBitmap(res, autoMoveCardinalIcons[i][2], scale,
					30, true, false);
		}

		// Same column mapping as the loop above, over all six rows.
		for (int i = 0; i < autoMoveAllIcons.length; i++) {
			autoMove6Icons[i] = BitmapTools.loadScaledBitmap(res, autoMoveAllIcons[i][0], scale, 30, true, false);
			autoMove6IconsPressed[i] = BitmapTools.loadScaledBitmap(res, autoMoveAllIcons[i][1], scale,
					30, true, false);
			autoMove6IconsDisabled[i] = BitmapTools.loadScaledBitmap(res, autoMoveAllIcons[i][2], scale,
					30, true, false);
		}

		// 256-Tile
		tile256Badge = BitmapTools.loadScaledBitmap(res, R.drawable.winning_tile_256, scale, 90, true, false);

		// 2048-Tile
		tile2048Badge = BitmapTools.loadScaledBitmap(res, R.drawable.winning_tile_2048, scale, 90, true, false);

		// 8192-Tile
		tile8192Badge = BitmapTools.loadScaledBitmap(res, R.drawable.winning_tile_8192, scale, 90, true, false);

		// 256-Tile for Hex mode
		hexTile256Badge = BitmapTools.loadScaledBitmap(res, R.drawable.winning_tile_hex_256, scale, 90, true, false);

		// 4096-Tile for Hex mode
		hexTile4096Badge = BitmapTools.loadScaledBitmap(res, R.drawable.winning_tile_hex_4096, scale, 90, true, false);

		// Shine effect of tile, 1.8 times the tile badge size
		shineImage = BitmapTools.loadScaledBitmap(res, R.drawable.shine, scale, (int) (90 * 1.8f), true, false);

		// Introduction image
		introImage = BitmapTools.loadScaledBitmap(res, R.drawable.introduction, scale, 150, true, false);

		// Icons for different game modes
		gridModeThreeIcon = BitmapTools.loadScaledBitmap(res, R.drawable.mode_grid_3, scale,
				180, true, true);
		gridModeFourIcon = BitmapTools.loadScaledBitmap(res, R.drawable.mode_grid_4, scale,
				180, true, true);
		gridModeFourCornersIcon = BitmapTools.loadScaledBitmap(res, R.drawable.mode_grid_4_corners, scale, 180, true, true);
		gridModeFiveIcon = BitmapTools.loadScaledBitmap(res, R.drawable.mode_grid_5, scale, 180,
				true, true);
		gridModeFiveMiddleIcon = BitmapTools.loadScaledBitmap(res, R.drawable.mode_grid_5_middle, scale,
				180, true, true);
		hexModeThreeIcon = BitmapTools.loadScaledBitmap(res, R.drawable.mode_hex_grid_3, scale, 198,
				true, true);
		hexModeFiveIcon = BitmapTools.loadScaledBitmap(res, R.drawable.mode_hex_grid_5, scale,
				198, true, true);

		gridModeSixIcon = BitmapTools.loadScaledBitmap(res, R.drawable.mode_grid_6, scale,
				180, true, true);

		// Checkboxes
		checkboxBaseSize = (int) (scale * 25f);
		// checkboxBaseSize already includes scale, so these loads pass 1.0f. At scale 2 the base
		// is 50 and the requested size is (int)(50 × 1.65) = 82.
		checkboxOnIcon = BitmapTools.loadScaledBitmap(res, R.drawable.checkbox_on, 1.0f,
				(int) (checkboxBaseSize * 1.65f), false, false);
		checkboxOffIcon = BitmapTools.loadScaledBitmap(res, R.drawable.checkbox_off, 1.0f,
				(int) (checkboxBaseSize * 1.65f), false, false);

		// Google sign-in state icons for the settings menu
		settingGoogleSignedInIcon = BitmapTools.loadScaledBitmap(res, R.drawable.setting_google_icon_in, 1.0f,
				(int) (checkboxBaseSize * 1.6f), false, true);
		// Same scheme at 1.6 times the checkbox base: 80 at scale 2.
		settingGoogleSignedOutIcon = BitmapTools.loadScaledBitmap(res, R.drawable.setting_google_icon_out, 1.0f,
				(int) (checkboxBaseSize * 1.6f), false, false);

		// Separator line, full screen width
		separatorLine = BitmapTools.loadScaledBitmap(res, R.drawable.smooth_separator_line, 1.0f,
				(int) (ScreenTools.screenWidth * 1.0f), true, true);

		rateUsBear = BitmapTools.loadScaledBitmap(res, R.drawable.rateus_bear, scale, 190, true, true);

		// Orange-gold texture paint
		final Bitmap orangeGoldTexture = BitmapTools.loadScaledBitmap(res, R.drawable.orange_gold_texture, scale,
				150, true, true);
		// MIRROR reflects alternate copies of the texture, so neighbouring copies meet edge to
		// matching edge.
		texturedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		texturedPaint.setShader(new BitmapShader(orangeGoldTexture, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR));

		// Plain color fill paints
		whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Fill-only, anti-aliased solid colours.
		whitePaint.setStyle(Paint.Style.FILL);
		whitePaint.setColor(Color.WHITE);

		blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		blackPaint.setStyle(Paint.Style.FILL);
		blackPaint.setColor(Color.BLACK);

		// Page background texture paint
		bgTexturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgTexturePaint.setStyle(Paint.Style.FILL);
		final Bitmap bgTexture = BitmapTools.loadScaledBitmap(res, R.drawable.bg_texture, scale, 40,
				true, true);
		// REPEAT lays copies of the 40-base texture side by side across whatever area the paint
		// fills.
		bgTexturePaint.setShader(new BitmapShader(bgTexture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

		// Dim paint - a semitransparent dark layer
		dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// An alpha byte of 0x88 is 136 of 255, so this darkens whatever lies beneath by a little
		// over half.
		dimPaint.setColor(0x88000000);

		// Load sound effects and background music.
		// Volume keys control the music stream.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load sound effects to the SoundPool
		try {
			// One pool on the music stream, shared by all three effects, with at most 20 streams
			// playing at once.
			SoundPool soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
			// The last argument is each effect's volume: 0.4 for clicks and errors, 0.3 for coins.
			clickSound = new BitmapTools.SoundEffect(assets, "click_tiny.ogg", soundPool, .4f);
			errorSound = new BitmapTools.SoundEffect(assets, "error.ogg", soundPool, .4f);
			coinsSound = new BitmapTools.SoundEffect(assets, "coins_edited.ogg", soundPool, .3f);

			// Set up background music
			backgroundMusic = new BitmapTools.MusicTrack(assets, "musicBg.ogg", .4f, false);
		} catch (Exception e) {
			// Any failure is rethrown unchecked, so construction aborts, instance stays null and
			// getInstance keeps throwing. Rethrowing also keeps the final sound fields definitely
			// assigned.
			throw new RuntimeException(e);
		}

		// Shadow and glow paints
		shadowPaintTiny = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaintSmall = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaintSmallMid = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaintMedium = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaintMediumLarge = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaintLarge = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaintHuge = new Paint(Paint.ANTI_ALIAS_FLAG);

		glowPaintTiny = new Paint(Paint.ANTI_ALIAS_FLAG);
		glowPaintSmall = new Paint(Paint.ANTI_ALIAS_FLAG);
		glowPaintSmallMid = new Paint(Paint.ANTI_ALIAS_FLAG);
		glowPaintMedium = new Paint(Paint.ANTI_ALIAS_FLAG);
		glowPaintMediumLarge = new Paint(Paint.ANTI_ALIAS_FLAG);
		glowPaintLarge = new Paint(Paint.ANTI_ALIAS_FLAG);
		glowPaintHuge = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Apply shadow and glow alphas and blur radii
		applyPaintStyles();

		// Shadow offsets
		shadowOffsetTiny = (int) (SHADOW_OFFSETS[0] * scale + 0.5);
		// Adding 0.5 before the int cast rounds to the nearest pixel: at scale 1.5, Small is 3 ×
		// 1.5 + 0.5 = 5.0, giving 5.
		shadowOffsetSmall = (int) (SHADOW_OFFSETS[1] * scale + 0.5);
		shadowOffsetMedium = (int) (SHADOW_OFFSETS[2] * scale + 0.5);
		shadowOffsetLarge = (int) (SHADOW_OFFSETS[3] * scale + 0.5);
		shadowOffsetHuge = (int) (SHADOW_OFFSETS[4] * scale + 0.5);
		// Uses the mean of the two neighbouring offsets: (3 + 10) / 2 = 6.5, which at scale 2
		// gives 13 + 0.5, truncated to 13.
		shadowOffsetSmallMid = (int) (((double) (SHADOW_OFFSETS[1] + SHADOW_OFFSETS[2]) / 2.0) * scale + 0.5);
		shadowOffsetMediumLarge = (int) (((double) (SHADOW_OFFSETS[2] + SHADOW_OFFSETS[3]) / 2.0) * scale + 0.5);

		// Glow offsets
		glowOffsetTiny = (int) (GLOW_OFFSETS[0] * scale + 0.5);
		// Same rounding as the shadow offsets: at scale 2, Medium is 6 × 2 + 0.5, giving 12.
		glowOffsetSmall = (int) (GLOW_OFFSETS[1] * scale + 0.5);
		glowOffsetMedium = (int) (GLOW_OFFSETS[2] * scale + 0.5);
		glowOffsetLarge = (int) (GLOW_OFFSETS[3] * scale + 0.5);
		glowOffsetHuge = (int) (GLOW_OFFSETS[4] * scale + 0.5);
		// (3 + 6) / 2 = 4.5, so at scale 2 this becomes 9.
		glowOffsetSmallMid = (int) (((double) (GLOW_OFFSETS[1] + GLOW_OFFSETS[2]) / 2.0) * scale + 0.5);
		glowOffsetMediumLarge = (int) (((double) (GLOW_OFFSETS[2] + GLOW_OFFSETS[3]) / 2.0) * scale + 0.5);

		// Probe for memory with two full-screen bitmaps, then free them and call GC
		Bitmap onePixelTest = null;
		Bitmap onePixelTest2 = null;
		try {
			// Each ARGB_8888 bitmap takes four bytes per pixel, so on 1080 × 1920 the two probes
			// need about 8.3 MB each.
			onePixelTest = Bitmap.createBitmap(ScreenTools.screenWidth, ScreenTools.screenHeight,
					Bitmap.Config.ARGB_8888);
			onePixelTest2 = Bitmap.createBitmap(ScreenTools.screenWidth, ScreenTools.screenHeight,
					Bitmap.Config.ARGB_8888);
		} catch (Error e) {
			// An Error such as OutOfMemoryError lands here. Whichever probe was allocated is
			// recycled, and a collection is requested before returning.
			if (onePixelTest != null) {
				onePixelTest.recycle();
			}
			if (onePixelTest2 != null) {
				onePixelTest2.recycle();
			}
			System.gc();
			// Every field is already assigned by this point, so returning early leaves a complete
			// instance; the finally block still runs.
			return;
		} finally {
			// Runs on both paths, so neither probe bitmap outlives the constructor.
			if (onePixelTest != null) {
				onePixelTest.recycle();
			}
			if (onePixelTest2 != null) {
				onePixelTest2.recycle();
			}

		}
		// Requests a collection once both probes are recycled.
		System.gc();
	}

	// Apply alphas and blur mask filters to shadow and glow paints
	private void applyPaintStyles() {
		// Reads the final scale field and the paint fields, so it must be called after both are
		// assigned in the constructor.
		final float scale = this.scale;
		// Every shadow is black, and only its alpha varies: Tiny is 0.12 × 255 + 0.5 = 31.1,
		// giving 31.
		shadowPaintTiny.setARGB((int) (SHADOW_ALPHAS[0] * 255 + .5), 0, 0, 0);
		shadowPaintSmall.setARGB((int) (SHADOW_ALPHAS[1] * 255 + .5), 0, 0, 0);
		shadowPaintMedium.setARGB((int) (SHADOW_ALPHAS[2] * 255 + .5), 0, 0, 0);
		shadowPaintLarge.setARGB((int) (SHADOW_ALPHAS[3] * 255 + .5), 0, 0, 0);
		shadowPaintHuge.setARGB((int) (SHADOW_ALPHAS[4] * 255 + .5), 0, 0, 0);
		// The mean of Small and Medium: (0.16 + 0.19) / 2 × 255 + 0.5 ≈ 45.1, giving 45.
		shadowPaintSmallMid.setARGB((int) ((SHADOW_ALPHAS[1] + SHADOW_ALPHAS[2]) / 2.0 * 255 + .5), 0, 0, 0);
		shadowPaintMediumLarge.setARGB((int) ((SHADOW_ALPHAS[2] + SHADOW_ALPHAS[3]) / 2.0 * 255 + .5), 0, 0, 0);

		// The glows are also painted black here, differing from the shadows only in alpha and
		// blur.
		glowPaintTiny.setARGB((int) (GLOW_ALPHAS[0] * 255 + .5), 0, 0, 0);
		glowPaintSmall.setARGB((int) (GLOW_ALPHAS[1] * 255 + .5), 0, 0, 0);
		glowPaintMedium.setARGB((int) (GLOW_ALPHAS[2] * 255 + .5), 0, 0, 0);
		glowPaintLarge.setARGB((int) (GLOW_ALPHAS[3] * 255 + .5), 0, 0, 0);
		glowPaintHuge.setARGB((int) (GLOW_ALPHAS[4] * 255 + .5), 0, 0, 0);
		// (0.23 + 0.23) / 2 × 255 + 0.5 ≈ 59.2, giving 59.
		glowPaintSmallMid.setARGB((int) ((GLOW_ALPHAS[1] + GLOW_ALPHAS[2]) / 2.0f * 255 + .5), 0, 0, 0);
		glowPaintMediumLarge.setARGB((int) ((GLOW_ALPHAS[2] + GLOW_ALPHAS[3]) / 2.0f * 255 + .5), 0, 0, 0);

		// Shadow blur radii
		shadowPaintTiny.setMaskFilter(new BlurMaskFilter(SHADOW_RADII[0] * scale, BlurMaskFilter.Blur.NORMAL));
		// The radius is a table value times scale: Small at scale 2 blurs by 6, spread evenly to
		// both sides of the edge by the NORMAL style.
		shadowPaintSmall.setMaskFilter(new BlurMaskFilter(SHADOW_RADII[1] * scale, BlurMaskFilter.Blur.NORMAL));
		shadowPaintMedium.setMaskFilter(new BlurMaskFilter(SHADOW_RADII[2] * scale, BlurMaskFilter.Blur.NORMAL));
		shadowPaintLarge.setMaskFilter(new BlurMaskFilter(SHADOW_RADII[3] * scale, BlurMaskFilter.Blur.NORMAL));
		shadowPaintHuge.setMaskFilter(new BlurMaskFilter(SHADOW_RADII[4] * scale, BlurMaskFilter.Blur.NORMAL));
		// The mean of the Small and Medium radii, (3 + 10) / 2 = 6.5, times scale.
		shadowPaintSmallMid.setMaskFilter(new BlurMaskFilter((SHADOW_RADII[1] + SHADOW_RADII[2]) / 2.0f * scale,
				BlurMaskFilter.Blur.NORMAL));
		shadowPaintMediumLarge.setMaskFilter(new BlurMaskFilter((SHADOW_RADII[2] + SHADOW_RADII[3]) / 2.0f * scale,
				BlurMaskFilter.Blur.NORMAL));

		// Glow blur radii
		glowPaintTiny.setMaskFilter(new BlurMaskFilter(GLOW_RADII[0] * scale, BlurMaskFilter.Blur.NORMAL));
		// At scale 2 the Large glow blurs by 10, against 28 for the Large shadow.
		glowPaintSmall.setMaskFilter(new BlurMaskFilter(GLOW_RADII[1] * scale, BlurMaskFilter.Blur.NORMAL));
		glowPaintMedium.setMaskFilter(new BlurMaskFilter(GLOW_RADII[2] * scale, BlurMaskFilter.Blur.NORMAL));
		glowPaintLarge.setMaskFilter(new BlurMaskFilter(GLOW_RADII[3] * scale, BlurMaskFilter.Blur.NORMAL));
		glowPaintHuge.setMaskFilter(new BlurMaskFilter(GLOW_RADII[4] * scale, BlurMaskFilter.Blur.NORMAL));
		glowPaintSmallMid.setMaskFilter(new BlurMaskFilter((GLOW_RADII[1] + GLOW_RADII[2]) / 2.0f * scale,
				BlurMaskFilter.Blur.NORMAL));
		glowPaintMediumLarge.setMaskFilter(new BlurMaskFilter((GLOW_RADII[2] + GLOW_RADII[3]) / 2.0f * scale,
				BlurMaskFilter.Blur.NORMAL));
	}

	/**
	 * Only the first call builds the instance; later calls ignore their activity argument, and
	 * there is no synchronisation, so concurrent first calls may both construct. Each call gives
	 * the activity's achievements their icons.
	 */
	public static void initialize(AbGActivity activity) {
		if (instance == null) {
			// If the constructor throws, nothing is assigned, so the next call to initialize tries
			// the build again.
			instance = new GameResources(activity);
		}
		((GActivity) activity).assignAchievementIcons();
	}

	// Singleton access.
	public static GameResources getInstance() {
		// Throws until initialize has completed a build.
		if (instance == null) {
			throw new IllegalStateException("Singleton instance of resources wasn't initiated.");
		}
		return instance;
	}
}
