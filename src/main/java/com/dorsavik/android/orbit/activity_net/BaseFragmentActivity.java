/*
 * Base FragmentActivity with the same default-configuration resources, gray status bar and
 * version-dependent BleProfileService startup as BaseActivity, minus the self reference and the
 * custom-color overload.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.utility.DateUtil;

import qiu.niorgai.StatusBarCompat;

public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Resets resources to a defaulted Configuration on every call, so the system font scale and
     * similar user settings do not affect layouts.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    public void setActionBarColor() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.prox_map_gray));
    }

    /**
     * Before O the caller's intent and its extras reach the service. From O onward a bare intent
     * is used, and nothing starts if the background flag is set and the service is already marked
     * running.
     */
    public void startLocalService(Context context, Intent intent){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            if(DateUtil.readRunBackgroundFlag(context)){
                if(!MyApplication.isServiceRunning){
                    startForegroundService(new Intent(context, BleProfileService.class));
                }
            }else{
                startService(new Intent(context, BleProfileService.class));
            }
        }else {
            startService(intent);
        }
    }

}
