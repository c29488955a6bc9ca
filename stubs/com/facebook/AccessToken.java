// Stand-in for Facebook SDK's AccessToken: nobody ever logs in, so there is no current token.
package com.facebook;

import java.util.Collections;
import java.util.Set;

public final class AccessToken {
	private final String userId;
	private final Set<String> declinedPermissions;
	private final boolean expired;

	private AccessToken(String userId, Set<String> declinedPermissions, boolean expired) {
		this.userId = userId;
		this.declinedPermissions = Collections.unmodifiableSet(declinedPermissions);
		this.expired = expired;
	}

	/** The current token: always null. */
	public static AccessToken getCurrentAccessToken() {
		return null;
	}

	public Set<String> getDeclinedPermissions() {
		return declinedPermissions;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isExpired() {
		return expired;
	}
}
