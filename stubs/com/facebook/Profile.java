// Stand-in for Facebook SDK's Profile: nobody ever logs in, so there is no current profile.
package com.facebook;

public final class Profile {
	private Profile() {
	}

	/** The current profile: always null. */
	public static Profile getCurrentProfile() {
		return null;
	}
}
