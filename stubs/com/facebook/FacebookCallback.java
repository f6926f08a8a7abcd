// Stand-in for the Facebook SDK (see README.md, "Stand-ins").
package com.facebook;

/** Stand-in for the Facebook SDK (sign-in service): the outcome of a login. */
public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
