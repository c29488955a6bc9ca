/*
 * SurfaceView whose own thread repeatedly updates and draws the activity's current game screen
 * into a shared bitmap, then copies that bitmap onto the surface. EventsHandler is registered as
 * key and touch listener on the view: UI-thread callbacks queue events and the game side polls
 * them, with MOVE events reduced to the newest per pointer. startThread and stopThread bracket the
 * loop through the volatile running flag. setOnDrawFrameCallbackOnce queues one task that runs on
 * the render thread right after the next fully posted frame.
 */
package com.torderen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Process;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.torderen.screen.AbGameScreen;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.geometry.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A surface view having a bitmap frame buffer, which is drawn to the surface from its own render thread.
 */
public class GRendererView extends SurfaceView implements Runnable {

	public static class EventsHandler implements View.OnKeyListener, View.OnTouchListener {

		public class KeyInput {
			public final int keyCode;
			public final int unicodeChar;
			public final int action;

			public KeyInput(int keyCode, int unicodeChar, int action) {
				this.keyCode = keyCode;
				this.unicodeChar = unicodeChar;
				this.action = action;
			}
		}

		public static enum TouchType { UP, DOWN, MOVE }

		public class TouchEvent {
			public final TouchType type;
			public final int pointerId;
			public final int x, y;

			public TouchEvent (TouchType type, int pointerId, int x, int y) {
				this.type = type;
				this.pointerId = pointerId;
				this.x = x;
				this.y = y;
			}

			public Point toPoint() {
				return new Point(x, y);
			}

			@Override
			public String toString() {
				return "Touch" + type + "(" + x + "," + y + ":id=" + pointerId + ")";
			}
		}

		/**
		 * Pressed flags indexed by key code, kept only for codes 0..127.
		 */
		private boolean[] keyState = new boolean[128];
		private ArrayList<KeyInput> keyEvents = new ArrayList<KeyInput>();
		private ArrayList<KeyInput> pendingKeyEvents = new ArrayList<KeyInput>();
		private int pendingCount = 0;

		private List<TouchEvent> touchEvents = Collections.synchronizedList(new ArrayList<TouchEvent>());
		/**
		 * Returned as-is by takeTouchEvents when the queue is empty, so callers then get this
		 * shared list rather than a fresh copy.
		 */
		private ArrayList<TouchEvent> pendingTouchEvents = new ArrayList<TouchEvent>();

		public EventsHandler (View renderView) {
			renderView.setOnKeyListener(this);
			renderView.setOnTouchListener(this);
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			synchronized (this) {
				// the pressed state is tracked for key codes 0..127 only
				if (keyCode >= 0 && keyCode <= 127) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						keyState[keyCode] = true;
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						keyState[keyCode] = false;
					}
				}
				// While pendingCount is non-zero, new key events go to pendingKeyEvents instead of
				// keyEvents.
				if (pendingCount == 0)
					keyEvents.add(new KeyInput(keyCode, event.getUnicodeChar(), event.getAction()));
				else
					pendingKeyEvents.add(new KeyInput(keyCode, event.getUnicodeChar(), event.getAction()));

