/*
 * Offers a static method with an empty body, so calling it does nothing.
 */
package compat;

public final class NoOpHelper {
    public static void doNothing() {
        // Do nothing
    }
}
