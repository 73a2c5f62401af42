/*
 * Declares an empty abstract class with a no-argument constructor that does nothing.
 */
package net.bradetec.android;

public abstract class PlaceholderBaseF
{

	public PlaceholderBaseF()
	{
	}
}