				// Returning false leaves the key for the view and system to handle as well.
				return false;
			}

		}

		public synchronized void clearKeys() {
			keyEvents.clear();
			pendingKeyEvents.clear();
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			synchronized (this) {
				final int action = event.getActionMasked();
				final int pointerIndex = event.getActionIndex();
				switch (action) {
					case MotionEvent.ACTION_MOVE:
						// A MOVE carries every active pointer, so one event is queued per pointer.
						for (int i=0; i<event.getPointerCount(); i++)
							touchEvents.add(new TouchEvent(TouchType.MOVE,
									event.getPointerId(i), (int)event.getX(i), (int)event.getY(i)));
						break;
					case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN:
						touchEvents.add(new TouchEvent(TouchType.DOWN,
								event.getPointerId(pointerIndex), (int)event.getX(pointerIndex), (int)event.getY(pointerIndex)));
						break;
					// CANCEL is queued as UP so a cancelled pointer is not left looking pressed.
					case MotionEvent.ACTION_CANCEL: case MotionEvent.ACTION_UP: case MotionEvent.ACTION_POINTER_UP:
						touchEvents.add(new TouchEvent(TouchType.UP,
								event.getPointerId(pointerIndex), (int)event.getX(pointerIndex), (int)event.getY(pointerIndex)));
						break;
				}
				// Returning true consumes the gesture so its later events keep arriving here.
				return true;
			}
		}

		/**
		 * Retrieves the current touch events from the device. As an approximation, a maximum
		 * of one MOVE event per pointer is returned.
		 */
		public ArrayList<TouchEvent> pollTouchEvents() {
			return takeTouchEvents(true);
		}

		/**
		 * Collects the queued touch events, keeping only the newest MOVE event of each pointer.
		 * @param clearQueue if true, the queued events are cleared afterwards
		 */
		public ArrayList<TouchEvent> takeTouchEvents (boolean clearQueue) {
			final int MAX_POINTERS = 10;
			ArrayList<TouchEvent> events;

			// Size is read without the list lock; an empty queue returns the shared pending list.
			if (touchEvents.size() == 0)
				events = pendingTouchEvents;
			else {
				events = new ArrayList<>();
				final boolean[] touched = new boolean[MAX_POINTERS];
				synchronized (touchEvents) {
					// Walks newest to oldest so the first MOVE met per pointer is its latest:
					// [MOVE p0 (1,1), DOWN p1, MOVE p0 (5,5)] keeps MOVE p0 (5,5) and DOWN p1 and
					// ends as [DOWN p1, MOVE p0 (5,5)]. MOVEs with pointer id 10 or more are
					// dropped; DOWN and UP always stay.
					for (int i = touchEvents.size() - 1; i >= 0; i--) {
						final TouchEvent event = touchEvents.get(i);

						if (event.type == TouchType.MOVE) {
							if (event.pointerId < MAX_POINTERS && touched[event.pointerId] == false) {
								events.add(event);
								touched[event.pointerId] = true;
							}
						} else {
							events.add(event);
						}
					}
					// Clearing under the same list lock keeps onTouch from adding an event between
					// the copy and the clear.
					if (clearQueue)
						touchEvents.clear();
				}

				// Restores oldest-first order after the backward walk.
				Collections.reverse(events);
			}
			return events;
		}
	}


	// The Surface system


	private final SurfaceHolder holder;
	private volatile boolean running = false;
	private Thread renderThread = null;
	private final AbGActivity activity;
	private final Bitmap frameBuffer;
	private final EventsHandler eventsHandler;
	private volatile GameHost.Callback frameCallback;

	public GRendererView (Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		// The context must be an AbGActivity, otherwise the cast throws.
		activity = (AbGActivity)context;
		frameBuffer = activity.getScreenBitmap();
		holder = getHolder();
		holder.setFormat(PixelFormat.RGBA_8888);
		eventsHandler = new EventsHandler(this);
	}

	public GRendererView(Context context, AttributeSet attributeSet) {
		this(context,attributeSet, 0);
	}

	public GRendererView(Context context) {
		this(context, null);
	}

	public EventsHandler getEventsHandler() {
		return eventsHandler;
	}

	/**
	 * Clears the flag and waits for the loop to exit; an interrupt is not propagated and the join
	 * is retried until the thread ends, so startThread must have run first.
	 */
	public void stopThread() {
		running = false;
		while(true) {
			try {
				renderThread.join();
				return;
			} catch(InterruptedException e) {
			}
		}
	}

	public void startThread() {
		running = true;
		renderThread = new Thread(this);
		renderThread.setName("surface");
		renderThread.start();
	}

	/**
	 * Copies the frame buffer to the surface from the caller's thread; returns false when the
	 * surface is invalid or cannot be locked.
	 */
	public boolean drawFrame() {
		boolean result = true;
		if (holder.getSurface().isValid()) {
			final Canvas canvas = holder.lockCanvas();
			if (canvas == null)
				return false;
			canvas.drawBitmap(frameBuffer, 0, 0, null);
			holder.unlockCanvasAndPost(canvas);
		} else
			result = false;
		return result;
	}

	protected Bitmap getFrameBuffer() {
		return frameBuffer;
	}

	/**
	 * Only one callback waits at a time; a replaced one runs at once on the caller's thread,
	 * outside the lock.
	 */
	public void setOnDrawFrameCallbackOnce(GameHost.Callback callback) {
		// if some previous frame-based event is scheduled, don't cancel it, but run it now
		final GameHost.Callback previous;
		synchronized (this) {
			previous = frameCallback;
			this.frameCallback = callback;
		}
		if (previous != null)
			previous.run();
	}

	@Override
	public void run() {
		Rect clipRect, intermediateRect;
		boolean didDraw;

		try {
			// A failure to raise the priority is ignored and the loop runs at default priority.
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
		} catch (Exception e) {}
		intermediateRect = new Rect();
		clipRect = new Rect(0, 0, 1, 1);

		long now, prevTime = System.nanoTime();
		while (running) {
			// While the surface is invalid prevTime is left unchanged, so the next delta includes
			// the wait.
			if (!holder.getSurface().isValid()) {
				Thread.yield();
				continue;
			}

			now = System.nanoTime();
			// Nanoseconds to seconds: 16,666,667 ns gives about 0.0167 s.
			double delta = (now - prevTime) / 1000000000.0;
			final AbGameScreen screen = activity.getCurrentGameScreen();
			if (screen != null && activity.isScreenActive()) {
				didDraw = false;
				try {
					screen.update(delta);
					// Drawing holds the bitmap's lock so code locking the same bitmap never sees a
					// half-drawn frame.
					synchronized (frameBuffer) {
						didDraw = screen.draw(delta, frameBuffer);
					}
				} catch (Exception e) {
					// An exception from update or draw is reported and the loop goes on, with
					// didDraw left false.
					AnalyticsTools.reportException(activity, e, false);
				}
				if (!didDraw || !activity.isScreenActive()) {
					Thread.yield();
					didDraw = false;
				}
			} else {
				Thread.yield();
				didDraw = false;
			}

			// don't draw with an old thread and new surface,
			// if the screen has changed meanwhile
			if (screen != activity.getCurrentGameScreen()) {
				prevTime = now;
				continue;
			}

			if (!didDraw) {
				Canvas canvas;

				// nothing new was drawn: post just a 1x1 region
				if (clipRect.right != 1 || clipRect.bottom != 1)
					clipRect = new Rect(0, 0, 1, 1);
				canvas = holder.lockCanvas(clipRect);
				if (canvas == null) {
					prevTime = now;
					continue;
				}
				// draw then release
				canvas.drawBitmap(frameBuffer, clipRect, clipRect, null);
				holder.unlockCanvasAndPost(canvas);

			} else {
				Canvas canvas;

				canvas = holder.lockCanvas();
				if (canvas == null) {
					prevTime = now;
					continue;
				}
				// Scales the whole bitmap onto the canvas clip bounds.
				canvas.getClipBounds(intermediateRect);
				canvas.drawBitmap(frameBuffer, null, intermediateRect, null);
				holder.unlockCanvasAndPost(canvas);

				// process any pending callbacks
				final GameHost.Callback callback;
				// Taken and cleared under the lock so each callback runs once, on the render
				// thread, after a full frame is posted.
				synchronized (this) {
					callback = frameCallback;
					frameCallback = null;
				}
				if (callback != null) {
					callback.run();
				}

			}
			// remember time
			prevTime = now;
		}
	}
}
