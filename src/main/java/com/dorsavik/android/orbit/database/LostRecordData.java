/*
 * Holds one lost-device record: device address and name, location text, sub-admin area, latitude,
 * longitude and a UTC time string. The database manager builds these from cursor rows and reads
 * them to fill ContentValues. As a Parcelable, the record can travel through Android Parcels: the
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, and CREATOR
 * rebuilds instances from that stream.
 */
package com.dorsavik.android.orbit.database;

import android.os.Parcel;
import android.os.Parcelable;

public class LostRecordData implements Parcelable {
	private String devAddress;
	private String name;
	private String lostAddress;
	private String subAdminArea;
	/**
	 * Boxed Double, but writeToParcel unboxes both coordinates, so they must be non-null when
	 * parcelled. The seven-argument constructor and the setters accept whatever they are given.
	 */
	private Double latitude;
	private Double longitude;
	private String utcTime;

	public LostRecordData() {
		devAddress = "";
		name = "";
		lostAddress = "";
		subAdminArea = "";
		latitude = longitude = 0.0;
		utcTime = "";
	}

	public LostRecordData(String address, String name, String lost, String subAdminArea,
						  Double latitude, Double longitude, String utcTime) {
		this.devAddress = address;
		this.name = name;
		this.lostAddress = lost;
		this.subAdminArea = subAdminArea;
		this.latitude = latitude;
		this.longitude = longitude;
		this.utcTime = utcTime;
	}

	/**
	 * Read order must match writeToParcel exactly; the five strings and two doubles are not
	 * tagged, so any mismatch shifts every later field.
	 */
	public LostRecordData(Parcel in) {
		this.devAddress = in.readString();
		this.name = in.readString();
		this.lostAddress = in.readString();
		this.subAdminArea = in.readString();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.utcTime = in.readString();
	}

	/**
	 * Restores the same values as the no-argument constructor.
	 */
	public void clear() {
		devAddress = "";
		lostAddress = "";
		name = "";
		latitude = longitude = 0.0;
		subAdminArea = "";
		utcTime = "";
	}

	public String getDevAddress() {
		return devAddress;
	}

	public String getLostAddress() {
		return lostAddress;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public String getSubAdminArea() {
		return subAdminArea;
	}

	public String getUtcTime() {
		return utcTime;
	}

	public void setDevAddress(String devAddress) {
		this.devAddress = devAddress;
	}

	public void setLostAddress(String lostAddress) {
		this.lostAddress = lostAddress;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSubAdminArea(String subAdminArea) {
		this.subAdminArea = subAdminArea;
	}

	public void setUtcTime(String utcTime) {
		this.utcTime = utcTime;
	}

	@Override
	public String toString() {
		return "LostRecordData{" +
				"devAddress='" + devAddress + '\'' +
				", name='" + name + '\'' +
				", lostAddress='" + lostAddress + '\'' +
				", subAdminArea='" + subAdminArea + '\'' +
				", latitude=" + latitude +
				", longitude=" + longitude +
				", utcTime='" + utcTime + '\'' +
				'}';
	}

	/**
	 * Returns 0 because no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(devAddress);
		dest.writeString(name);
		dest.writeString(lostAddress);
		dest.writeString(subAdminArea);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(utcTime);
	}

	/**
	 * Raw Creator type; both methods return LostRecordData, so unparcelling produces this class.
	 */
	public static final Creator CREATOR = new Creator() {
		@Override
		public LostRecordData createFromParcel(Parcel in) {
			return new LostRecordData(in);
		}

		@Override
		public LostRecordData[] newArray(int size) {
			return new LostRecordData[size];
		}
	};
}
