/*
 * Defines the SQLite table name, its column names and four CREATE TABLE statements for a settings
 * table. Each version repeats the previous column list in the same order and appends to it: v2
 * adds SAFEZOON_WIFI, v3 adds REMIND_WIFI, and v4 adds BOOT_VERSION and APP_VERSION. With _id that
 * gives 9, 10, 11 and 13 columns. The constants are plain strings that nothing here executes.
 */
package com.dorsavik.android.orbit.database;

public class BleSettingsRecordStruct {

    // Database table
    public static final String mSettingsTable = "settingstable";

	/**
	 * The string values, not the Java names, are the stored column names, and some differ from
	 * their field names (devAddress is "DEVADDRESSAB"). Changing a value refers to a column these
	 * statements do not create.
	 */
	public static final String devAddress = "DEVADDRESSAB";
	public static final String mobileDisconEnable = "MOBILELOSTENABLE";
	public static final String rtrivrDisconEnable = "ANTILOSTENABLE";
	public static final String mobileVibrator = "MOBILEVIBRATOR";
	public static final String mobileLight = "MOBLIELIGHT";
	public static final String antilostZoonEnable = "ANTILOSTZOONENABLE";
	public static final String antilostLevel = "ANTILOSTLEVEL";
	public static final String mobileAlarmSrc = "MOBILEALARMSRC";
	public static final String safezoon_wifi = "SAFEZOON_WIFI";
	public static final String remind_wifi = "REMIND_WIFI";
	public static final String boot_version = "BOOT_VERSION";
	public static final String app_version = "APP_VERSION";


	// Database creation sql statement

	public static final String mSettingsDBStruct_v1 = "CREATE TABLE IF NOT EXISTS "
			+ mSettingsTable  + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ devAddress + " TEXT, "
			+ rtrivrDisconEnable + " INTEGER, "
			+ mobileDisconEnable + " INTEGER, "
			+ mobileVibrator + " INTEGER, "
			+ mobileLight + " INTEGER, "
			+ antilostZoonEnable + " INTEGER, "
			+ antilostLevel + " INTEGER, "
			+ mobileAlarmSrc + " TEXT)";

	/**
	 * Because of IF NOT EXISTS, running this against a database that already has the table leaves
	 * the old column set in place, so a newer statement alone never adds columns.
	 */
	public static final String mSettingsDBStruct_v2 = "CREATE TABLE IF NOT EXISTS "
			+ mSettingsTable  + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ devAddress + " TEXT, "
			+ rtrivrDisconEnable + " INTEGER, "
			+ mobileDisconEnable + " INTEGER, "
			+ mobileVibrator + " INTEGER, "
			+ mobileLight + " INTEGER, "
			+ antilostZoonEnable + " INTEGER, "
			+ antilostLevel + " INTEGER, "
			+ mobileAlarmSrc + " TEXT, "
			+ safezoon_wifi + " TEXT)";

	public static final String mSettingsDBStruct_v3 = "CREATE TABLE IF NOT EXISTS "
			+ mSettingsTable  + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ devAddress + " TEXT, "
			+ rtrivrDisconEnable + " INTEGER, "
			+ mobileDisconEnable + " INTEGER, "
			+ mobileVibrator + " INTEGER, "
			+ mobileLight + " INTEGER, "
			+ antilostZoonEnable + " INTEGER, "
			+ antilostLevel + " INTEGER, "
			+ mobileAlarmSrc + " TEXT, "
			+ safezoon_wifi + " TEXT, "
			+ remind_wifi + " TEXT)";

	/**
	 * The two version columns are INTEGER, while the two Wi-Fi columns before them are TEXT.
	 */
	public static final String mSettingsDBStruct_v4 = "CREATE TABLE IF NOT EXISTS "
			+ mSettingsTable  + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ devAddress + " TEXT, "
			+ rtrivrDisconEnable + " INTEGER, "
			+ mobileDisconEnable + " INTEGER, "
			+ mobileVibrator + " INTEGER, "
			+ mobileLight + " INTEGER, "
			+ antilostZoonEnable + " INTEGER, "
			+ antilostLevel + " INTEGER, "
			+ mobileAlarmSrc + " TEXT, "
			+ safezoon_wifi + " TEXT, "
			+ remind_wifi + " TEXT, "
			+ boot_version + " INTEGER, "
			+ app_version + " INTEGER)";
}
