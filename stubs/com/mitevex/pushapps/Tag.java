// Stand-in for the PushApps SDK's tag (see README.md, "Stand-ins").
package com.mitevex.pushapps;

import java.util.Date;

/**
 * Stand-in for the PushApps SDK's tag (not served): one key with its value, kept by PushManager.
 */
public class Tag {
	final String key;
	final Object value;

	public Tag(String key, boolean value) {
		this.key = key;
		this.value = value;
	}

	public Tag(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public Tag(String key, int value) {
		this.key = key;
		this.value = value;
	}

	public Tag(String key, Date value) {
		this.key = key;
		this.value = value;
	}
}
