package com.dorsavik.android.orbit.utility;

import android.app.Activity;

/**
 * 回调，申请权限成功还是失败
 */
public interface ActivityPermissionsListener {
    /**
     * 申请成功
     * @param activity Activity对象
     */
    void onGranted(Activity activity);

    /**
     * 申请失败
     * @param activity Activity对象
     */
    void onDenied(Activity activity);
}
