// Stand-in for Facebook SDK's GraphRequest (shrunk names): with no login nothing is sent, so executing does nothing.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {
	/** Callback of a request. */
	public interface b {
		void a(h response);
	}

	/** Callback of a "me" request. */
	public interface c {
		void a(JSONObject object, h response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private Bundle parameters;
	private final HttpMethod httpMethod;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, b callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
	}

	/** A request for the token's own user. */
	public static GraphRequest a(AccessToken accessToken, c callback) {
		return new GraphRequest(accessToken, "me", null, HttpMethod.GET, null);
	}

	/** Sets the parameters. */
	public void a(Bundle parameters) {
		this.parameters = parameters;
	}

	/** Executes in the background: nothing is sent. */
	public void j() {
	}
}
