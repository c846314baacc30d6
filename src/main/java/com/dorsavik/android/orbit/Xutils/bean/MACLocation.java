/*
 * Carries a MAC address with its longitude, latitude, address text and position date, and can be
 * handed between Android components as a Parcelable. The no-argument constructor fills every field
 * with empty strings or zero coordinates. The field constructor and setMac upper-case the MAC.
 * writeToParcel and the Parcel constructor must keep the same field order: mac, longitude,
 * latitude, address, positionDate.
 */
package com.dorsavik.android.orbit.Xutils.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MACLocation implements Parcelable{
    private String mac;
    private Double longitude;
    private Double latitude;
    private String address;
    private String positionDate;



    /**
     * Defaults keep every field non-null, so writeToParcel can unbox both coordinates on a freshly
     * built instance.
     */
    public MACLocation() {
        mac ="";
        longitude =0.0;
        latitude =0.0;
        address = "";
        positionDate="";
    }
    @Override
    public int describeContents() {
        return 0;
    }
    public String getAddress() {
        return address;
    }


    public Double getLatitude() {
        return latitude;
    }


    public Double getLongitude() {
        return longitude;
    }

    public String getMac() {
        return mac;
    }

    public String getPositionDate() {
        return positionDate;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Stores the value upper-cased, so "aa:bb" is kept as "AA:BB"; a null argument throws
     * NullPointerException.
     */
    public void setMac(String mac) {
        this.mac = mac.toUpperCase();
    }

    public void setPositionDate(String positionDate) {
        this.positionDate = positionDate;
    }

    @Override
    public String toString() {
        return "MACLocation{" +
                "mac='" + mac + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", address='" + address + '\'' +
                ", positionDate='" + positionDate + '\'' +
                '}';
    }
    /**
     * Lets the system rebuild instances through the Parcel constructor when it unmarshals this
     * type.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public MACLocation createFromParcel(Parcel in) {
            return new MACLocation(in);
        }
        @Override
        public MACLocation[] newArray(int size) {
            return new MACLocation[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        // The coordinates are unboxed here, so both must be non-null when the object is written.
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeString(address);
        dest.writeString(positionDate);
    }


    public MACLocation(String mac, Double longitude, Double latitude, String address, String positionDate) {
        this.mac = mac.toUpperCase();
        this.longitude = longitude;
        this.latitude = latitude;
        this.address = address;
        this.positionDate = positionDate;
    }
    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; reordering either side
     * would swap values. The MAC is taken as written, without upper-casing.
     */
    public MACLocation(Parcel in) {
        mac = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
        address = in.readString();
        positionDate = in.readString();
    }

}
