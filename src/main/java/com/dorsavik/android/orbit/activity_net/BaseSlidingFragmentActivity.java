/*
 * Gives SlidingFragmentActivity subclasses the same version-dependent startup of BleProfileService
 * as the other base activities.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.utility.DateUtil;

public class BaseSlidingFragmentActivity extends SlidingFragmentActivity {
    /**
     * From O onward a bare service intent replaces the caller's, so only pre-O starts carry its
     * extras.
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
