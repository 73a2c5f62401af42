package net.bradetec.android;

/**
 * Empty abstract class: it declares no fields, methods or constructors.
 */
public abstract class ProbeStubRho{

}
