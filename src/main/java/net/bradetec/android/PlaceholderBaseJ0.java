/*
 * Declares an empty abstract class whose only constructor does nothing.
 */
package net.bradetec.android;

public abstract class PlaceholderBaseJ0
{

	public PlaceholderBaseJ0()
	{
	}
}
