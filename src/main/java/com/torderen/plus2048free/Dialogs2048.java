/*
 * Draws the game's modal dialogs as content for GDialog. The abstract base draws a lightened
 * snapshot of the frame buffer and a rounded panel whose height follows the open and close
 * interpolators. It also draws two optional buttons, then hands off to the drawContent of one of
 * four concrete dialogs. onShow must run before drawFrame and onTouch, because it caches the panel
 * height and the button texts they read. Content and buttons appear only in the second half of
 * progress; their paint alphas are scaled by fadeContent and restored by restoreAlpha within the
 * same frame.
 */
package com.torderen.plus2048free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.torderen.GDialog;
import com.torderen.GameHost;
import com.torderen.GRendererView;
import com.torderen.plus2048free.state.GameMechanics;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.CanvasHelper;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.geometry.Point;
import com.torderen.tool.drawable.AnimationLayer;
import com.torderen.tool.drawable.BitmapButton;

public abstract class Dialogs2048 implements GDialog.DialogContent
{
	public final float anchorX = 0.5f, anchorY = 0.5f;

	/**
	 * Reused every frame; drawFrame overwrites it from padding, dialogWidth and the current
	 * animated height.
	 */
	private RectF backgroundRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);

	public final GDialog dialog = GDialog.getInstance();
	public final AnimationLayer effects = new AnimationLayer();

	public final Point center = dialog.center;

	/**
	 * Leaves 12% of the screen width on each side, so dialogWidth is 76% of it; for a 1080 px
	 * screen, padding is 129.6 and dialogWidth is 820.8.
	 */
	private final float padding = ScreenTools.screenWidth * 0.12f;
	public float dialogWidth = ScreenTools.screenWidth - padding * 2.0f;
	/**
	 * Full panel height cached from getHeight in onShow; drawFrame scales it during animations.
	 */
	private float contentHeight;

	public final float baseUnit = GameResources.getInstance().boostedScale;

	public final float cornerRadius = 4.0f * baseUnit;

	public final Interpolator openInterpolator = new OvershootInterpolator(1.2f);
	public final Interpolator closeInterpolator = new DecelerateInterpolator(1.7f);

	// Paints
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	{
		// drawFrame overrides this alpha on every frame.
		backgroundPaint.setColor(GameMechanics.TILE_COLORS[1]);
		backgroundPaint.setStyle(Paint.Style.FILL);
	}

	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	{
		borderPaint.setColor(0xffBBADA0);
		borderPaint.setStyle(Paint.Style.STROKE);
	}
	/**
	 * Field initializers and instance blocks run in textual order, so the block below sees this
	 * value; placed above the declaration, it would set a stroke width of 0.
	 */
	public final float borderWidth = ScreenTools.screenWidth * 0.018f;
	{
		borderPaint.setStrokeWidth(borderWidth);
	}

	private final Paint overlayPaint = new Paint();
	{
		overlayPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Overlay is white with zero alpha; drawFrame adds an alpha that grows with progress up to
	 * this value.
	 */
	static final private int overlayAlpha = 0x60;
	static final private int overlayColor = 0x00ffffff;

	private Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	{
		buttonPaint.setStyle(Paint.Style.FILL);
	}

	public final Paint bodyPaint = BitmapTools.createScaledPaint(13f, baseUnit, Paint.Align.CENTER, 0xff766D64, GameResources.getInstance().defaultFont);
	public final float bodyBaseline = BitmapTools.getTextHeight(bodyPaint), bodyLineHeight = bodyPaint.descent()-bodyPaint.ascent();

	public final Paint titlePaint = BitmapTools.createScaledPaint(20f, baseUnit, Paint.Align.CENTER, 0xff766D64,
			GameResources.getInstance().defaultFont);
	public final float titleBaseline = BitmapTools.getTextHeight(titlePaint), titleLineHeight = titlePaint.descent()-titlePaint.ascent();

	public final Paint subtitlePaint = BitmapTools.createScaledPaint(12f, baseUnit, Paint.Align.CENTER, 0xde000000, GameResources.getInstance().defaultFont);
	public final float subtitleBaseline = BitmapTools.getTextHeight(subtitlePaint);


	public final Paint buttonTextPaint = BitmapTools.createScaledPaint(11f, baseUnit, Paint.Align.CENTER, 0xfff9f7f3, GameResources.getInstance().boldBodyFont);
	public final float buttonBaseline = BitmapTools.getTextHeight(buttonTextPaint);

	/**
	 * Sets the button height and, through contentPadding, the margins of every dialog.
	 */
	public final float rowHeight = 1.5f * bodyLineHeight;
	private float buttonY;

	private final float buttonWidth = ScreenTools.screenWidth * 0.29f;
	/**
	 * Both rects are centred vertically on center.y and shifted sideways by 22% of dialogWidth;
	 * buttonY moves them down only at draw time. With 1080 px, the left rect spans from
	 * center.x−337.2 to center.x−24.0.
	 */
	public final RectF leftButtonRect = new RectF(center.x - dialogWidth * 0.22f - buttonWidth / 2.0f,
			center.y - rowHeight / 2.0f,
			center.x - dialogWidth * 0.22f - buttonWidth / 2.0f + buttonWidth,
			center.y + rowHeight / 2.0f),
			rightButtonRect = new RectF(center.x + dialogWidth * 0.22f - buttonWidth / 2.0f,
					center.y - rowHeight / 2.0f,
					center.x + dialogWidth * 0.22f - buttonWidth / 2.0f + buttonWidth,
					center.y + rowHeight / 2.0f);

	public final BitmapButton leftButton = new BitmapButton(new Point(leftButtonRect.centerX(), leftButtonRect.centerY()), leftButtonRect.width(), leftButtonRect.height() * 1.5f, null);
	{
		// Draws the button through drawButton, fetching its text again on each draw.
		leftButton.setBeforeDraw(new BitmapButton.ButtonListener() {
			@Override
			public void draw(Canvas canvas, float pivotX, float pivotY, boolean pressed, Paint returnPaint)
			{
				drawButton(canvas, pressed, pivotX, pivotY, getLeftButtonText(), leftButtonRect);
			}
		});
	}

	public final BitmapButton rightButton = new BitmapButton(new Point(rightButtonRect.centerX(), rightButtonRect.centerY()), rightButtonRect.width(), rightButtonRect.height() * 1.5f, null);
	{
		rightButton.setBeforeDraw(new BitmapButton.ButtonListener() {
			@Override
			public void draw(Canvas canvas, float pivotX, float pivotY, boolean pressed, Paint returnPaint)
			{
				drawButton(canvas, pressed, pivotX, pivotY, getRightButtonText(), rightButtonRect);
			}
		});
	}

	private void drawButton(Canvas canvas, boolean pressed, float pivotX, float pivotY, String text, RectF rect)
	{
		// Keeps the RGB of tile colour 4 when pressed and 3 otherwise, and takes the alpha from
		// buttonPaint's current alpha as scaled by fadeContent; at alpha 128 the top byte becomes
		// 0x80.
		buttonPaint.setColor((GameMechanics.TILE_COLORS[pressed ? 4 : 3] & 0x00ffffff) + 0x1000000 * buttonPaint.getAlpha());

		// The offset is undone after drawing so the stored rect keeps its base position; without
		// the undo, it would drift further on every frame.
		rect.offset(pivotX, pivotY);
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, buttonPaint);
		canvas.drawText(text, rect.centerX(), rect.centerY() + buttonBaseline, buttonTextPaint);
		rect.offset(-pivotX, -pivotY);
	}

	/**
	 * One row plus the border; used as the top margin by subclasses and as the gap between the
	 * buttons and the panel's bottom edge.
	 */
	public final float contentPadding = rowHeight * 1.0f + borderWidth;

	private String leftButtonText, rightButtonText;

	@Override
	public final void onShow()
	{
		// The cached texts decide whether each button is drawn and hit-tested: a null text hides
		// that button. effects.clear drops effects left from an earlier showing.
		contentHeight = getHeight();
		leftButtonText = getLeftButtonText();
		rightButtonText = getRightButtonText();

		effects.clear();
	}

	public abstract void drawContent(double timeDelta, Canvas canvas, float dlgHeight, float progress);
	public abstract String getRightButtonText();
	public abstract String getLeftButtonText();

	@Override
	public float getInDuration()
	{
		return 0.5f;
	}

	@Override
	public final boolean isBlocking()
	{
		// Reports true while any effect is held, and always for a won dialog.
		return !effects.isEmpty() || isWonDialog();
	}

	@Override
	public float getOutDuration()
	{
		return 0.5f;
	}

	@Override
	public final void drawFrame(double timeDelta, Canvas canvas, float progress)
	{
		float dlgHeight = contentHeight;

		// Outside the in and out animations, the panel keeps its full height; the overshoot
		// interpolator can briefly push the height past contentHeight.
		if (dialog.getState() == GDialog.DialogState.IN_ANIM)
			dlgHeight = openInterpolator.getInterpolation(progress) * contentHeight;
		else if (dialog.getState() == GDialog.DialogState.OUT_ANIM)
			dlgHeight =  closeInterpolator.getInterpolation(progress) * contentHeight;

		// Multiplying by 0x1000000 moves the value into the alpha byte; at progress 0.5, alpha is
		// 48 (0x30), giving 0x30ffffff.
		int alpha = (int)(overlayAlpha * progress);
		alpha *= 0x1000000;
		int color = overlayColor + alpha;

		// SRC_OVER lays the translucent white over every pixel of the frame-buffer snapshot,
		// lightening it in proportion to progress.
		overlayPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_OVER));

		canvas.drawBitmap(dialog.frameBuffer, 0.0f, 0.0f, overlayPaint);

		backgroundRect.set(padding, center.y - dlgHeight / 2.0f, padding + dialogWidth, center.y + dlgHeight / 2.0f);

		// During closing, with progress below 0.5, the panel and border fade together; at progress
		// 0.25 their alpha is 255 times the close interpolation of 0.5.
		if (dialog.getState() == GDialog.DialogState.OUT_ANIM && progress < 0.5)
		{
			backgroundPaint.setAlpha((int) (255.0f * closeInterpolator.getInterpolation(progress/0.5f)));
			borderPaint.setAlpha((int) (255.0f * closeInterpolator.getInterpolation(progress/0.5f)));
		}
		else
		{
			backgroundPaint.setAlpha(255);
			borderPaint.setAlpha(255);
		}

		canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);
		canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, borderPaint);

		// Maps progress 0.5..1 onto 0..1; it is only used when progress exceeds 0.5, so a negative
		// value never reaches fadeContent.
		float contentProgress = (progress - 0.5f) / 0.5f;

		// Content and buttons appear during the second half of the animation
		if (progress > 0.5)
		{
			fadeContent(contentProgress);

			// Places the button row contentPadding above the panel's bottom edge as the height
			// animates; it is stored so onTouch hit-tests at the last drawn offset.
			buttonY = dlgHeight * 0.5f - contentPadding;
			if (leftButtonText != null)
				leftButton.draw(canvas, 0.0f, buttonY, null);
			if (rightButtonText != null)
				rightButton.draw(canvas, 0.0f, buttonY, null);

			// restoreAlpha must follow in the same frame; otherwise the scaled alpha would be
			// saved as the base on the next frame, and the fade would compound toward zero.
			drawContent(timeDelta, canvas, dlgHeight, contentProgress);
			restoreAlpha();
		}

		// Effects are updated on every frame, whatever the progress, and draw on top of the
		// content.
		effects.update(timeDelta, canvas);
	}

	private int savedLabelAlpha, savedTitleAlpha, savedCaptionAlpha, savedSubtitleAlpha, savedButtonAlpha;

	/**
	 * Saves each paint's alpha, then multiplies it by progress; restoreAlpha undoes this from the
	 * saved values.
	 */
	private void fadeContent(float progress)
	{
		savedLabelAlpha = bodyPaint.getAlpha();
		bodyPaint.setAlpha((int)(savedLabelAlpha * progress));
		savedTitleAlpha = titlePaint.getAlpha();
		titlePaint.setAlpha((int)(savedTitleAlpha * progress));
		savedCaptionAlpha = buttonTextPaint.getAlpha();
		buttonTextPaint.setAlpha((int)(savedCaptionAlpha * progress));
		savedSubtitleAlpha = subtitlePaint.getAlpha();
		subtitlePaint.setAlpha((int)(savedSubtitleAlpha * progress));
		savedButtonAlpha = buttonPaint.getAlpha();
		buttonPaint.setAlpha((int)(savedButtonAlpha * progress));
	}

	private void restoreAlpha()
	{
		bodyPaint.setAlpha(savedLabelAlpha);
		titlePaint.setAlpha(savedTitleAlpha);
		buttonTextPaint.setAlpha(savedCaptionAlpha);
		subtitlePaint.setAlpha(savedSubtitleAlpha);
		buttonPaint.setAlpha(savedButtonAlpha);
	}

	@Override
	public boolean onTouch(GRendererView.EventsHandler.TouchEvent event)
	{
		// Short-circuits, so once the left button consumes the event, the right one is not tested.
		return (leftButtonText != null && leftButton.onTouch(event, 0.0f, buttonY, 1.0f)) || (rightButtonText != null && rightButton.onTouch(event, 0.0f, buttonY, 1.0f));
	}

	public boolean isWonDialog()
	{
		return false;
	}

	public static class PictureDialog extends Dialogs2048
	{
		private final Bitmap picture;
		private final float pictureScale;
		private final String rightText;
		private final Bitmap titleImage;
		private final GameHost.Callback callback;

		/**
		 * The button text must not be null, since toUpperCase is called on it.
		 */
		public PictureDialog(Bitmap picture, String rightButtonText, GameHost.Callback rightCallback, GameHost.Callback cb)
		{
			this.picture = picture;
			this.rightText = rightButtonText.toUpperCase();
			rightButton.setOnClickCallback(rightCallback);
			this.callback = cb;
			this.titleImage = GameResources.getInstance().introImage;
			this.pictureScale = 0.6f;

		}
		@Override
		public float getHeight()
		{
			// Reserves 1.3 title-image heights, the scaled picture, two paddings and one title
			// line.
			return titleImage.getHeight() * 1.3f + picture.getHeight() * pictureScale + contentPadding * 2.0f + titleLineHeight;
		}

		@Override
		public GameHost.Callback getCallback()
		{
			return callback;
		}

		@Override
		public String getRightButtonText()
		{
			return rightText;
		}

		@Override
		public String getLeftButtonText()
		{
			return null;
		}

		@Override
		public void drawContent(double timeDelta, Canvas canvas, float dlgHeight, float progress)
		{
			// Lays out from getHeight rather than dlgHeight, so the content stays fixed while the
			// panel animates; titlePaint is passed so the images fade with the text.
			float y = center.y - getHeight() / 2.0f + titleImage.getHeight()/2 + contentPadding;

			CanvasHelper.drawBitmapCentered(canvas, titleImage, center.x, y, titlePaint);
			// Moves from the title image's centre to the scaled picture's centre: 0.7 of the title
			// height plus half the scaled picture height.
			y += (titleImage.getHeight()*0.7f + picture.getHeight()/2 * pictureScale);

			CanvasHelper.drawBitmapScaled(canvas, picture, center.x, y, pictureScale, titlePaint);
		}
	}

	public static class IconDialog extends Dialogs2048
	{
		private final Bitmap icon;
		private final String rightText, leftText;
		private final GameHost.Callback callback;

		/**
		 * Both button texts must be non-null, since each is uppercased.
		 */
		public IconDialog(String leftButtonText,
						  String rightButtonText,
						  GameHost.Callback leftCallback,
						  GameHost.Callback rightCallback,
						  GameHost.Callback cb)
		{
			super();

			this.leftText = leftButtonText.toUpperCase();
			leftButton.setOnClickCallback(leftCallback);

			this.rightText = rightButtonText.toUpperCase();
			rightButton.setOnClickCallback(rightCallback);

			this.callback = cb;
			this.icon = GameResources.getInstance().rateUsBear;
		}

		@Override
		public float getHeight()
		{
			// The icon plus 15%, one padding and half a row.
			return icon.getHeight() * 1.15f + contentPadding + rowHeight/2;
		}

		@Override
		public GameHost.Callback getCallback()
		{
			return callback;
		}
		@Override
		public String getRightButtonText()
		{
			return rightText;
		}
		@Override
		public String getLeftButtonText()
		{
			return leftText;
		}
		@Override
		public void drawContent(double timeDelta, Canvas canvas, float dlgHeight, float progress)
		{
			// Centres the icon 0.4 times (contentPadding + rowHeight/2) above the screen centre.
			float y = center.y - (contentPadding + rowHeight/2) * 0.4f;

			CanvasHelper.drawBitmapCentered(canvas, icon, center.x, y, titlePaint);
		}
	}

	public static class ListDialog extends Dialogs2048
	{
		private final String[] lines;
		private final String rightText, leftText;
		private final GameHost.Callback callback;
		private final boolean hasMechanics;
		private final GameMechanics mechanics;
		private boolean mechanicsDrawn;

		public ListDialog(String[] lines,
						  String leftButtonText,
						  String rightButtonText,
						  GameHost.Callback leftCallback,
						  GameHost.Callback rightCallback)
		{
			// Builds a list dialog with no mechanics and no dialog callback.
			this(lines, null, leftButtonText, rightButtonText, leftCallback, rightCallback, null);
		}

		public ListDialog(String[] lines,
						  GameMechanics mechanics,
						  String leftButtonText,
						  String rightButtonText,
						  GameHost.Callback leftCallback,
						  GameHost.Callback rightCallback,
						  GameHost.Callback cb)
		{
			super();
			this.lines = lines;
			this.leftText = leftButtonText.toUpperCase();
			this.rightText = rightButtonText.toUpperCase();
			leftButton.setOnClickCallback(leftCallback);
			rightButton.setOnClickCallback(rightCallback);
			this.callback = cb;
			mechanicsDrawn = false;
			this.mechanics = mechanics;
			this.hasMechanics = mechanics != null;
		}

		@Override
		public float getHeight()
		{
			// Leaves room for two body lines beyond the text lines, plus two paddings.
			return bodyLineHeight * (lines.length + 2) + contentPadding * 2.0f;
		}

		@Override
		public GameHost.Callback getCallback()
		{
			return callback;
		}

		@Override
		public String getLeftButtonText()
		{
			return leftText;
		}
		@Override
		public String getRightButtonText()
		{
			return rightText;
		}
		@Override
		public void drawContent(double timeDelta, Canvas canvas, float dlgHeight, float progress)
		{
			// The flag makes this dialog instance add the undo-button effect once; since its
			// isFinished always returns false, the layer is never told it is done.
			if (hasMechanics && !mechanicsDrawn)
			{
				effects.add(new AnimationLayer.AnimationCallback() {
					double time = 0;
					final double period = 0.5;

					@Override
					public void update(double timeDelta, Canvas canvas)
					{
						time += timeDelta;
						// Alpha is |time mod 0.5 − 0.25| / 0.2 × 255, capped at 255: at time 0, it
						// computes 318.75 and is capped to 255; at 0.25, it is 0. The button dims
						// and returns twice a second.
						mechanics.drawUndoButton(canvas, Math.min(255, (int) (Math.abs(time % period - 0.25) / 0.2 * 255.0)));
					}

					@Override
					public boolean isFinished()
					{
						return false;
					}

					@Override
					public GameHost.Callback getCallback()
					{
						return null;
					}
				});
				mechanicsDrawn = true;
			}

			float y = center.y;

			for (int c = 0; c < lines.length; ++c)
			{
				// Each line's baseline sits c lines below the content top (the panel top plus
				// padding and border); the initial y is always overwritten.
				y = center.y + bodyLineHeight * c + (-getHeight() / 2.0f + contentPadding + borderWidth) + bodyBaseline;

				canvas.drawText(lines[c], center.x, y, bodyPaint);
			}
		}
	}

	public static class MultilineTextAndPictureDialog extends Dialogs2048
	{
		public enum TextAndPictureDialogType
		{
			WON_DIALOG,
			REGULAR_DIALOG
		}

		private TextAndPictureDialogType type;
		private final String[] lines;
		private final Bitmap picture;
		private final String rightText, leftText;
		private final GameHost.Callback callback;

		private double animationTime;

		public MultilineTextAndPictureDialog(TextAndPictureDialogType type,
											 String[] lines,
											 Bitmap picture,
											 String leftButtonText,
											 String rightButtonText,
											 GameHost.Callback leftCallback,
											 GameHost.Callback rightCallback,
											 GameHost.Callback cb)
		{
			super();
			this.type = type;
			// Uppercases the caller's array in place before storing it.
			for (int c = 0; c < lines.length; ++c)
				lines[c] = lines[c].toUpperCase();
			this.lines = lines;
			this.picture = picture;
			this.leftText = leftButtonText.toUpperCase();
			this.rightText = rightButtonText.toUpperCase();
			leftButton.setOnClickCallback(leftCallback);
			rightButton.setOnClickCallback(rightCallback);
			this.callback = cb;
			animationTime = 0;
		}

		@Override
		public boolean isWonDialog()
		{
			// A won dialog makes isBlocking true for as long as it is shown.
			return type == TextAndPictureDialogType.WON_DIALOG;
		}

		@Override
		public float getHeight()
		{
			float result = titleLineHeight * (lines.length + 2) + contentPadding * 2.0f;
			// A won dialog reserves the shine image's height instead of the picture's, although
			// the picture is still drawn.
			result += type == TextAndPictureDialogType.WON_DIALOG ? GameResources.getInstance().shineImage.getHeight() : picture.getHeight();

			return result;
		}

		@Override
		public GameHost.Callback getCallback()
		{
			return callback;
		}

		@Override
		public String getLeftButtonText()
		{
			return leftText;
		}

		@Override
		public String getRightButtonText()
		{
			return rightText;
		}

		@Override
		public void drawContent(double timeDelta, Canvas canvas, float dlgHeight, float progress)
		{
			float y = center.y;

			for (int c = 0; c < lines.length; ++c)
			{
				y = center.y + titleLineHeight * c + (-getHeight() / 2.0f + contentPadding + borderWidth) + titleBaseline;

				canvas.drawText(lines[c].toUpperCase(), center.x, y, titlePaint);
			}

			// After the loop, y is the last line's baseline; with no lines, it stays at center.y.
			y += titleLineHeight;

			float pictureY = y + picture.getHeight() / 2;
			if (type == TextAndPictureDialogType.WON_DIALOG)
			{
				Bitmap canvasImage = GameResources.getInstance().shineImage;
				// A won dialog centres the picture on the shine image instead of on its own half
				// height.
				pictureY = y + canvasImage.getHeight()/2;

				animationTime += timeDelta;
				double period = 8;
				// The angle sweeps from 0 to about 6.28 over each 8-second period.
				float timeAngle = (float)(animationTime % period / period * 2 * 3.14);
				// Scale runs from 1.3 down to 1.0 at the half second and back, once per second.
				float scale = (float)(Math.abs(animationTime % 1 - 0.5) / 0.5 * 0.3 + 1);
				CanvasHelper.drawBitmapTransformed(canvas, canvasImage, center.x, pictureY, scale, timeAngle, titlePaint);
			}

			CanvasHelper.drawBitmapCentered(canvas, picture, center.x, pictureY, titlePaint);
		}
	}
}
