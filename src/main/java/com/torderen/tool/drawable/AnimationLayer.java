/*
 * Keeps an ordered list of animations and advances and draws each one per frame in update. It
 * drops those that report finished and fires their completion callback. An add or remove made
 * while a pass is running, such as from an animation's own update or callback, is parked in a
 * pending list and applied after the pass, so the iterator never sees the list change under it.
 */
package com.torderen.tool.drawable;

import android.graphics.Canvas;

import com.torderen.GameHost.Callback;

import java.util.Iterator;
import java.util.LinkedList;

public final class AnimationLayer {

	private LinkedList<AnimationCallback> animations = new LinkedList<>();
	private LinkedList<AnimationCallback> pendingAdd = new LinkedList<>();
	private LinkedList<AnimationCallback> pendingRemove = new LinkedList<>();
	private volatile boolean running;

	public synchronized void add(AnimationCallback animation) {
		if (!running)
			animations.addLast(animation);
		else
			pendingAdd.add(animation);
	}

	public synchronized void remove(AnimationCallback animation) {
		if (!running)
			animations.remove(animation);
		else
			pendingRemove.add(animation);
	}

	public synchronized void clear() {
		animations.clear();
	}

	public int size() {
		return animations.size();
	}
	
	public boolean isEmpty(){
		return animations.isEmpty();
	}

	public synchronized void update(double dt, Canvas renderer) {
		if(!animations.isEmpty()){
			running = true;
			Iterator<AnimationCallback> iter = animations.iterator();
			while (iter.hasNext()) {
				AnimationCallback animation = iter.next();
				animation.update(dt, renderer);
				if (animation.isFinished()) {
					// The animation is removed before its callback runs, so the callback may
					// re-add the same animation. That add is deferred, and the animation rejoins
					// the list after this pass.
					iter.remove();
					
					Callback callback = animation.getCallback();
					if(callback != null) {
						callback.run();
					}
					
				}
			}
			
			running = false;
			// Pending adds are applied before pending removes, so an animation both added and
			// removed during one pass ends up absent. removeAll also drops every duplicate entry
			// of it.
			if (!pendingAdd.isEmpty()) {
				animations.addAll(pendingAdd);
				pendingAdd.clear();
			}
			if (!pendingRemove.isEmpty()) {
				animations.removeAll(pendingRemove);
				pendingRemove.clear();
			}
		}
	}

	public static interface AnimationCallback {
		void update(double dt, Canvas renderer);

		boolean isFinished();

		Callback getCallback();
	}
}
