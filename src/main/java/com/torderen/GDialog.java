/*
 * Singleton that overlays one dialog at a time on a snapshot of the screen, moving through HIDDEN,
 * IN_ANIM, SHOW, OUT_ANIM and back to HIDDEN. show() copies the current frame into frameBuffer and
 * starts the in-animation. draw() adds frame time to elapsed, turns it into a 0..1 scale for the
 * content's drawFrame, and changes state when a duration runs out. handleEvents() swallows key
 * input and routes touches to the content. hide() either drops straight to HIDDEN and runs the
 * content's callback, or starts the out-animation; most methods lock the instance so the render
 * and input threads see one state.
 */
package com.torderen;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.torderen.tool.ScreenTools;
import com.torderen.tool.geometry.Point;

import java.util.ArrayList;

public class GDialog {
	public static enum DialogState {
		HIDDEN, IN_ANIM, SHOW, OUT_ANIM;
	}

	private static GDialog instance;

	/**
	 * Created lazily without locking; the constructor allocates a full-screen bitmap, so
	 * ScreenTools sizes must already be set on first call.
	 */
	public static GDialog getInstance () {
		if (instance==null)
			instance = new GDialog();
		return instance;
	}

	private volatile DialogState state;
	private volatile DialogContent dialog;
	/**
	 * Seconds spent in the current animation state; reset to 0 on every state change.
	 */
	private float elapsed = 0f;
	private float inDuration;
	private float outDuration;

	public final Bitmap frameBuffer;

	/**
	 * Set when content consumes a touch or the in-animation ends, cleared by each draw;
	 * needsRedraw only looks at it in SHOW.
	 */
	private boolean redraw;

	public final Point center = new Point(ScreenTools.screenWidth/2, ScreenTools.screenHeight/2);

	private GDialog() {
		if (state == null) state = DialogState.HIDDEN;
		frameBuffer = Bitmap.createBitmap(
				ScreenTools.screenWidth,
				ScreenTools.screenHeight,
				Bitmap.Config.ARGB_8888);
		redraw = true;
	}

	public DialogState getState() {
		return state;
	}

	public synchronized boolean show(final DialogContent newDialogContent, final Bitmap currentScreenFrame) {
		// Refuses while a dialog is in any non-hidden state, including its out-animation.
		if (isActive()) return false;
		dialog = newDialogContent;
		dialog.onShow();
		inDuration = dialog.getInDuration();
		outDuration = dialog.getOutDuration();
		final Canvas canvas = new Canvas(frameBuffer);
		canvas.drawBitmap(currentScreenFrame, 0, 0, null);

		state = DialogState.IN_ANIM;
		elapsed = 0;
		return true;
	}

	public synchronized void handleEvents(GRendererView.EventsHandler events) {
		if (!isActive()) return;
		// Keys are discarded while a dialog is active so they never reach the screen beneath.
		events.clearKeys();
		final ArrayList<GRendererView.EventsHandler.TouchEvent> newTouchEvents = events.pollTouchEvents();

		for (int i=0; i<newTouchEvents.size(); i++) {
			final GRendererView.EventsHandler.TouchEvent touch = newTouchEvents.get(i);
			// Unconsumed UP touches outside the band around center.y close the dialog: with
			// center.y 400 and height 200, UP at y 250 or 550 closes it, y 350 does not.
			if (!dialog.onTouch(touch)) {
				// An UP touch above or below the dialog's height closes a fully shown dialog.
				final float height = dialog.getHeight();
				if (state == DialogState.SHOW
						&& touch.type == GRendererView.EventsHandler.TouchType.UP
						&& (touch.y < center.y - height/2 || touch.y > center.y + height / 2))
					hide(false, true);
			}
			else {
				redraw = true;
				// Stops at the first consumed touch; the rest of the polled batch is dropped
				// because the queue was already cleared.
				break;
			}
		}
	}

	/**
	 * Returns true if the dialog should be drawn in the next frame.
	 */
	public synchronized boolean needsRedraw() {
		// A blocking dialog forces a redraw on every frame regardless of state.
		return (state==DialogState.SHOW && redraw) || state==DialogState.IN_ANIM || state==DialogState.OUT_ANIM || (dialog != null && dialog.isBlocking());
	}

	/**
	 * Renders the current dialog.
	 * @param delta elapsed time before this frame and the previous one, in seconds
	 * @param canvas a canvas for output
	 */
	public synchronized void draw(final double delta, final Canvas canvas) {
		if (!isActive()) return;
		redraw = false;
		if (state == DialogState.HIDDEN) return;

		elapsed += delta;
		float scale;

		dialog.getHeight();

		// With inDuration 0.25 and elapsed 0.1 the scale is 0.4; once elapsed passes 0.25 the
		// state becomes SHOW with scale 1.
		scale = (state==DialogState.SHOW) ? 1 : 0;
		if (state==DialogState.IN_ANIM) {
			if (elapsed > inDuration) {
				elapsed = 0; state = DialogState.SHOW;
				scale = 1;
				redraw = true;
			} else
				scale = elapsed/inDuration;
		}
		// With outDuration 0.2 and elapsed 0.05 the scale is 0.75; past 0.2, hide() sees a
		// non-SHOW state, goes straight to HIDDEN, runs the callback and nothing is drawn that
		// frame.
		if (state==DialogState.OUT_ANIM) {
			if (elapsed > outDuration) {
				hide(false, true);
				return;
			} else
				scale = 1f - elapsed/outDuration;
		}
		if (dialog != null)
			dialog.drawFrame(delta, canvas, scale);
		else
			throw new IllegalStateException("Trying to draw dialog, when no dialog instance is available");

	}

	public synchronized boolean isActive() {
		return state !=DialogState.HIDDEN;
	}

	public synchronized boolean hide(boolean reallyNow, boolean shouldRunCallback) {
		if (isActive()) {
			// From SHOW without reallyNow only the out-animation starts and the callback waits
			// until draw() finishes it; from IN_ANIM or OUT_ANIM the dialog closes at once.
			if (reallyNow || state!= DialogState.SHOW) {
				state = DialogState.HIDDEN;
				elapsed = 0;
				redraw = false;
				if (dialog != null) {
					final GameHost.Callback action = dialog.getCallback();
					if (action != null && shouldRunCallback)
						action.run();
				}
			} else {
				state = DialogState.OUT_ANIM;
				elapsed = 0;
			}
			return true;
		}
		return false;
	}

	/**
	 * Durations are in seconds, since draw() adds the per-frame delta in seconds to elapsed;
	 * getHeight sets the band for closing taps.
	 */
	public interface DialogContent {
		float getInDuration();
		float getOutDuration();

		void drawFrame(double timeDelta, Canvas canvas, float animationValue);

		/**
		 *
		 * @param touch event data
		 * @return true if the event was consumed
		 */
		boolean onTouch(GRendererView.EventsHandler.TouchEvent touch);

		GameHost.Callback getCallback();

		boolean isBlocking();

		float getHeight();

		void onShow();
	}


	/**
	 * Closes immediately, skipping the out-animation, and runs the callback; isPersistent here
	 * always returns false.
	 */
	public boolean tryHide() {
		if (isPersistent())
			return false;
		else
			return hide(true, true);
	}

	public boolean isPersistent() {
		return false;
	}
}
