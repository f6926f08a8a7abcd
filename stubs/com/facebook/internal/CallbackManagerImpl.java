// Stand-in for the Facebook SDK (see README.md, "Stand-ins").
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

/** Stand-in for the Facebook SDK (sign-in service): the callback manager and its request codes. */
public final class CallbackManagerImpl implements CallbackManager {

	public enum RequestCodeOffset {
		Login;

		/** The SDK's default request code offset 0xface, plus 0 for Login. */
		public int toRequestCode() {
			return 0xface + ordinal();
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
