/*
 * a pads input under 16 bytes to a block, adding a 0x80 byte then zeros; b shifts a 16-byte block
 * left one bit across bytes.
 */
package com.google.android.gms.internal.ads;

import java.util.Arrays;

final class o00 {
    static byte[] a(byte[] x) {
        int off = x.length;
        if (off >= 16) {
            throw new IllegalArgumentException("x must be smaller than a block.");
        }
        byte[] p = Arrays.copyOf(x, 16);
        p[off] = Byte.MIN_VALUE;
        return p;
    }

    static byte[] b(byte[] value) {
        int i;
        if (value.length == 16) {
            byte[] ans = new byte[16];
            for (i = 0; i < 16; i++) {
                ans[i] = (byte) ((value[i] + value[i]) & 254);
                if (i < 15) {
                    ans[i] = (byte) (((value[i + 1] >> 7) & 1) | ans[i]);
                }
            }
            // Sign extension makes this 0 or 135, so 135 enters only when the first byte's top bit
            // was set.
            ans[15] = (byte) (ans[15] ^ ((value[0] >> 7) & 135));
            return ans;
        }
        throw new IllegalArgumentException("value must be a block.");
    }
}
