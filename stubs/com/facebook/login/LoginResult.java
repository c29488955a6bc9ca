// Stand-in for Facebook SDK's LoginResult: the granted token.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
	private final AccessToken accessToken;

	LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}
}
