// Stand-in for Facebook SDK's shrunk GraphResponse (h): the response's JSON object (b).
package com.facebook;

import org.json.JSONObject;

public final class h {
	private final JSONObject json;

	h(JSONObject json) {
		this.json = json;
	}

	public JSONObject b() {
		return json;
	}
}
