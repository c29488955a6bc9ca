/*
 * A touchable button drawn from up to two bitmaps centred on a fixed position, with either a
 * circular or a rectangular hit area. onTouch tracks the pointer that pressed the button and fires
 * the click callback only when that same pointer lifts inside the area. draw chooses the bitmap
 * from the resulting pressed flag. Both draw and onTouch take offsets that shift the button, so a
 * container can move it without changing position, and listeners can paint under or over it.
 */
package com.torderen.tool.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.torderen.GRendererView.EventsHandler.TouchEvent;
import com.torderen.GRendererView.EventsHandler.TouchType;
import com.torderen.GameHost.Callback;
import com.torderen.tool.CanvasHelper;
import com.torderen.tool.geometry.Point;

//Класс, представляющий собой кнопку из 1-2 спрайтов (нажатое и ненажатое состояние)
public class BitmapButton {
	public enum ButtonState {
		HIDDEN, NORMAL
	}
	//половины ширины-высоты для прямоугольной проверки нажатия, квадрат радиуса - для круглой
	private float halfWidth, halfHeight, radiusSquared;
	public boolean selected = false;
	/**
	 * These hold the offsets passed to the most recent draw call, so other code can read where the
	 * button was last drawn.
	 */
	public float lastX = 0, lastY = 0;
	private boolean useRadiusHitTest;
	public final Point position;
	private Bitmap normalBitmap, pressedBitmap;
	private final boolean keepNormalWhenPressed;
	private boolean pressed;
	/**
	 * Id of the pointer that pressed the button, or -1 when no pointer holds it.
	 */
	private int pointerId;
	private Callback onClickCallback;
	private ButtonState state;
	private ButtonListener beforeDraw, afterDraw;

	//кнопка без спрайтов, только область нажатия
	public BitmapButton(Point position, float width, float height, Callback onClickCallback) {
		// This button has no bitmaps, so draw paints only what the listeners add. The hit area is
		// the given width and height, centred on position.
		this(position, null, null, false, onClickCallback);
		this.useRadiusHitTest = false;  
		this.halfWidth = width/2;
		this.halfHeight = height/2;
	}

	//кнопка с круглой областью нажатия
	public BitmapButton(Point position, Bitmap normalBitmap, Bitmap pressedBitmap, boolean keepNormalWhenPressed, float radius, float scale) {
		this(position, normalBitmap, pressedBitmap, keepNormalWhenPressed, null);
		this.useRadiusHitTest = true;		
		// The hit radius scales with scale: radius 40 at scale 1.5 gives radiusSquared 3600, a
		// 60-pixel circle. No click callback is set here; setOnClickCallback supplies one.
		this.radiusSquared = radius*radius * scale*scale;
	}
	
	//кнопка с прямоугольной областью нажатия по размеру спрайта
	public BitmapButton(Point position, Bitmap normalBitmap, Bitmap pressedBitmap, boolean keepNormalWhenPressed, Callback onClickCallback, 
			float halfWidthMultiplier, float halfHeightMultiplier) {
		this(position, normalBitmap, pressedBitmap, keepNormalWhenPressed, onClickCallback);
		this.useRadiusHitTest = false;
		// The hit box is sized from normalBitmap, which must not be null here. For example, a
		// 100-pixel-wide bitmap with multiplier 1.2 gives halfWidth 60.
		this.halfWidth = normalBitmap.getWidth()*halfWidthMultiplier/2;
		this.halfHeight = normalBitmap.getHeight()*halfHeightMultiplier/2;
	}

	private BitmapButton(Point position, Bitmap normalBitmap, Bitmap pressedBitmap, boolean keepNormalWhenPressed, Callback onClickCallback) {
		this.position = position;
		this.normalBitmap = normalBitmap;
		this.pressedBitmap = pressedBitmap;
		this.keepNormalWhenPressed = keepNormalWhenPressed;
		this.pressed = false;
		this.pointerId = -1;
		this.onClickCallback = onClickCallback;
		this.state = ButtonState.NORMAL;
	}

