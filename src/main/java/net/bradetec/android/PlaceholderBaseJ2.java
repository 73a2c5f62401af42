/*
 * Declares an empty abstract class whose only constructor does nothing.
 */
package net.bradetec.android;

public abstract class PlaceholderBaseJ2
{

	public PlaceholderBaseJ2()
	{
	}
}
