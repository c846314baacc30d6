/*
 * Holds one compile-time constant, LOG, fixed at true for other code to test.
 */
package com.dorsavik.android.orbit.utility;

public class MyDebug {

    public static final boolean LOG = true;

}
