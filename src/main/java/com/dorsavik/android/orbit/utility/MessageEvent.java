/*
 * Carries a set of loosely typed values between parts of the app as one mutable object: a name, a
 * message and a request string, a Location, two numeric arguments, a MAC string and an arbitrary
 * payload. It has only the default constructor, so every field stays null or zero until its setter
 * runs.
 */
package com.dorsavik.android.orbit.utility;

import android.location.Location;

public class MessageEvent {

    private String name;
    private String message;
    private String request;
    private Location location;
    private int arg1;
    private long arg2;
    /**
     * Typed as Object, so readers must cast it back to whatever type the sender stored.
     */
    private Object data;
    private String mac;

    public int getArg1() {
        return arg1;
    }

    public long getArg2() {
        return arg2;
    }

    public Object getData() {
        return data;
    }

    public Location getLocation() {
        return location;
    }

    public String getMac() {
        return mac;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getRequest() {
        return request;
    }

    public void setArg1(int arg1) {
        this.arg1 = arg1;
    }

    public void setArg2(long arg2) {
        this.arg2 = arg2;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRequest(String request) {
        this.request = request;
    }
}
