// Stand-in for the Facebook SDK (see README.md, "Stand-ins").
package com.facebook.login;

import com.facebook.AccessToken;

/** Stand-in for the Facebook SDK (sign-in service): the result of a successful login. */
public class LoginResult {
	private final AccessToken accessToken;

	LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}
}
