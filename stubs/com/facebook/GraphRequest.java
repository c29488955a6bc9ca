// Stand-in for Facebook SDK's GraphRequest: with no login nothing is sent, so executing does nothing.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private Bundle parameters;
	private final HttpMethod httpMethod;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
	}

	/** A request for the token's own user. */
	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		// The callback is dropped, so it is never called; the real SDK calls it with the response.
		return new GraphRequest(accessToken, "me", null, HttpMethod.GET, null);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** Executes in the background: nothing is sent. */
	public void executeAsync() {
	}
}
