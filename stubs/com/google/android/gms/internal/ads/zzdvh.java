/*
 * Stand-in for the obfuscated Play services class zzdvh (not served): a plain class, of which
 * ll only makes and hands out one instance.
 */
package com.google.android.gms.internal.ads;

final class zzdvh {
}
