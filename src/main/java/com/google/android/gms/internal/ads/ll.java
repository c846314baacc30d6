/*
 * Returns the same zzdvh instance, created at class load, every call.
 */
package com.google.android.gms.internal.ads;

final class ll {
    private static final zzdvh a = new zzdvh();

    static zzdvh a() {
        return a;
    }
}
