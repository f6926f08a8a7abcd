// Stand-in for the Facebook SDK (see README.md, "Stand-ins").
package com.facebook;

/** Stand-in for the Facebook SDK (sign-in service): the error of a Graph request. */
public final class FacebookRequestError {
	private final int errorCode;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public FacebookException getException() {
		return new FacebookException(errorMessage);
	}

	@Override
	public String toString() {
		return "{errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
	}
}
