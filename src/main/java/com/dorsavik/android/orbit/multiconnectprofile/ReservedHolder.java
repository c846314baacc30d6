/*
 * Declares no members, so it carries no state or behavior.
 */
package com.dorsavik.android.orbit.multiconnectprofile;

public final class ReservedHolder {

}
