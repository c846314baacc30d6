/*
 * Base FragmentActivity that forces default resource configuration, keeps a reference to itself
 * for subclasses and colors the status bar. It also starts BleProfileService in a way that depends
 * on the Android version and a stored background flag.
 */
package com.dorsavik.android.orbit.activity_net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.utility.DateUtil;

import qiu.niorgai.StatusBarCompat;

public class BaseActivity extends FragmentActivity {
    /**
     * Set to this in onCreate, so it is null before then.
     */
    protected Activity activity;

    /**
     * Each call applies a freshly defaulted Configuration, so user settings such as the system
     * font scale are replaced with default values whenever resources are fetched.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity =this;
    }

    public void setActionBarColor() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.prox_map_gray));
    }
    /**
     * From Android O onward the passed intent is ignored and a bare BleProfileService intent is
     * used, so its extras are dropped. With the background flag set, a foreground start happens
     * only if MyApplication reports the service is not running, otherwise nothing starts. Without
     * the flag, or before O, startService is used.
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
    public void setActionBarColor(int colorRes) {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(colorRes));
    }
}
