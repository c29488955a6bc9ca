/*
 * A text banner that animates itself as an AnimationLayer entry. show resets the timing and
 * inserts the banner into the layer, and each update draws one frame. Once time runs out,
 * isFinished turns true and the layer drops the banner. By progress, the lifetime splits into
 * three phases: slide and fade in, hold still, then slide and fade out.
 */
package com.torderen.tool.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.torderen.GameHost.Callback;
import com.torderen.tool.geometry.Point;

public class MessageBanner implements AnimationLayer.AnimationCallback {

	private final Paint paint;
	private final float distance;
	private final float textX, textY;
	private final Interpolator overshootInterpolator;
	private final Interpolator accelerateInterpolator;
	private final Interpolator decelerateInterpolator;
	private boolean showing;
	private double duration;
	private double remaining;
	private double progress;
	private boolean reverse;
	private String text;
	private final AnimationLayer queue;

	public MessageBanner(AnimationLayer queue, Paint paint, Point textPosition, float distance) {
		this.queue = queue;
		this.showing = false;
		this.textX = textPosition.x;
		this.textY = textPosition.y;
		// The paint is copied because update changes its alpha on animated frames.
		this.paint = new Paint(paint);
		this.distance = distance;
		
		overshootInterpolator = new OvershootInterpolator(1.7f);
		accelerateInterpolator = new AccelerateInterpolator(2.0f);
		decelerateInterpolator = new DecelerateInterpolator(1.0f);
	}

	public void show(String text) {
		show(text, 1.5, false);
	}
	
	public void show(String text, double duration) {
		show(text, duration, false);
	}

	public void show(String text, double duration, boolean noTimer) {
		// Removing first keeps a repeated show from leaving two entries of the same banner in the
		// layer; the banner restarts from the beginning with the new text.
		queue.remove(this);
		this.text = text;
		this.duration = duration;
		remaining = this.duration;
		progress = 0;
		showing = true;
		// When true, the text stays at textY and only its alpha fades in and out.
		reverse = noTimer;
		queue.add(this);
	}

	//фазы: появление до 0.2, показ до 0.85, затем исчезание
	@Override
	public void update(double deltaTime, Canvas renderer) {
		remaining -= deltaTime;
		if (remaining <= 0) {
			// Nothing is drawn on the final frame. Setting showing to false lets the layer remove
			// the banner.
			remaining = 0;
			progress = 0;
			showing = false;
		} else {
			// Example: with duration 1.5 and 0.45 seconds elapsed, remaining is 1.05 and progress
			// is 0.3, which is the hold phase. The fade-in covers the first 0.3 seconds and the
			// fade-out the last 0.225.
			progress = 1 - remaining / duration;

			if (progress < 0.2) {
				float phi = overshootInterpolator.getInterpolation((float) (progress / 0.2));
				float offsetY = reverse ? 1 : phi;
				paint.setAlpha((int) (255 * decelerateInterpolator.getInterpolation((float) (progress / 0.2))));
				// The text starts distance below textY and rises, overshooting slightly before it
				// settles as phi reaches 1.
				renderer.drawText(text, textX, textY + (1 - offsetY) * distance, paint);
			} else if (progress < 0.85) {
				renderer.drawText(text, textX, textY, paint);
			} else {
				float phi = accelerateInterpolator.getInterpolation((float) ((progress - 0.85f) / 0.15));
				float offsetY = reverse ? 0 : phi;
				paint.setAlpha((int) (255 * decelerateInterpolator.getInterpolation((float) (1 - (progress - 0.85f) / 0.15))));
				// The text sinks by up to distance while alpha falls from 255 to 0.
				renderer.drawText(text, textX, textY + offsetY * distance, paint);
			}
		}
	}

	@Override
	public boolean isFinished() {
		return !showing;
	}

	@Override
	public Callback getCallback() {
		return null;
	}
	
}
