/*
 * Builds device identity strings: an ID made from the ANDROID_ID joined with Build.SERIAL and
 * hashed with MD5 into lowercase hex, and readable text built from the Build brand, model and
 * release fields.
 */
package com.dorsavik.android.orbit.utility;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceUtils {


    private static String md5(String string) throws NoSuchAlgorithmException {
        // getBytes uses the platform default charset, and the 16 digest bytes are each masked with
        // 0xFF below to read them as unsigned values from 0 to 255.
        byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            // A byte below 0x10, such as 0x0a, gets a leading zero so every byte takes exactly two
            // characters, giving 32 in all.
            if ((0xFF & hash[i]) < 0x10) hex.append("0");
            hex.append(Integer.toHexString((0xFF & hash[i])));
        }
        return hex.toString();
    }

    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // String concatenation turns a null ANDROID_ID into the text "null" rather than throwing.
        deviceId += Build.SERIAL;

        // 采用MD5生成安卓设备唯一标识, 32位十六进制字符
        try {
            deviceId = md5(deviceId);
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable the method returns the raw, unhashed concatenation.
            e.printStackTrace();
        }

        return deviceId;
    }

    // return system model of the device
    public static String getSystemModel(){
        String strDeviceInfo = "";

        String manufacturer = Build.BRAND;
        String model = Build.MODEL;
        String version = Build.VERSION.RELEASE;
        // A null brand becomes "", so brand "X", model "Y" and release "12" give "X Y Android12",
        // with no space before the version.
        if (manufacturer == null) {
            manufacturer = "";
        }
        strDeviceInfo = manufacturer;
        if (model != null) {
            strDeviceInfo += " " + model;
        }
        if (version != null) {
            strDeviceInfo += " Android" + version;
        }
        return strDeviceInfo;
    }

    // Build.BRAND只能返回厂商名称，若要获取设备型号需要用到Build.MODEL
    public static String getSystemPhoneModel(){
        String strDeviceInfo = Build.MODEL;
        return strDeviceInfo;
    }

}
