/*
 * Shows toasts: short ones from a string or a string resource id, long ones from a resource id
 * only; each call makes and shows a new toast.
 */
package com.dorsavik.android.orbit.utility;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * An int argument picks this overload, so resId must be a string resource id.
     */
    public static void showShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
