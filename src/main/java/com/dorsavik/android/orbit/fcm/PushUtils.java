/*
 * Static helpers for push setup. One checks that Google Play services is usable on the device. The
 * other two add or remove this device's FCM token in Zendesk push registration. Those two do
 * nothing while Zendesk.INSTANCE has no provider store, so they only take effect after Zendesk is
 * initialised.
 */
package com.dorsavik.android.orbit.fcm;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dorsavik.android.orbit.R;
import com.zendesk.util.StringUtils;

import zendesk.core.ProviderStore;
import zendesk.core.Zendesk;

/***
 * 1.检测google服务是否有效
 */
public class PushUtils {
    /**
     * 检测google play service 是否可用
     * 如果不可用, 尝试修复或提示设备不兼容
     * @param activity
     */
    public static void checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        // If the problem is one the user can resolve, the library prompts for the fix; otherwise a
        // short toast reports that the device is not compatible.
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.makeGooglePlayServicesAvailable(activity);
            } else {
                Toast.makeText(activity, R.string.push_error_device_not_compatible, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 5.1 注册守护机保存push token到zendesk 数据库
     */
    public static void registerWithZendesk() {
        ProviderStore providerStore = Zendesk.INSTANCE.provider();
        if (providerStore == null) return; // not (yet) configured

        String pushToken = FirebaseInstanceId.getInstance().getToken();
        // Registration is skipped when the token is null or empty, as before FCM has issued one.
        if (StringUtils.hasLength(pushToken)) {
            providerStore.pushRegistrationProvider().registerWithDeviceIdentifier(pushToken, null);
        }
    }

    /**
     * 2.注销守护机，从zendesk数据库删除push token
     */
    public static void unregisterWithZendesk() {
        ProviderStore providerStore = Zendesk.INSTANCE.provider();
        if (providerStore == null) return; // not (yet) configured

        // Unregistering needs no token; passing null as the callback means the outcome is not
        // observed.
        providerStore.pushRegistrationProvider().unregisterDevice(null);
    }
}
