/*
 * Returns a new ShortcutInfo.Builder for the given context and shortcut id on each call.
 */
package compat;

import android.content.Context;
import android.content.pm.ShortcutInfo;

/**
 * Shortcut Builders
 */
public final class ShortcutBuilders {
    public static ShortcutInfo.Builder newBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
