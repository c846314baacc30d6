package com.dorsavik.android.orbit.utility;

import androidx.fragment.app.Fragment;

/**
 * 回调，申请权限成功还是失败
 */
public interface FragmentPermissionsListener {
    /**
     * 申请成功
     * @param fragment Fragment对象
     */
    void onGranted(Fragment fragment);

    /**
     * 申请失败
     * @param fragment Fragment对象
     */
    void onDenied(Fragment fragment);
}
