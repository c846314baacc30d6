/*
 * Handles the reply to Api.sendAlarm issued directly by AlarmCreateCallback. Only a JSON result
 * field equal to ok arms the cancellation flag and schedules DelayedAlertNotifier; other replies
 * and parse errors do nothing beyond printing a trace.
 */
package com.dorsavik.android.orbit.service;

import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;

import org.json.JSONObject;

class SendAlarmCallback extends MyCallBack<String> {

    final AlarmCreateCallback outer;

    SendAlarmCallback(AlarmCreateCallback alarmCreateCallback) {
        super();
        this.outer = alarmCreateCallback;
    }

    @Override
    public void onSuccess(String result) {
        try{
            JSONObject jsonObject = new JSONObject(result);
            if(jsonObject.has("result")){
                if(jsonObject.getString("result").equals("ok")){
                    String title = "" + outer.bean.title;
                    String alertMessageDetail = "" + outer.bean.messge;
                    // Cleared here so the notifier fires unless the flag is set to true within the
                    // 10000 ms delay.
                    outer.service.protectAlertCancelled = false;
                    outer.service.handler.postDelayed(new DelayedAlertNotifier(SendAlarmCallback.this, title, alertMessageDetail),
                            10000L);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
