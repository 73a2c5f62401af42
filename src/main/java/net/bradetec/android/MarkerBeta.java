/*
 * Declares an abstract class with no fields, methods or other members.
 */
package net.bradetec.android;

public abstract class MarkerBeta
{
}
