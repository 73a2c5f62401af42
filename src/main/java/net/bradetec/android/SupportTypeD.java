package net.bradetec.android;

/**
 * Declares an empty abstract class with no fields or methods at all.
 */
public abstract class SupportTypeD{

}
