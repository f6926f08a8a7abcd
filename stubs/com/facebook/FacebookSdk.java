// Stand-in for the Facebook Android SDK (see README.md, "Stand-ins").
package com.facebook;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the Facebook Android SDK (a sign-in service), entry point. Nothing goes to Facebook:
 * every login signs in as the stand-in account described in stubs/facebook-account.properties
 * (read relative to the working directory, the project root), and the Graph requests answer
 * from that account (see LoginManager and GraphRequest).
 */
public final class FacebookSdk {
	private static Properties account;

	public static void sdkInitialize(Context context) {
	}

	/** The stand-in account: id, name, first_name, last_name, email, token. */
	public static synchronized Properties getAccount() {
		if (account == null) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream("stubs/facebook-account.properties")) {
				p.load(in);
			} catch (IOException e) {
				throw new FacebookException("stand-in account not readable: " + e);
			}
			account = p;
		}
		return account;
	}
}
