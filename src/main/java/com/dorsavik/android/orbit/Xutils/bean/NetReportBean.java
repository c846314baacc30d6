/*
 * Holds one position date string, read and replaced through its getter and setter.
 */
package com.dorsavik.android.orbit.Xutils.bean;

public class NetReportBean {

	private String positionDate;
	
	
	public String getPositionDate() {
		return positionDate;
	}




	public void setPositionDate(String positionDate) {
		this.positionDate = positionDate;
	}
}