	public void setNormalBitmap(Bitmap normalBitmap) {
		this.normalBitmap = normalBitmap;
	}

	public void setPressedBitmap(Bitmap pressedBitmap) {
		this.pressedBitmap = pressedBitmap;
	}

	public void setOnClickCallback(Callback onClickCallback) {
		this.onClickCallback = onClickCallback;
	}

	public void setBeforeDraw(ButtonListener listener) {
		beforeDraw = listener;
	}

	public void setAfterDraw(ButtonListener listener) {
		afterDraw = listener;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	public void draw(Canvas canvas) {
		draw(canvas, 0, 0, null);
	}
	
	public void draw(Canvas canvas, float selfOffsetX, float selfOffsetY, Paint paint) {
		if (this.state == ButtonState.HIDDEN) {
			return;
		}
		if (beforeDraw != null) {
			beforeDraw.draw(canvas, selfOffsetX, selfOffsetY, pressed, paint);
		}

		if (!pressed) {
			if (normalBitmap != null) {
				CanvasHelper.drawBitmapCentered(canvas, normalBitmap, position.x + selfOffsetX, position.y + selfOffsetY, paint);
			}
		} else {
			// With keepNormalWhenPressed, the pressed bitmap is layered over the normal one
			// instead of replacing it.
			if (keepNormalWhenPressed && normalBitmap != null) {
				CanvasHelper.drawBitmapCentered(canvas, normalBitmap, position.x + selfOffsetX, position.y + selfOffsetY, paint);
			}
			if (pressedBitmap != null) {
				CanvasHelper.drawBitmapCentered(canvas, pressedBitmap, position.x + selfOffsetX, position.y + selfOffsetY, paint);
			}			
		}
		this.lastX = selfOffsetX;
		this.lastY = selfOffsetY;
		if (afterDraw != null) {
			afterDraw.draw(canvas, selfOffsetX, selfOffsetY, pressed, paint);
		}
	}

	public boolean onTouch(TouchEvent touch) {
		return onTouch(touch, 0, 0, 1);
	}

	/**
	 * multiplier scales the hit area in both modes. The circle test compares squared distances,
	 * which avoids a square root, and excludes the edge. The box test includes its edges.
	 */
	public boolean onTouch(TouchEvent touch, float selfOffsetX, float selfOffsetY, float multiplier) {
		if (state == ButtonState.HIDDEN) {
			return false;
		}
		boolean result = false;

		boolean touchInBounds;
		if (useRadiusHitTest) {
			touchInBounds = ((position.x+selfOffsetX - touch.x) * (position.x+selfOffsetX - touch.x) + 
						(position.y+selfOffsetY - touch.y) * (position.y+selfOffsetY - touch.y) < 
				radiusSquared*multiplier*multiplier);
		} else {
			touchInBounds = (Math.abs(position.x+selfOffsetX - touch.x) <= halfWidth*multiplier) && 
					(Math.abs(position.y+selfOffsetY - touch.y) <= halfHeight*multiplier);
		}
		// An UP from the pressing pointer always releases the button and consumes the event. It
		// clicks only if it lands inside the area, so dragging off before lifting cancels the
		// click.
		if (touch.type == TouchType.UP && touch.pointerId == pointerId) {
			if (pressed && onClickCallback != null && touchInBounds) {
				onClickCallback.run();
			}
			pressed = false;
			pointerId = -1;
			result = true;
		} else if (touch.type == TouchType.DOWN && touchInBounds) {
			pressed = true;
			pointerId = touch.pointerId;
			result = true;
		}
		return result;
	}

	public interface ButtonListener {
		void draw(Canvas canvas, float selfOffsetX, float selfOffsetY, boolean pressed, Paint paint);
	}
}
