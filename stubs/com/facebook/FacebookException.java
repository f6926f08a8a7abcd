// Stand-in for the Facebook SDK (see README.md, "Stand-ins").
package com.facebook;

/** Stand-in for the Facebook SDK (sign-in service): an error of a login or Graph request. */
public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
