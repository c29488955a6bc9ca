// Stand-in for Facebook SDK's shrunk ProfileTracker (l): tracks from construction until b(); the profile never changes.
package com.facebook;

public abstract class l {
	private boolean tracking = true;

	/** Called when the current profile changes. */
	protected abstract void a(Profile oldProfile, Profile currentProfile);

	/** Stops tracking. */
	public void b() {
		tracking = false;
	}

	/** Whether it is tracking. */
	public boolean c() {
		return tracking;
	}
}
