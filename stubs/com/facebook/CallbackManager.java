// Stand-in for the Facebook SDK (see README.md, "Stand-ins").
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/**
 * Stand-in for the Facebook SDK (sign-in service). The stand-in login answers without an activity
 * result (LoginManager posts it), so onActivityResult never has anything to handle.
 */
public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManagerImpl();
		}
	}
}
