// Stand-in for Facebook SDK's ProfileTracker: tracks from construction until stopTracking(); the profile never changes.
package com.facebook;

public abstract class ProfileTracker {
	private boolean tracking = true;

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void stopTracking() {
		tracking = false;
	}

	public boolean isTracking() {
		return tracking;
	}
}
