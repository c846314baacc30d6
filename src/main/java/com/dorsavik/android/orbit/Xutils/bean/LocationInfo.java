/*
 * Plain holder for one stored position. Its getters and setters only read and write their fields,
 * with nothing checked or converted. Both coordinates are primitives that start at 0, so an unset
 * position reads as 0,0 and looks like a real point.
 */
package com.dorsavik.android.orbit.Xutils.bean;

/**
 * A position kept for a device (last, lost or claimed), with its address and dates as the
 * server gives them.
 */
public class LocationInfo {

    private double longitude;
    private double latitude;
    private String _id;
    private String address;
    /**
     * Both dates stay in the text form they arrived in and are never parsed here.
     */
    private String positionDate;
    private String lastUpdated;

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPositionDate() {
        return positionDate;
    }

    public void setPositionDate(String positionDate) {
        this.positionDate = positionDate;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
