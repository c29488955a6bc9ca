/*
 * Shows the achievements screen. A trophy, an animated unlocked/total counter and a divider are
 * painted onto the game-loop bitmap, and an Android ListView of achievements is faded in below
 * them. onEnter reloads achievements from game progress, counts the unlocked ones, builds the list
 * and starts a count-up animation. While that animation runs, draw leaves the count to the
 * animation layer, whose finish callback hands it back and requests a redraw. Tapping a row opens
 * a detail fragment through the fragment-holder screen. onHide records the list's scroll position,
 * which the next showList restores, and then removes the layout.
 */
package com.torderen.plus2048free.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torderen.GameHost;
import com.torderen.plus2048free.GameProgress;
import com.torderen.plus2048free.GameResources;
import com.torderen.plus2048free.R;
import com.torderen.plus2048free.ScreenFactory.ScreenName;
import com.torderen.plus2048free.screen.fragment.AchievementScreen;
import com.torderen.plus2048free.state.Achievement;
import com.torderen.screen.AbGameScreen;
import com.torderen.screen.FragmentHolderScreen;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.CanvasHelper;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.TimedCallbackQueue;
import com.torderen.tool.geometry.Point;
import com.torderen.tool.drawable.AnimationLayer;

public class AchievementsScreen extends AbGameScreen {

	private final GameHost host;
	private final GameProgress gameData;
	private final GameResources engineResources;
	/**
	 * Set by onEnter and by the animation's finish callback, and cleared by draw after it
	 * repaints. draw paints only while this is true or while an animation is running.
	 */
	private volatile boolean redraw;
	private Canvas canvas;

	// Visual resources
	private final float density;
	private final AnimationLayer animator;
	private final TimedCallbackQueue clock;
	private final Paint titlePaint;
	private final Paint labelPaint;
	private final Paint counterPaint;
	/**
	 * Half the title text size. The unlocked count is right-aligned this far left of the centred
	 * slash, and the total is left-aligned this far right of it.
	 */
	private float counterGap;
	private final float titleBaseline;

	/**
	 * Reloaded in onEnter, and the same array is handed to the list adapter.
	 */
	private Achievement[] achievements;

	private Point counterPoint;

	private float rowHeight;

	private Point titlePoint;

	private Paint shaderPaint;

	private Paint maskPaint;

	/**
	 * The y of the divider line under the counter. The list's top margin is placed 1 density unit
	 * below it.
	 */
	private float bottomY;

	private final float leftX;

	private final float rightX;

	private final Paint dividerPaint;

	private final int accentColor;

	// Animation
	private volatile boolean animating;
	/**
	 * Number of achievements whose isUnlocked() was true when onEnter ran. It is the target value
	 * of the count-up animation.
	 */
	private int unlockedCount;

	// Scroll position
	private int scrollPosition;
	/**
	 * Both values are saved in onHide and passed to setSelectionFromTop in showList, so reopening
	 * the screen restores the list's row and pixel offset.
	 */
	private int scrollOffset;

	// Construct
	public AchievementsScreen(GameHost host) {
		accentColor = 0x766D64;
		// app state
		this.host = host;
		gameData = host.getGame();
		engineResources = GameResources.getInstance();
		redraw = false;
		density = engineResources.scale;
		animator = new AnimationLayer();
		clock = new TimedCallbackQueue();
		titlePaint = BitmapTools.createScaledPaint(22, density,
				Paint.Align.CENTER, 0xB3766D64, engineResources.defaultFont);
		labelPaint = BitmapTools.createScaledPaint(22, density,
				Paint.Align.LEFT, 0xB3766D64, engineResources.defaultFont);
		counterPaint = BitmapTools.createScaledPaint(22, density,
				Paint.Align.RIGHT, 0xB3766D64, engineResources.defaultFont);
		titleBaseline = BitmapTools.getTextHeight(titlePaint);
		// With density 2, rowHeight is 128, the title centre sits at y 192 (1.5 rows) and the
		// counter top at 192 + 144.64 = 336.64.
		rowHeight = 64 * density;
		titlePoint = new Point(ScreenTools.screenWidth / 2, rowHeight * 0.5f
				+ rowHeight);
		counterPoint = new Point(ScreenTools.screenWidth / 2, titlePoint.y
				+ rowHeight * 1.13f);
		counterGap = titlePaint.getTextSize() * 0.5f;
		bottomY = counterPoint.y + titlePaint.getTextSize() * 1.4f;
		leftX = ScreenTools.screenWidth * 0.07f;
		rightX = ScreenTools.screenWidth * 0.93f;

		dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dividerPaint.setColor(0x42000000);
		dividerPaint.setStrokeWidth(density * 0.5f);

		shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shaderPaint.setShader(engineResources.texturedPaint.getShader());

		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setColor(0x4D766D64);

		// data
		achievements = gameData.getAchievements();
	}

