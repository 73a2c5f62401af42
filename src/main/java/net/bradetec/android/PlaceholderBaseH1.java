/*
 * Declares an empty abstract class whose only constructor does nothing.
 */
package net.bradetec.android;

public abstract class PlaceholderBaseH1
{

	public PlaceholderBaseH1()
	{
	}
}
