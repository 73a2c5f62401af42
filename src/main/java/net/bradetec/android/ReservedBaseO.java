/*
 * Declares an empty abstract class that adds no fields or methods.
 */
package net.bradetec.android;

public abstract class ReservedBaseO {

}
