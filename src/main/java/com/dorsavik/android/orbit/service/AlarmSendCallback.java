/*
 * Handles the reply to Api.sendAlarm made after NoonlightAlarmCallback gets a valid alarm id. Only
 * a result of ok arms the shared cancellation flag and schedules AlarmNotificationRunnable on the
 * service handler.
 */
package com.dorsavik.android.orbit.service;

import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;

import org.json.JSONObject;

class AlarmSendCallback extends MyCallBack<String> {

    final NoonlightAlarmCallback outer;

    AlarmSendCallback(NoonlightAlarmCallback outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void onSuccess(String result) {
        try{
            JSONObject jsonObject = new JSONObject(result);
            if(jsonObject.has("result")){
                if(jsonObject.getString("result").equals("ok")){
                    String title = "" + outer.outer.bean.title;
                    String alertMessageDetail = "" + outer.outer.bean.messge;
                    // Resetting the flag to false arms the pending notification; anything that
                    // sets it to true within the 10000 ms delay suppresses it.
                    outer.outer.service.protectAlertCancelled = false;
                    outer.outer.service.handler.postDelayed(new AlarmNotificationRunnable(AlarmSendCallback.this, title, alertMessageDetail),
                            10000L);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
