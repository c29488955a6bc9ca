// Stand-in for Facebook SDK's shrunk LoginResult (e): the granted token (a).
package com.facebook.login;

import com.facebook.AccessToken;

public final class e {
	private final AccessToken accessToken;

	e(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccessToken a() {
		return accessToken;
	}
}
