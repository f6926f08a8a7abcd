// Stand-in for the Facebook SDK (see README.md, "Stand-ins").
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK (sign-in service): every login succeeds as the stand-in account,
 * with the permissions asked for. The result is posted to the main Looper, so a callback
 * registered right after the login call still gets it: the token becomes the current one and the
 * most recently registered callback gets onSuccess.
 */
public class LoginManager {
	private static LoginManager instance;

	private volatile FacebookCallback<LoginResult> callback;

	public static synchronized LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(permissions);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(permissions);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	private void logIn(final Collection<String> permissions) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				FacebookCallback<LoginResult> result = callback;
				AccessToken token;
				try {
					token = new AccessToken(FacebookSdk.getAccount().getProperty("token"), permissions);
				} catch (FacebookException e) {
					if (result != null)
						result.onError(e);
					return;
				}
				AccessToken.setCurrentAccessToken(token);
				if (result != null)
					result.onSuccess(new LoginResult(token));
			}
		});
	}
}
