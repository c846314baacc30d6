/*
 * Handles the reply to Api.createNoonlightAlarm started by AlarmCreateCallback, building every
 * ProtectAlertBean from that caller's tag, type, location and position. A transport error, or a
 * reply with an error key, delivers a bean whose noonlightAlarmId is "error". A reply with a
 * non-empty status and id sends the alert JSON through Api.sendAlarm with AlarmSendCallback and
 * records the alarm id. It also tags the bean with the matching device's id, saves it in shared
 * preferences and delivers it. Delivery goes to EventBus when the main activity is in the
 * foreground, and otherwise to service.protectAlertBean.
 */
package com.dorsavik.android.orbit.service;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorsavik.android.orbit.Xutils.entity.Device;
import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;
import com.dorsavik.android.orbit.activity_net.NetMainActivity;
import com.dorsavik.android.orbit.application.Api;
import com.dorsavik.android.orbit.model.ProtectAlertBean;
import com.dorsavik.android.orbit.utility.MessageEvent;
import com.dorsavik.android.orbit.utility.SharedPrefsStrListUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

class NoonlightAlarmCallback extends MyCallBack<String> {

    final AlarmCreateCallback outer;

    NoonlightAlarmCallback(AlarmCreateCallback outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // The bean carries "error" as its alarm id so it can be told apart from one whose alarm
        // was created.
        ProtectAlertBean protectAlertBean = new ProtectAlertBean();
        protectAlertBean.mapTagBean = outer.bean;
        protectAlertBean.type = outer.alertType;
        protectAlertBean.latitude = outer.location.getLatitude();
        protectAlertBean.longitude = outer.location.getLongitude();
        protectAlertBean.timeStamp = System.currentTimeMillis();
        protectAlertBean.position = outer.position;
        protectAlertBean.noonlightAlarmId = "error";
        if(NetMainActivity.isMainActivityForeground){
            MessageEvent event = new MessageEvent();
            event.setData(protectAlertBean);
            event.setRequest("EVENT_PROTECT_ALERT");
            EventBus.getDefault().post(event);
        }else{
            outer.service.protectAlertBean = protectAlertBean;
        }
    }

    @Override
    public void onSuccess(String result) {
        try{
            JSONObject jsonObject = new JSONObject(result);
            // A reply with an error key is handled like a transport error and returns before any
            // send.
            if(jsonObject.has("error")){
                ProtectAlertBean protectAlertBean = new ProtectAlertBean();
                protectAlertBean.mapTagBean = outer.bean;
                protectAlertBean.type = outer.alertType;
                protectAlertBean.latitude = outer.location.getLatitude();
                protectAlertBean.longitude = outer.location.getLongitude();
                protectAlertBean.timeStamp = System.currentTimeMillis();
                protectAlertBean.position = outer.position;
                protectAlertBean.noonlightAlarmId = "error";
                if(NetMainActivity.isMainActivityForeground){
                    MessageEvent event = new MessageEvent();
                    event.setData(protectAlertBean);
                    event.setRequest("EVENT_PROTECT_ALERT");
                    EventBus.getDefault().post(event);
                }else{
                    outer.service.protectAlertBean = protectAlertBean;
                }
                return;
            }
            // getString throws JSONException if status or id is absent; only that exception is
            // caught, so such a reply ends with nothing sent or delivered.
            String noonlight_status = jsonObject.getString("status");
            String noonlight_alarm_id = jsonObject.getString("id");
            // Both values must be non-empty; otherwise the method ends without sending or
            // delivering.
            if(!TextUtils.isEmpty(noonlight_status) && !TextUtils.isEmpty(noonlight_alarm_id)){
                // The alert is sent only after the alarm exists; AlarmSendCallback then schedules
                // the delayed notification.
                Api.sendAlarm(outer.service.context, outer.alertJson, new AlarmSendCallback(NoonlightAlarmCallback.this));
                ProtectAlertBean protectAlertBean = new ProtectAlertBean();
                protectAlertBean.mapTagBean = outer.bean;
                protectAlertBean.type = outer.alertType;
                protectAlertBean.latitude = outer.location.getLatitude();
                protectAlertBean.longitude = outer.location.getLongitude();
                protectAlertBean.timeStamp = System.currentTimeMillis();
                protectAlertBean.position = outer.position;
                protectAlertBean.noonlightAlarmId = noonlight_alarm_id;
                // The device at this position supplies the address that is compared with each
                // Device's netmac to find the server-side device id.
                String currentDeviceNetworkAddress = outer.service.deviceManagers[outer.position].getAddress();
                // Only the first matching device is used; with no match, deviceId stays unset and
                // nothing is written to shared preferences.
                for(Device d : outer.service.deviceList){
                    if(d.getNetmac().equals(currentDeviceNetworkAddress)){
                        protectAlertBean.deviceId = d.get_id();
                        String requestJson = new Gson().toJson(protectAlertBean);
                        // The whole bean, with its alarm id and device id, is saved as JSON under
                        // the key SHARE_NOONLIGHT_DEVICEID, overwriting any earlier value.
                        SharedPrefsStrListUtil.putStringValue(outer.service.context, "SHARE_NOONLIGHT_DEVICEID", requestJson);
                        break;
                    }
                }
                if(NetMainActivity.isMainActivityForeground){
                    MessageEvent event = new MessageEvent();
                    event.setData(protectAlertBean);
                    event.setRequest("EVENT_PROTECT_ALERT");
                    EventBus.getDefault().post(event);
                }else{
                    outer.service.protectAlertBean = protectAlertBean;
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

}
