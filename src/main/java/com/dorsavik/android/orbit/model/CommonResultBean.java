/*
 * Holds one public result string, with no accessors or checks.
 */
package com.dorsavik.android.orbit.model;

public class CommonResultBean {

    public String result;
}
