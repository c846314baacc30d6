/*
 * Handles the server reply to an alert request for one tracked device and decides how the alarm is
 * raised. A reply whose status is ACTIVE ends the chain at once. Otherwise, while the account's
 * emergency plan due date is still in the future, it starts an alarm through
 * Api.createNoonlightAlarm and hands the follow-up to NoonlightAlarmCallback. Once that date has
 * passed, it calls Api.sendAlarm with SendAlarmCallback and reports a ProtectAlertBean itself. The
 * follow-up callbacks read the captured location, tag, alert type, device position and alert JSON
 * through their outer references.
 */
package com.dorsavik.android.orbit.service;

import android.location.Location;

import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;
import com.dorsavik.android.orbit.activity_net.NetMainActivity;
import com.dorsavik.android.orbit.application.Api;
import com.dorsavik.android.orbit.model.MapTagBean;
import com.dorsavik.android.orbit.model.ProtectAlertBean;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class AlarmCreateCallback extends MyCallBack<String> {

    final Location location;
    final MapTagBean bean;
    /**
     * Index into service.deviceManagers; NoonlightAlarmCallback uses it to look up the device's
     * address.
     */
    final int position;
    final String alertType;
    /**
     * Request body that is passed unchanged to Api.sendAlarm on either branch, directly here or
     * later from NoonlightAlarmCallback.
     */
    final String alertJson;
    /**
     * Service whose context, account info, handler and protect-alert fields are read or written by
     * every callback in this chain.
     */
    final BleProfileService service;

    AlarmCreateCallback(BleProfileService service, Location location, MapTagBean bean, String alertType, int position, String alertJson) {
        super();
        this.service = service;
        this.location = location;
        this.bean = bean;
        this.alertType = alertType;
        this.position = position;
        this.alertJson = alertJson;
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        super.onError(ex, isOnCallback);
    }

    @Override
    public void onSuccess(String result) {
        try{
            JSONObject jsonObject = new JSONObject(result);
            // A missing status key, or any status other than ACTIVE, falls through to raising the
            // alarm.
            if(jsonObject.has("status")){
                if(jsonObject.getString("status").equals("ACTIVE")){
                    return;
                }
            }
            // If reading the account info or converting the date throws, the catch below prints
            // the trace and neither alarm path runs.
            String emergencyPlanDueDate = service.getMyEmailIDInfo().getiDInfo().getEmergencyPlanDueDate();
            long planTimestamp = DateUtil.gmtToLocalTimeStamp(emergencyPlanDueDate);
            long currentTimestamp = System.currentTimeMillis();
            // Example: a due date one day ahead gives planTimestamp greater than now, so the
            // createNoonlightAlarm branch runs; a due date already past takes the sendAlarm
            // branch.
            if (planTimestamp > currentTimestamp) {
                double mLatitude = location.getLatitude();
                double mLongitude = location.getLongitude();
                float mAccuracy = location.getAccuracy();
                Api.createNoonlightAlarm(service.context, mLatitude, mLongitude, mAccuracy,
                        new NoonlightAlarmCallback(AlarmCreateCallback.this));
            }else{
                // The bean is delivered right after the request is issued, without waiting for the
                // reply; SendAlarmCallback only schedules the delayed notification.
                Api.sendAlarm(service.context, alertJson, new SendAlarmCallback(AlarmCreateCallback.this));
                ProtectAlertBean protectAlertBean = new ProtectAlertBean();
                protectAlertBean.mapTagBean = bean;
                protectAlertBean.type = alertType;
                protectAlertBean.latitude = location.getLatitude();
                protectAlertBean.longitude = location.getLongitude();
                protectAlertBean.timeStamp = System.currentTimeMillis();
                protectAlertBean.position = position;
                // Delivery rule shared with NoonlightAlarmCallback: post to EventBus while the
                // main activity is in the foreground, otherwise park the bean on the service,
                // replacing any earlier one.
                if(NetMainActivity.isMainActivityForeground){
                    MessageEvent event = new MessageEvent();
                    event.setData(protectAlertBean);
                    event.setRequest("EVENT_PROTECT_ALERT");
                    EventBus.getDefault().post(event);
                }else{
                    service.protectAlertBean = protectAlertBean;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
