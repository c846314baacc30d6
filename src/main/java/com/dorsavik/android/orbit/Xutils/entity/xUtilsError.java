/*
 * Bundles an error name with an xUtils HttpException so the pair can be handed between Android
 * components as a Parcelable. The name travels as a string and the exception through the Parcel.
 * Name is always written and read first, exception second, and both sides must keep that order.
 */
package com.dorsavik.android.orbit.Xutils.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.xutils.ex.HttpException;

public class xUtilsError  implements Parcelable{
	
	private String errorName;
	private HttpException exception;
	
	/**
	 * Leaves both fields null, and toString then prints them as null.
	 */
	public xUtilsError() {
		super();
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public String getErrorName() {
		return errorName;
	}
	public HttpException getException() {
		return exception;
	}
	public void setErrorName(String errorName) {
		this.errorName = errorName;
	}
	public void setException(HttpException exception) {
		this.exception = exception;
	}
	@Override
	public String toString() {
		return "xUtilsError [errorName=" + errorName + ", exception="
				+ exception + "]";
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(errorName);
		dest.writeSerializable(exception);
	}
	
	public xUtilsError(String errorName, HttpException exception) {
		super();
		this.errorName = errorName;
		this.exception = exception;
	}
	public xUtilsError(Parcel in) {
		errorName = in.readString();
		exception = (HttpException) in.readSerializable();
	}
	/**
	 * Lets the system rebuild instances through the Parcel constructor.
	 */
	public static Parcelable.Creator<xUtilsError> CREATOR = new Parcelable.Creator<xUtilsError>() {
		@Override
		public xUtilsError createFromParcel(Parcel in) {
			return new xUtilsError(in);
		}
		@Override
		public xUtilsError[] newArray(int size) {
			return new xUtilsError[size];
		}
	};
	
	
	
}
