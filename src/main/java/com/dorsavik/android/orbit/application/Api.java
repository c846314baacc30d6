/*
 * Static wrappers for the app's server calls. Every method reads the same private preferences file
 * for the saved session value under Cookie and for the httpflag switch that picks the debug or
 * release host. It then builds a full URL on that host and hands the request to XUtil with the
 * caller's callback, which receives a string result. Most calls send a map holding an Accept
 * entry, the session value again under Cookie, and any request fields. The alarm-creation and
 * alarm-update calls build a JSON body instead, and sendAlarm forwards a body the caller built.
 */
package com.dorsavik.android.orbit.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsavik.android.orbit.Xutils.XUtil;
import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Api {

    public static void confirmContact(Context context, String shareId, MyCallBack<String> callBack) {
        SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        // This is null when nothing has been saved yet. The null is still passed on and stored in
        // the map, since HashMap accepts null values.
        String sessionToken = preferences.getString("Cookie", null);
        // Defaults to false, so the release host is used unless the flag was set.
        boolean isDebug = preferences.getBoolean("httpflag", false);
        // shareId travels as a request parameter.
        String url = XUtil.getOrbitHost(isDebug) + "/branch/confirmContact";
        Map params = new HashMap();
        params.put("Accept", "application/json, text/plain, */*");
        params.put("Cookie", sessionToken);
        params.put("shareId", shareId);
        // The token goes both as XUtil's first argument and as the Cookie entry in the map.
        XUtil.Post(sessionToken, url, params, callBack);

    }

    public static void isNoonlightAuthorized(Context context, MyCallBack<String> callBack) {
        SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        String sessionToken = preferences.getString("Cookie", null);
        boolean isDebug = preferences.getBoolean("httpflag", false);
        String url = XUtil.getOrbitHost(isDebug) + "/e911/isAuthorized";

        Map params = new HashMap();
        params.put("Accept","application/json, text/plain, */*");
        params.put("Cookie", sessionToken);
        XUtil.Post(sessionToken,url, params, callBack);
    }

    public static void setPlanForTest(Context context, MyCallBack<String> callBack) {
        SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        String sessionToken = preferences.getString("Cookie", null);
        boolean isDebug = preferences.getBoolean("httpflag", false);
        String url = XUtil.getOrbitHost(isDebug) + "/e911/setPlanForTest";

        Map params = new HashMap();
        params.put("Accept","application/json, text/plain, */*");
        params.put("Cookie", sessionToken);
        XUtil.Post(sessionToken,url, params, callBack);
    }

    public static void getNoonlightStatus(Context context, MyCallBack<String> callBack) {
        SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        String sessionToken = preferences.getString("Cookie", null);
        boolean isDebug = preferences.getBoolean("httpflag", false);
        String url = XUtil.getOrbitHost(isDebug) + "/e911/getAlarmStatus";

        Map params = new HashMap();
        params.put("Accept","application/json, text/plain, */*");
        params.put("Cookie", sessionToken);
        XUtil.Post(sessionToken,url, params, callBack);
    }

    /**
     * 创建警报
     **/
    public static void createNoonlightAlarm(Context context, double lat, double lng, float accuracy,
                                            MyCallBack<String> callback) {
        SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        String sessionToken = preferences.getString("Cookie", null);
        boolean isDebug = preferences.getBoolean("httpflag", false);
        String url = XUtil.getOrbitHost(isDebug) + "/e911/createAlarm";
        JSONObject json = new JSONObject();
        try {
            // Only the police service is requested; fire and medical are sent as false.
            JSONObject services = new JSONObject();
            services.put("police", true);
            services.put("fire", false);
            services.put("medical", false);
            JSONObject coordinates = new JSONObject();
            coordinates.put("lat", lat);
            coordinates.put("lng", lng);
            // Accuracy is truncated toward zero, so 12.9 becomes 12.
            coordinates.put("accuracy", (int) accuracy);
            json.put("services", services);
            // The key is the single literal name location.coordinates, not a nested location
            // object.
            json.put("location.coordinates", coordinates);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XUtil.Post(sessionToken, url, json.toString(), callback);
    }

    /**
     * 警报开始后不同阶段的状态信息
     **/
    public static void updateNoonlightAlarm(Context context, String id, String status, String pin,
                                            MyCallBack<String> callBack) {
        SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        String sessionToken = preferences.getString("Cookie", null);
        boolean isDebug = preferences.getBoolean("httpflag", false);
        String url = XUtil.getOrbitHost(isDebug) + "/e911/updateAlarm";
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null id, status or pin is left out of
            // the body rather than sent as null.
            json.put("id", id);
            json.put("status", status);
            json.put("pin", pin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XUtil.Post(sessionToken, url, json.toString(), callBack);
    }

    /**
     * 更新警报中的地点信息
     **/
    public static void updateAlarmLocation(Context context, String id, double lat, double lng, float accuracy,
                                           String deviceId, MyCallBack<String> callBack) {
        SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        String sessionToken = preferences.getString("Cookie", null);
        boolean isDebug = preferences.getBoolean("httpflag", false);
        String url = XUtil.getOrbitHost(isDebug) + "/e911/updateAlarmLocation";
        try {
            JSONObject move = new JSONObject();
            move.put("id", id);
            move.put("lat", lat);
            move.put("lng", lng);
            move.put("accuracy", (int) accuracy);
            move.put("deviceId", deviceId);
            // The post sits inside the try, so if building the body throws, for example on a NaN
            // coordinate, no request is sent and the callback is never called.
            XUtil.Post(sessionToken, url, move.toString(), callBack);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消警报
     **/
    public static void cancelAlarm(Context context, MyCallBack<String> callBack) {
        SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        String sessionToken = preferences.getString("Cookie", null);
        boolean isDebug = preferences.getBoolean("httpflag", false);
        String url = XUtil.getOrbitHost(isDebug) + "/twilio/cancelSendTexgMsg";
        Map params = new HashMap();
        params.put("Accept", "application/json, text/plain, */*");
        params.put("Cookie", sessionToken);
        XUtil.Post(sessionToken, url, params, callBack);
    }

    public static void getProtectDevices(Context context, MyCallBack<String> callBack) {
        SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        String sessionToken = preferences.getString("Cookie", null);
        boolean isDebug = preferences.getBoolean("httpflag", false);
        String url = XUtil.getOrbitHost(isDebug) + "/e911/getProtectDevices";
        Map params = new HashMap();
        params.put("Accept", "application/json, text/plain, */*");
        params.put("Cookie", sessionToken);
        XUtil.Post(sessionToken, url, params, callBack);
    }

    public static void getUserInfo(Context context, MyCallBack<String> callBack) {
        SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        String sessionToken = preferences.getString("Cookie", null);
        boolean isDebug = preferences.getBoolean("httpflag", false);
        String url = XUtil.getOrbitHost(isDebug) + "/users/me";
        Map params = new HashMap();
        params.put("Accept", "application/json, text/plain, */*");
        params.put("Cookie", sessionToken);
        // The only GET here, carrying the same Accept and Cookie map that the POST calls use.
        XUtil.Get(sessionToken, url, params, callBack);
    }


    public static void sendAlarm(Context context, String json, MyCallBack<String> callback) {
        SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        String sessionToken = preferences.getString("Cookie", null);
        boolean isDebug = preferences.getBoolean("httpflag", false);
        String url = XUtil.getOrbitHost(isDebug) + "/twilio/sendTextMsg";
        // The caller's JSON string is posted unchanged, with no Accept or Cookie entries added;
        // the token goes only as the first argument.
        XUtil.Post(sessionToken, url, json, callback);
    }

    /**
     * First and last names are sent as request parameters on a PUT.
     */
    public static void updateUserName(Context context, String userFirstName, String userLastName, MyCallBack<String> callBack) {
        SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        String sessionToken = preferences.getString("Cookie", null);
        boolean isDebug = preferences.getBoolean("httpflag", false);
        String url = XUtil.getOrbitHost(isDebug) + "/users";
        Map params = new HashMap();
        params.put("Accept", "application/json, text/plain, */*");
        params.put("Cookie", sessionToken);
        params.put("firstName", userFirstName);
        params.put("lastName", userLastName);
        XUtil.Put(sessionToken, url, params, callBack);
    }

    /**
     * The email of the contact to delete is passed as a request parameter.
     */
    public static void deleteContactByUser(Context context, String userEmail, MyCallBack<String> callBack) {
        SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        String sessionToken = preferences.getString("Cookie", null);
        boolean isDebug = preferences.getBoolean("httpflag", false);
        String url = XUtil.getOrbitHost(isDebug) + "/e911/deleteContactByUser";
        Map params = new HashMap();
        params.put("Accept", "application/json, text/plain, */*");
        params.put("Cookie", sessionToken);
        params.put("email", userEmail);
        XUtil.Post(sessionToken, url, params, callBack);
    }
}
