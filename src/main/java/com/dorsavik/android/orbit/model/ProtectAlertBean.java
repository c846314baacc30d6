/*
 * Serializable record of an alert: type, deviceId, timeStamp, position, coordinates,
 * noonlightAlarmId and a nested MapTagBean, which is itself Serializable.
 */
package com.dorsavik.android.orbit.model;

import java.io.Serializable;

public class ProtectAlertBean implements Serializable {

    public String type;
    public String deviceId;
    public long timeStamp;
    public int position;
    public double latitude;
    public double longitude;
    public String noonlightAlarmId;
    public MapTagBean mapTagBean;
}
