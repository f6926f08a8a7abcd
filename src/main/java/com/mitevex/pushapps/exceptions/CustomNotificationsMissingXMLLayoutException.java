/*
 * A checked exception for a missing XML layout, whose message names the layout and asks whether it
 * was forgotten.
 */
package com.mitevex.pushapps.exceptions;

public class CustomNotificationsMissingXMLLayoutException extends Exception
{
	private static final long serialVersionUID = -4892126815612639040L;
	public CustomNotificationsMissingXMLLayoutException(String layoutName)
	{
		super("Did you forgot to add the layout: "+layoutName+ "?");
	}
}
