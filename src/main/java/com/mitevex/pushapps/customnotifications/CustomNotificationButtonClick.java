/*
 * Holds the two string values that tell a button click apart from a click on the main layout.
 */
package com.mitevex.pushapps.customnotifications;

public class CustomNotificationButtonClick {
	public static String CustomNotificationButtonClick_ButtonClick = "ButtonClick";
	public static String CustomNotificationButtonClick_MainLayoutClick = "MainLayoutClick";
}
