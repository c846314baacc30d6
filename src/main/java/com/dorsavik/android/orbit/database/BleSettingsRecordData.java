/*
 * Holds one device's settings. BleSettingsRecordDBManager fills it from a settingstable row and
 * takes it back as input to writeSettingsData. The version fields are filled on reads but are
 * written only through the manager's separate version writers.
 */
package com.dorsavik.android.orbit.database;

public class BleSettingsRecordData {
	private String address;
	private boolean rtrivrNotification;
	private boolean mobileNotification;
	private boolean mobileVibrator;
	private boolean mobileLight;
	private boolean antilostZoonEnable;
	private int antilostLevel;
	private String mobileAlarmSrc;
	// 需要升级的东西
	private String safezoon_wifi;
	private String remind_wifi;
	// 显示版本号，需要升级的东西
	private int boot_version;
	private int app_version;

	/**
	 * readSettingsData returns an object with these defaults when no row matches. Mobile
	 * notification and vibrator start on, the other flags start off, the level starts at 6, the
	 * strings start empty and both versions start at -1.
	 */
	public BleSettingsRecordData() {
		setAddress(null);
		setRtrivrNotification(false);
		setMobileNotification(true);
		setMobileVibrator(true);

		setMobileLight(false);
		setAntilostZoonEnable(false);
		setAntilostLevel(6);
		setMobileAlarmSrc("");

		// 需要升级的东西
		setSafezoon_wifi("");
		setRemind_wifi("");
		setBoot_version(-1);
		setApp_version(-1);
	}

	public String getAddress() {
		return address;
	}

	public int getAntilostLevel() {
		return antilostLevel;
	}

	public int getApp_version() {
		return app_version;
	}

	public int getBoot_version() {
		return boot_version;
	}

	public String getMobileAlarmSrc() {
		return mobileAlarmSrc;
	}

	public String getRemind_wifi() {
		return remind_wifi;
	}

	/**
	 * Returns the same field as isRtrivrNotification.
	 */
	public boolean getRtrivrNotification() {
		return rtrivrNotification;
	}

	public String getSafezoon_wifi() {
		return safezoon_wifi;
	}

	public boolean isAntilostZoonEnable() {
		return antilostZoonEnable;
	}

	public boolean isMobileLight() {
		return mobileLight;
	}

	public boolean isMobileNotification() {
		return mobileNotification;
	}

	public boolean isMobileVibrator() {
		return mobileVibrator;
	}

	public boolean isRtrivrNotification() {
		return rtrivrNotification;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAntilostLevel(int antilostLevel) {
		this.antilostLevel = antilostLevel;
	}

	public void setAntilostZoonEnable(boolean antilostZoonEnable) {
		this.antilostZoonEnable = antilostZoonEnable;
	}

	public void setApp_version(int app_version) {
		this.app_version = app_version;
	}

	public void setBoot_version(int boot_version) {
		this.boot_version = boot_version;
	}

	public void setMobileAlarmSrc(String mobileAlarmSrc) {
		this.mobileAlarmSrc = mobileAlarmSrc;
	}

	public void setMobileLight(boolean mobileLight) {
		this.mobileLight = mobileLight;
	}

	public void setMobileNotification(boolean mobileNotification) {
		this.mobileNotification = mobileNotification;
	}

	public void setMobileVibrator(boolean mobileVibrator) {
		this.mobileVibrator = mobileVibrator;
	}

	public void setRemind_wifi(String remind_wifi) {
		this.remind_wifi = remind_wifi;
	}

	public void setRtrivrNotification(boolean rtrivrNotification) {
		this.rtrivrNotification = rtrivrNotification;
	}

	public void setSafezoon_wifi(String safezoon_wifi) {
		this.safezoon_wifi = safezoon_wifi;
	}

	/**
	 * Lists every field, including both versions, in declaration order.
	 */
	@Override
	public String toString() {
		return "BleSettingsRecordData [address=" + address
				+ ", rtrivrNotification=" + rtrivrNotification
				+ ", mobileNotification=" + mobileNotification
				+ ", mobileVibrator=" + mobileVibrator + ", mobileLight="
				+ mobileLight + ", antilostZoonEnable=" + antilostZoonEnable
				+ ", antilostLevel=" + antilostLevel + ", mobileAlarmSrc="
				+ mobileAlarmSrc + ", safezoon_wifi=" + safezoon_wifi
				+ ", remind_wifi=" + remind_wifi + ", boot_version="
				+ boot_version + ", app_version=" + app_version + "]";
	}

}
