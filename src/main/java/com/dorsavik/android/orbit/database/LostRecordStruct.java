/*
 * Names the lost-record table and its columns and gives two CREATE statements. The second repeats
 * the first with LOSTUTCTIME appended. The manager creates new databases with the second, and the
 * helper adds LOSTUTCTIME to version-1 tables by ALTER TABLE.
 */
package com.dorsavik.android.orbit.database;

public class LostRecordStruct {
	public static final String mLostRecordTable = "lostrecordtable";

	public static final String devAddress = "DEVADDRESS";
	public static final String devName = "DEVNAME";
	public static final String lostAddress = "LOSTADDRESS";
	public static final String lostTime = "LOSTTIME";
	public static final String subAdminArea = "SUBADMINAREA";
	public static final String lostLatitude = "LOSTLATITUDE";
	public static final String lostLongitude = "LOSTLONGITUDE";
	// Database creation sql statement
	public static final String mLostRecordDBStruct = "CREATE TABLE IF NOT EXISTS "
			+ mLostRecordTable  + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ devAddress + " TEXT, "
			+ devName + " TEXT, "
			+ lostAddress + " TEXT, "
			+ subAdminArea + " TEXT, "
			+ lostTime + " TEXT, "
			+ lostLatitude + " TEXT, "
			+ lostLongitude + " TEXT)";

	/**
	 * LOSTTIME remains in both schemas, but the manager writes and reads only LOSTUTCTIME.
	 */
	public static final String lostUTCTime = "LOSTUTCTIME";
	public static final String mLostRecordDBStruct_2 = "CREATE TABLE IF NOT EXISTS "
			+ mLostRecordTable  + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ devAddress + " TEXT, "
			+ devName + " TEXT, "
			+ lostAddress + " TEXT, "
			+ subAdminArea + " TEXT, "
			+ lostTime + " TEXT, "
			+ lostLatitude + " TEXT, "
			+ lostLongitude + " TEXT, "
			+ lostUTCTime + " TEXT)";
}
