// Stand-in for the Facebook SDK (see README.md, "Stand-ins").
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Facebook SDK (sign-in service): a Graph request answered from the stand-in
 * account. GET "me" answers the account's id, name, first_name, last_name and email; POST
 * "me/feed" answers a new post id "<id>_<n>". Anything else, or no token, answers an error. The
 * callback is posted to the main Looper.
 */
public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private static final String[] PROFILE = { "id", "name", "first_name", "last_name", "email" };
	private static final AtomicInteger posts = new AtomicInteger();

	private final AccessToken accessToken;
	private final String graphPath;
	private Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
			HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				callback.onCompleted(response.getJSONObject(), response);
			}
		});
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		final GraphResponse response = answer();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(response);
			}
		});
	}

	private GraphResponse answer() {
		try {
			Properties account = FacebookSdk.getAccount();
			JSONObject json = new JSONObject();
			if (accessToken != null && httpMethod == HttpMethod.GET && graphPath.equals("me")) {
				for (String field : PROFILE)
					json.put(field, account.getProperty(field));
			} else if (accessToken != null && httpMethod == HttpMethod.POST && graphPath.equals("me/feed")) {
				json.put("id", account.getProperty("id") + "_" + posts.incrementAndGet());
			} else {
				return new GraphResponse(null, new FacebookRequestError(2500, "Unsupported request: " + httpMethod + " " + graphPath));
			}
			return new GraphResponse(json, null);
		} catch (JSONException | FacebookException e) {
			return new GraphResponse(null, new FacebookRequestError(1, e.getMessage()));
		}
	}
}
