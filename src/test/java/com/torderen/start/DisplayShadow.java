package com.torderen.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start's stand-in display: a shadow of SurfaceView whose holder has a valid Surface and hands
 * out a Canvas over one screen bitmap, which the start saves. Robolectric's own holder has none.
 */
@Implements(SurfaceView.class)
public class DisplayShadow extends ShadowSurfaceView {
	/** What the display shows; set by the start before the activity is built. */
	public static Bitmap screen;
	/** Held from lockCanvas to unlockCanvasAndPost, and by the start while it saves the screen. */
	static final ReentrantLock frameLock = new ReentrantLock();

	/**
	 * getHolder and getFakeSurfaceHolder return this one holder, so the callbacks the app adds are
	 * the ones create calls.
	 */
	private final DisplayHolder holder = new DisplayHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** Punches the view's hole in the window, through which the surface shows. */
	@Implementation
	protected void draw(Canvas canvas) {
		// Colour 0 drawn with CLEAR makes the pixels fully transparent.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
	}

	@Implementation
	protected void dispatchDraw(Canvas canvas) {
		draw(canvas);
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	public static class DisplayHolder extends FakeSurfaceHolder {
		/**
		 * Always valid, so a check of isValid before drawing passes.
		 */
		private final Surface surface = new Surface() {
			@Override
			public boolean isValid() {
				return true;
			}
		};

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Rect getSurfaceFrame() {
			// The frame is the screen bitmap's size, so screen must be set first.
			return new Rect(0, 0, screen.getWidth(), screen.getHeight());
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// The lock is taken here and freed in unlockCanvasAndPost, so each lockCanvas needs a
			// post on the same thread. ReentrantLock throws if another thread unlocks.
			frameLock.lock();
			// A new Canvas on the same bitmap clears nothing; each frame paints over the last.
			Canvas canvas = new Canvas(screen);
			if (dirty != null)
				canvas.clipRect(dirty);
			return canvas;
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frameLock.unlock();
		}

		/** What the system does once the window shows the view. */
		public void create(int width, int height) {
			// Called on a copy, so a callback that adds or removes callbacks does not disturb the
			// loop.
			for (Callback callback : getCallbacks().toArray(new Callback[0]))
				callback.surfaceCreated(this);
			emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888, width, height);
		}
	}
}
