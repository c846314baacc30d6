/*
 * Reacts to system broadcasts in one of three ways: it starts BleProfileService with a buttonType
 * extra whose value differs by event, relays events as local broadcasts, or starts LocationService
 * on Wi-Fi changes. On Android 8.0 (API 26) and later, the service is started in the foreground
 * only when a run-in-background flag read through DateUtil is set and
 * MyApplication.isServiceRunning is false. For network changes with that flag off, the event goes
 * out as a local broadcast instead. After a package update, it shows a notification opening
 * UpdateApkFragmentActivity when the stored APK version is in a fixed set.
 */
package com.dorsavik.android.orbit.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.UpdateApkFragmentActivity;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.database.ApkVersionDBManager;
import com.dorsavik.android.orbit.utility.DateUtil;

/**
 * handle boot receiver
 */
public class BootBroadcastReceiver extends BroadcastReceiver{
    private String logTag = BootBroadcastReceiver.class.getSimpleName();

    /**
     * Below API 26 the service is always started; from API 26 on, a cleared background flag or a
     * service already marked running drops the event entirely.
     */
    private void startBackgroundService(Context context, Intent service){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(DateUtil.readRunBackgroundFlag(context) && !MyApplication.isServiceRunning) {
                context.startForegroundService(service);
            }
        } else {
            context.startService(service);
        }
    }

    /**
     * Same rules as startBackgroundService, except that when the flag is off on API 26+ the
     * broadcast intent goes through LocalBroadcastManager, so in-process receivers still learn of
     * the change. With the flag on and the service already running, nothing is sent.
     */
    private void startServiceOrBroadcast(Context context, Intent service, Intent broadcast){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(DateUtil.readRunBackgroundFlag(context)) {
                if(!MyApplication.isServiceRunning) {
                    context.startForegroundService(service);
                }
            }else{
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
            }
        } else {
            context.startService(service);
        }
    }

    /**
     * From API 26, startService can throw IllegalStateException while the app is in the
     * background. The try swallows any exception so the receiver carries on, while older versions
     * start the service unguarded.
     */
    private void startLocationService(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent locationServiceIntent = new Intent(context, LocationService.class);
                context.startService(locationServiceIntent);
            } catch (Exception e) {

            }
        }else{
            Intent locationServiceIntent = new Intent(context, LocationService.class);
            context.startService(locationServiceIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service;
        Intent broadcastIntent ;
        String action = intent.getAction();
        // Each branch sends a different buttonType to the same service: -1 for boot, 6 for user
        // present, 4 for Wi-Fi loss, 5 for Wi-Fi connection and 1 for Bluetooth on.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            service = new Intent(context, BleProfileService.class);
            service.putExtra("buttonType",-1);
            startBackgroundService(context, service);
        }else if(Intent.ACTION_SHUTDOWN.equals(action)){
            // Shutdown only notifies in-process receivers; no service is started.
            broadcastIntent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ACTION_SHUTDOWN");
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }else if(Intent.ACTION_USER_PRESENT.equals(action)){
            service = new Intent(context, BleProfileService.class);
            service.putExtra("buttonType",6);
            startBackgroundService(context, service);
        }else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
            // connectivity changes are not handled here
        }else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            // Only DISCONNECTED and CONNECTED states act; intermediate states such as CONNECTING
            // pass through with no effect.
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (NetworkInfo.State.DISCONNECTED.equals(networkInfo.getState())) {
                service = new Intent(context, BleProfileService.class);
                service.putExtra("buttonType", 4);
                broadcastIntent = new Intent("com.dorsavik.android.orbit.BROADCAST_NEWWORK_CHANGE");
                broadcastIntent.putExtra("buttonType", 4);
                startServiceOrBroadcast(context, service, broadcastIntent);
                startLocationService(context);
            }else if(NetworkInfo.State.CONNECTED.equals(networkInfo.getState())){
                service = new Intent(context, BleProfileService.class);
                service.putExtra("buttonType", 5);
                broadcastIntent = new Intent("com.dorsavik.android.orbit.BROADCAST_NEWWORK_CHANGE");
                broadcastIntent.putExtra("buttonType", 5);
                startServiceOrBroadcast(context, service, broadcastIntent);
                startLocationService(context);
            }
        }else if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)){
            // Because the default is WIFI_STATE_DISABLED, an intent without the extra is treated
            // as Wi-Fi turned off; every other state is ignored.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
            if(wifiState == WifiManager.WIFI_STATE_DISABLED){
                service = new Intent(context, BleProfileService.class);
                service.putExtra("buttonType", 4);
                broadcastIntent = new Intent("com.dorsavik.android.orbit.BROADCAST_NEWWORK_CHANGE");
                broadcastIntent.putExtra("buttonType", 4);
                startServiceOrBroadcast(context, service, broadcastIntent);
                startLocationService(context);
            }
        }else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
            // A missing extra reads as STATE_OFF; the transitional states TURNING_ON and
            // TURNING_OFF are ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            // Bluetooth on both starts the service and broadcasts, while Bluetooth off only
            // broadcasts.
            if(state == BluetoothAdapter.STATE_ON) {
                service = new Intent(context, BleProfileService.class);
                service.putExtra("buttonType",1);
                startBackgroundService(context, service);
                broadcastIntent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_BLUETOOTH_ON");
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            } else if(state == BluetoothAdapter.STATE_OFF) {
                broadcastIntent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_BLUETOOTH_OFF");
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            }
        }else if(Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)){
            ApkVersionDBManager apkVersionDBManager = new ApkVersionDBManager(context);
            // The version is read from ApkVersionDBManager and the database is closed before
            // deciding whether to notify.
            int prevApkVersion = apkVersionDBManager.getApkVersion();
            apkVersionDBManager.closeDB();
            // Only these four stored versions trigger the update notification; any other value
            // does nothing.
            if(prevApkVersion == 74 || prevApkVersion == 75 || prevApkVersion == 76 || prevApkVersion == 77){
                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 a notification needs a channel; creating app_update again on a
                    // later update leaves an existing channel's importance unchanged.
                    NotificationChannel channel = new NotificationChannel("app_update", context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
                    builder = new Notification.Builder(context, "app_update");
                } else {
                    builder = new Notification.Builder(context);
                }
                // FLAG_IMMUTABLE gives the PendingIntent the explicit mutability that newer
                // Android versions require. Tapping the notification opens
                // UpdateApkFragmentActivity, and setAutoCancel then dismisses it.
                final PendingIntent intentUpdate = PendingIntent.getActivity(context,0,new Intent(context, UpdateApkFragmentActivity.class),PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(intentUpdate);
                builder.setSmallIcon(R.drawable.newnotificiation_icon);
                builder.setAutoCancel(true);
                builder.setContentTitle(context.getResources().getString(R.string.app_name));
                String updatedText = context.getResources().getString(R.string.app_updated_notification);
                builder.setContentText(updatedText);
                builder.setTicker(updatedText);
                NotificationManager notificationManager = (NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE));
                // The id is a fixed resource value, so a repeated notification replaces the
                // earlier one instead of stacking.
                notificationManager.notify(R.drawable.ic_launcher,builder.build());
            }
        }
    }


}
