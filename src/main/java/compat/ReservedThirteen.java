/*
 * Declares an empty final class with no fields or methods.
 */
package compat;

public final class ReservedThirteen {}
