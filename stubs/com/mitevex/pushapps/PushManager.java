// Stand-in for the PushApps push service SDK (see README.md, "Stand-ins").
package com.mitevex.pushapps;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the PushApps push service SDK (not served). Nothing is sent anywhere: the one
 * instance keeps what it is given (tags by key, device id type, notification icon, stacking flag).
 */
public class PushManager {

	/** Told the outcome of a sendTag; every caller of the project passes null. */
	public interface SendTagListener {
		void onTagSent(boolean success);
	}

	private static PushManager instance;

	final Map<String, Object> tags = Collections.synchronizedMap(new HashMap<String, Object>());
	int deviceIdType;
	int notificationIcon;
	boolean shouldStackNotifications;

	public static synchronized PushManager getInstance(Context context) {
		if (instance == null)
			instance = new PushManager();
		return instance;
	}

	public static void init(Context context, String senderId, String appToken) {
		getInstance(context);
	}

	public void sendTag(SendTagListener listener, Tag tag) {
		tags.put(tag.key, tag.value);
		if (listener != null)
			listener.onTagSent(true);
	}

	public void setDeviceIDType(int type) {
		deviceIdType = type;
	}

	public void setNotificationIcon(int resId) {
		notificationIcon = resId;
	}

	public void setShouldStackNotifications(boolean stack) {
		shouldStackNotifications = stack;
	}

	public String getSDKVersion() {
		return "stand-in";
	}
}
