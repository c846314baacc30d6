/*
 * Checks and requests the Bluetooth connect and scan runtime permissions introduced in Android 12
 * (API S); on older versions every check passes and nothing is requested. checkPermissions gathers
 * the missing ones into pendingPermissions and asks for them in one system request under
 * RequestCode. The result reaches the activity's onRequestPermissionsResult.
 */
package com.dorsavik.android.orbit.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /**
     * Public and non-final, so any code can change the request code that later requests use.
     */
    public static int RequestCode = 100;

    private String[] blePermissions = {
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN};
    private List<String> pendingPermissions = new ArrayList<>();

    /**
     * check if BLE scan permission is ok
     */
    public boolean checkBleScanPermission(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            boolean scanAllowed = true;
            for (int i = 0; i < blePermissions.length; i++) {
                // Once one permission is found missing, && keeps the result false for the rest of
                // the loop.
                scanAllowed = scanAllowed && context.checkSelfPermission(blePermissions[i]) == PackageManager.PERMISSION_GRANTED;
            }
            return scanAllowed;
        }
        return true;
    }

    public void checkPermissions(Activity context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            for (int i = 0; i < blePermissions.length; i++) {
                if (ContextCompat.checkSelfPermission(context, blePermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    pendingPermissions.add(blePermissions[i]);
                    LogUtils.i("无权限", pendingPermissions.size() + "项");
                }
            }
            if (pendingPermissions.size() > 0) {
                requestPermission(context);
            }
        }
    }

    public void requestPermission(Activity context) {
        ActivityCompat.requestPermissions(context, pendingPermissions.toArray(new String[pendingPermissions.size()]), RequestCode);
        // Clearing after the request stops the next checkPermissions call from sending the same
        // names twice.
        pendingPermissions.clear();
    }

}
