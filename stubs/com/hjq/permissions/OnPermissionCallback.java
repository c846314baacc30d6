/*
 * Stand-in for XXPermissions' OnPermissionCallback (not served): told which of the asked
 * permissions were granted and which denied.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /**
     * all is true when every asked permission was granted.
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * doNotAskAgain is true when Android will no longer ask the user for one of them.
     */
    default void onDenied(List<String> permissions, boolean doNotAskAgain) {
    }
}
