/*
 * A checked exception for a missing object id, whose message asks whether the id was removed from
 * the XML layout.
 */
package com.mitevex.pushapps.exceptions;

public class CustomNotificationsMissindIdException extends Exception
{
	private static final long serialVersionUID = -3601207858929620728L;
	public CustomNotificationsMissindIdException(String id)
	{
		super("Did you removed object id: "+id+ " from the xml layout?");
	}
}