	// The method is called by the game loop when it's time to update logic
	// parameters.
	@Override
	public void update(double time) {

		// Touches are drained and ignored and keys are cleared. The header has no controls, and
		// list taps go through the ListView's own listener.
		host.getEvents().pollTouchEvents();
		// Ignored
		host.getEvents().clearKeys();

	}

	// The method is called by the game loop when it's time to update the
	// screen.
	@Override
	public boolean draw(double time, Bitmap bitmap) {
		// The canvas is made once and stays bound to the first bitmap passed in.
		if (canvas == null)
			canvas = new Canvas(bitmap);
		clock.advance(time);
		// A running animation forces a repaint on every frame, so the count-up is redrawn as it
		// advances.
		if (!animator.isEmpty())
			redraw = true;
		if (redraw) {
			CanvasHelper.fillCanvas(canvas, engineResources.bgTexturePaint);

			CanvasHelper.drawBitmapCentered(canvas,
					engineResources.trophyIcon, titlePoint.x, titlePoint.y,
					null);

			canvas.drawLine(leftX, bottomY, rightX, bottomY, dividerPaint);

			// While the count-up runs, the animation layer draws the number at this same spot, so
			// drawing it here too would overlap two values.
			if (!animating) {
				canvas.drawText("" + unlockedCount, counterPoint.x
						- counterGap, counterPoint.y + titleBaseline,
						counterPaint);
			}

			canvas.drawText("/", counterPoint.x, counterPoint.y
					+ titleBaseline, titlePaint);
			canvas.drawText("" + achievements.length, counterPoint.x
					+ counterGap, counterPoint.y + titleBaseline, labelPaint);

			// Animations are drawn last, on top of the static header.
			animator.update(time, canvas);

			redraw = false;
			// true tells the caller the bitmap changed; false means the previous frame still
			// stands.
			return true;
		}
		return false;
	}

	@Override
	public void onEnter() {
		redraw = true;
		// Old animations and queued callbacks are cleared before animateCount, so a count-up from
		// an earlier visit cannot run alongside the new one.
		animator.clear();
		clock.clearCallbacks();
		// Reload achievements
		achievements = gameData.getAchievements();
		unlockedCount = 0;
		for (int i = 0; i < achievements.length; i++)
			if (achievements[i].isUnlocked())
				unlockedCount++;

		// Load layout
		showList();

		redraw = true;

		animateCount();
	}

