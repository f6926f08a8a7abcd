// Stand-in for the Facebook SDK (see README.md, "Stand-ins").
package com.facebook;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK (sign-in service): the answer to a Graph request. */
public class GraphResponse {
	private final JSONObject jsonObject;
	private final FacebookRequestError error;

	GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
		this.jsonObject = jsonObject;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}
}