	private void showList() {
		ScreenTools.fadeInLayout(host.getActivity(), R.layout.achievements);

		// Both backdrops are iconSize + 2 density units wide and iconSize + 12 tall. This matches
		// the padding set on the row's ImageView in getView: 2 on the right, 6 at the top and 6 at
		// the bottom.
		Bitmap unlocked = Bitmap.createBitmap(
				(int) ((engineResources.achievementIconSize * engineResources.scale)
						+ 2 * density),
				(int) ((engineResources.achievementIconSize * engineResources.scale)
						+ 12 * density), Bitmap.Config.ARGB_8888);
		Bitmap locked = Bitmap.createBitmap(
				(int) ((engineResources.achievementIconSize * engineResources.scale)
						+ 2 * density),
				(int) ((engineResources.achievementIconSize * engineResources.scale)
						+ 12 * density), Bitmap.Config.ARGB_8888);
		Canvas unlockedCanvas = new Canvas(unlocked);
		Canvas lockedCanvas = new Canvas(locked);

		float iconSize = engineResources.achievementIconSize * engineResources.scale;
		// The octagon is centred horizontally at iconSize/2 and shifted down 6 density units to
		// sit in the middle of the taller bitmap. With iconSize 100, the half width is 49 and each
		// corner cut is 12. The unlocked backdrop uses the textured shader and the locked one the
		// flat mask colour.
		unlockedCanvas.drawPath(octagonPath(iconSize / 2.0f, iconSize / 2.0f
				+ (12 * density) / 2.0f, iconSize / 2.0f - 1, iconSize * 0.12f),
				shaderPaint);
		lockedCanvas.drawPath(octagonPath(iconSize / 2.0f, iconSize / 2.0f
				+ (12 * density) / 2.0f, iconSize / 2.0f - 1, iconSize * 0.12f),
				maskPaint);

		ListView achievementsList = host.getActivity()
				.findViewById(R.id.list_of_achievements);
		final AchievementAdapter adapter = new AchievementAdapter(
				host.getActivity(), achievements, unlocked, locked);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		int left = (int) leftX;
		// The list starts 1 density unit under the divider and keeps the same leftX inset on both
		// sides.
		int top = (int) (bottomY + 1.0f * density);
		int bottom = 0;
		params.setMargins(left, top, left, bottom);
		achievementsList.setLayoutParams(params);
		achievementsList.setAdapter(adapter);
		// Restores the row and offset recorded by onHide; both are 0 on first entry.
		achievementsList.setSelectionFromTop(scrollPosition, scrollOffset);
		achievementsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position,
					long id) {
				// A click plays before switching to the detail screen.
				gameData.playClickSound();
				// The fragment is set on the holder before switching, so the holder screen already
				// carries the detail when it becomes active.
				Achievement achievement = adapter.getItem(position);
				AchievementScreen detail = new AchievementScreen(host,
						achievement);
				FragmentHolderScreen holder = (FragmentHolderScreen) host
						.getScreenProvider().createScreen(
								ScreenName.FRAGMENT_HOLDER);
				holder.setFragment(detail);
				host.setScreen(ScreenName.FRAGMENT_HOLDER);
			}
		});
	}

	private void animateCount() {
		animating = true;

		// Captured so the animation counts to the value it had at the start, even if unlockedCount
		// changes later.
		final int count = unlockedCount;

		animator.add(new AnimationLayer.AnimationCallback() {
			private float elapsed;

			// Measured in the same units as the time passed to update.
			private final float duration = 1.5f;
			private float remaining = duration;

			Interpolator interpolator = new DecelerateInterpolator(1.0f);

			@Override
			/* advance time and draw the current animation frame. */
			public void update(double time, Canvas canvas) {
				remaining -= time;
				// elapsed runs from 0 to 1 over duration. For example, with count 10 after 0.75 of
				// 1.5, elapsed is 0.5 and the decelerate curve gives 1 - (1 - 0.5)^2 = 0.75, so
				// 7.5 rounds to 8.
				elapsed = 1.0f - remaining / duration;
				// Once remaining drops below zero, elapsed would pass 1. Clamping it makes the
				// last frame show exactly count.
				if (isFinished())
					elapsed = 1.0f;
				float value = interpolator.getInterpolation(elapsed);
				canvas.drawText("" + Math.round(value * count), counterPoint.x
						- counterGap, counterPoint.y + titleBaseline,
						counterPaint);
			}

			/* return true if the animation has finished. */
			@Override
			public boolean isFinished() {
				return elapsed >= 1.0f;
			}

			@Override
			public GameHost.Callback getCallback() {
				// With animating false, draw paints the static count again. Setting redraw ensures
				// one more frame is painted after the layer stops forcing repaints.
				return new GameHost.Callback() {
					@Override
					public void run() {
						animating = false;
						redraw = true;
					}
				};
			}

		});
	}

	/**
	 * Builds one row per achievement, drawing its icon cut out of an octagon backdrop that differs
	 * for unlocked and locked entries.
	 */
	public static class AchievementAdapter extends ArrayAdapter<Achievement> {
		private final float density;
		/**
		 * Shared by every row. getView only reads them and draws into fresh bitmaps.
		 */
		private Bitmap unlockedBitmap;
		private Bitmap lockedBitmap;
		private final Paint maskPaint;

		public AchievementAdapter(Context context,
				Achievement[] achievements, Bitmap unlocked, Bitmap locked) {
			super(context, R.layout.achievements_list_item, achievements);
			density = GameResources.getInstance().scale;
			unlockedBitmap = unlocked;
			lockedBitmap = locked;
			maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// With DST_OUT, drawing the icon removes the destination wherever the icon is opaque,
			// so the icon appears as a hole in the backdrop.
			maskPaint.setXfermode(new PorterDuffXfermode(
			// src cuts dst
			PorterDuff.Mode.DST_OUT));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;
			boolean viewCreated = false;
			// Only a freshly inflated row has its text sizes scaled. A recycled row was scaled
			// already, and scaling it again would compound the factor.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = (LinearLayout) inflater.inflate(
						R.layout.achievements_list_item, null);
				viewCreated = true;
			} else {
				view = (LinearLayout) convertView;
			}

			Achievement achievement = getItem(position);

			// Scale and style the texts from code
			GameResources res = GameResources.getInstance();

			TextView title = view.findViewById(R.id.textViewTitle);
			TextView description = view
					.findViewById(R.id.textViewDesc);
			TextView additional = view
					.findViewById(R.id.textViewAdditionlDesc);

			if (viewCreated) {
				// The mean of boostedScale and densityScale; for example, 1.5 and 2.5 give 2.
				float scale = (res.boostedScale + res.densityScale) / 2.0f;

				title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						title.getTextSize() * scale);
				description.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						description.getTextSize() * scale);
				additional.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						additional.getTextSize() * scale);
			}

			title.setTypeface(GameResources.getInstance().defaultFont);
			description.setTypeface(GameResources.getInstance().defaultFont);
			additional.setTypeface(GameResources.getInstance().defaultFont);

			title.setText(achievement.getTitle());
			description.setText(achievement.getDescription());
			// Rows without progress text hide the extra line, and GONE frees its space. Recycled
			// rows are reset in both directions.
			if (achievement.getProgressText() != null) {
				additional.setText(achievement.getProgressText());
				additional.setVisibility(View.VISIBLE);
			} else {
				additional.setText("");
				additional.setVisibility(View.GONE);
			}

			ImageView icon = view
					.findViewById(R.id.achievement_icon);

			// Padding of 6 density units at the top and bottom and 2 on the right matches the
			// extra size built into the backdrop bitmaps in showList.
			icon.setPadding(0, (int) (density * 12.0f / 2.0f),
					(int) (density * 2.0f), (int) (density * 12.0f / 2.0f));

			icon.setMaxHeight(unlockedBitmap.getHeight());
			icon.setMinimumHeight(unlockedBitmap.getHeight());
			icon.setMaxWidth(unlockedBitmap.getWidth());
			icon.setMinimumWidth(unlockedBitmap.getWidth());
			Bitmap origin = achievement.getIcon();
			// A new bitmap the size of the achievement's icon is made on every call. The backdrop
			// is centred on it first, and the icon is then punched out with maskPaint.
			Bitmap newBitmap = Bitmap.createBitmap(origin.getWidth(),
					origin.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);

			CanvasHelper.drawBitmapCentered(canvas, achievement.isUnlocked() ? unlockedBitmap
					: lockedBitmap, canvas.getWidth() / 2,
					canvas.getHeight() / 2, null);
			CanvasHelper.drawBitmapCentered(canvas, origin, canvas.getWidth() / 2,
					canvas.getHeight() / 2, maskPaint);

			icon.setImageBitmap(newBitmap);

			return view;
		}
	}

	// achievement icon shape
	public static Path octagonPath(float x, float y, float halfWidth,
			float cornerLength) {
		// Eight points around a square of side 2*halfWidth, with each corner cut cornerLength
		// along both edges. It starts on the left edge just below the top-left cut and goes
		// clockwise on screen. A cornerLength above halfWidth would make the edges cross.
		Path octagon = new Path();
		octagon.moveTo(x - halfWidth, y - halfWidth + cornerLength);
		octagon.lineTo(x - halfWidth + cornerLength, y - halfWidth);
		octagon.lineTo(x + halfWidth - cornerLength, y - halfWidth);
		octagon.lineTo(x + halfWidth, y - halfWidth + cornerLength);
		octagon.lineTo(x + halfWidth, y + halfWidth - cornerLength);
		octagon.lineTo(x + halfWidth - cornerLength, y + halfWidth);
		octagon.lineTo(x - halfWidth + cornerLength, y + halfWidth);
		octagon.lineTo(x - halfWidth, y + halfWidth - cornerLength);
		octagon.close();
		return octagon;
	}

	@Override
	public void onHide(boolean quitting) {
		// store scroll position
		try {
			// Any exception while reading the list leaves the previous scroll values in place, and
			// the view is still removed below.
			ListView list = host.getActivity().findViewById(
					R.id.list_of_achievements);
			scrollPosition = list.getFirstVisiblePosition();
			View firstChild = list.getChildAt(0);
			// Offset of the first visible row from the list's padded top, the form
			// setSelectionFromTop takes. It is 0 when the list has no children.
			scrollOffset = (firstChild == null ? 0 : firstChild.getTop() - list
					.getPaddingTop());

		} catch (Exception e) {
		}

		ScreenTools.removeViewById(host.getActivity(), R.id.achievements_root);
	}

	@Override
	public ScreenName getScreenName() {
		return ScreenName.ACHIEVEMENTS;
	}

}
