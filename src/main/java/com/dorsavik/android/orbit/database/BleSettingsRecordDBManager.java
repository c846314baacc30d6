/*
 * Stores per-device settings in settingstable, with one row looked up by DEVADDRESSAB.
 * initializeInstance must run before getInstance, and openDatabase before any read or write,
 * paired with closeDatabase through a counter. readSettingsData fills and returns one shared
 * static object rather than a new object per call. Writes only update rows that already exist;
 * this class never inserts a settings row.
 */
package com.dorsavik.android.orbit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorsavik.android.orbit.domain.BleConnStateData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BleSettingsRecordDBManager {

	private SQLiteDatabase database;
	private AtomicInteger openCount = new AtomicInteger();

	/**
	 * Shared across all reads, so a caller holding the returned object sees it overwritten by the
	 * next read of a stored device.
	 */
	private static BleSettingsRecordData cachedData;

	private static SQLiteOpenHelper dbHelper;
	private static BleSettingsRecordDBManager instance;

	/**
	 * Only the address is taken from each row. The other fields get fixed false, 0 or empty
	 * values, because deleteAllRecord needs nothing but the addresses.
	 */
	private List<BleSettingsRecordData> loadAll() {
		List<BleSettingsRecordData> result = new ArrayList<BleSettingsRecordData>();
		Cursor cur = queryAll();
		if (cur != null) {
			while (cur.moveToNext()) {
				BleSettingsRecordData m = new BleSettingsRecordData();
				m.setAddress(cur.getString(cur
						.getColumnIndex("DEVADDRESSAB")));
				m.setRtrivrNotification(false);
				m.setMobileNotification(false);
				m.setMobileVibrator(false);
				m.setMobileLight(false);
				m.setAntilostZoonEnable(false);
				m.setAntilostLevel(0);
				m.setMobileAlarmSrc("");
				m.setSafezoon_wifi("");
				result.add(m);
			}
			cur.close();
		}
		return result;
	}

	/**
	 * Copies the first row matching the address into the cached object; with no match the cache
	 * is left as it is.
	 */
	private boolean loadSettings(String address) {
		Cursor cur = queryAll();
		boolean result = false;
		// Every column is read for each row before the address is compared. The loop stops at the
		// first match.
		while (cur.moveToNext()) {
			int address_index = cur
					.getColumnIndex("DEVADDRESSAB");
			String deviceAddress = cur.getString(address_index); // 设备地址
			int antilost_index = cur
					.getColumnIndex("ANTILOSTENABLE");
			int antilostEnable = cur.getInt(antilost_index);

			int mobile_index = cur
					.getColumnIndex("MOBILELOSTENABLE");
			int mobileLostEnable = cur.getInt(mobile_index);

			int mobileVibrator_index = cur
					.getColumnIndex("MOBILEVIBRATOR");
			int mobileVibrator = cur.getInt(mobileVibrator_index);

			int mobileAlarmSrc_index = cur
					.getColumnIndex("MOBILEALARMSRC");
			String mobileAlarmSrc = cur.getString(mobileAlarmSrc_index);
			int mobileLight_index = cur
					.getColumnIndex("MOBLIELIGHT");
			int mobileLight = cur.getInt(mobileLight_index);
			int antilostZoonEnable_index = cur
					.getColumnIndex("ANTILOSTZOONENABLE");
			int antilostZoonEnable = cur.getInt(antilostZoonEnable_index);
			int antilostLevel_index = cur
					.getColumnIndex("ANTILOSTLEVEL");
			int antilostLevel = cur.getInt(antilostLevel_index);

			// 需要升级的东西
			int index_wifi = cur
					.getColumnIndex("SAFEZOON_WIFI");
			String safezoonWifi = cur.getString(index_wifi);
			// A NULL wifi column reads as an empty string.
			if (safezoonWifi == null) {
				safezoonWifi = "";
			}
			int index_wifi2 = cur
					.getColumnIndex("REMIND_WIFI");
			String remindWifi = cur.getString(index_wifi2);
			if (remindWifi == null) {
				remindWifi = "";
			}
			int index_boot_version = cur
					.getColumnIndex("BOOT_VERSION");
			int bootVersion = cur.getInt(index_boot_version);
			int index_app_version = cur
					.getColumnIndex("APP_VERSION");
			int appVersion = cur.getInt(index_app_version);

			// Stored flags become booleans through a greater-than-zero test: 1 gives true, while 0
			// or a negative value gives false.
			if (deviceAddress.equals(address)) {
				cachedData.setAddress(deviceAddress);
				cachedData.setRtrivrNotification(antilostEnable > 0 ? true : false);
				cachedData.setMobileNotification(mobileLostEnable > 0 ? true : false);
				cachedData.setMobileVibrator(mobileVibrator > 0 ? true : false);
				cachedData.setMobileLight(mobileLight > 0 ? true : false);
				cachedData.setAntilostZoonEnable(antilostZoonEnable > 0 ? true : false);
				cachedData.setAntilostLevel(antilostLevel);
				cachedData.setMobileAlarmSrc(mobileAlarmSrc);
				cachedData.setSafezoon_wifi(safezoonWifi);
				cachedData.setRemind_wifi(remindWifi);
				cachedData.setBoot_version(bootVersion);
				cachedData.setApp_version(appVersion);
				result = true;
				break;
			}
		}
		cur.close();
		return result;
	}

	private Cursor queryAll() {
		return database.rawQuery("SELECT * FROM settingstable", null);
	}

	/**
	 * Throws IllegalStateException until initializeInstance has run, so the context must be
	 * supplied earlier.
	 */
	public static synchronized BleSettingsRecordDBManager getInstance() {
		if (instance == null)
			throw new IllegalStateException(
					BleSettingsRecordDBManager.class.getSimpleName()
							+ " is not initialized, call initializeInstance(..) method first.");

		return instance;
	}

	public static synchronized void initializeInstance(Context context) {
		if (instance == null) {
			instance = new BleSettingsRecordDBManager();

			// This CREATE already contains the four columns that onUpgrade adds, so a freshly
			// created database needs no upgrade.
			dbHelper = new BleSettingsDBHelper(context,
					"dev_settings",
					"CREATE TABLE IF NOT EXISTS settingstable(_id INTEGER PRIMARY KEY AUTOINCREMENT, DEVADDRESSAB TEXT, ANTILOSTENABLE INTEGER, MOBILELOSTENABLE INTEGER, MOBILEVIBRATOR INTEGER, MOBLIELIGHT INTEGER, ANTILOSTZOONENABLE INTEGER, ANTILOSTLEVEL INTEGER, MOBILEALARMSRC TEXT, SAFEZOON_WIFI TEXT, REMIND_WIFI TEXT, BOOT_VERSION INTEGER, APP_VERSION INTEGER)");

			// Created once. Later reads either overwrite this object or replace it with a new one
			// holding default values.
			cachedData = new BleSettingsRecordData();
		}
	}

	/**
	 * The counter behaves as in openDatabase: the handle closes only when the count returns to
	 * zero.
	 */
	public synchronized void closeDatabase() {
		if (openCount.decrementAndGet() == 0) {
			database.close();
		}
	}

	public void deleteAllRecord() {
		List<BleSettingsRecordData> list = loadAll();
		for (int i = 0; i < list.size(); i++) {
			deleteDevRecord(list.get(i).getAddress());
		}
	}

	public void deleteDevRecord(BleConnStateData m) {
		database.delete("settingstable",
				"DEVADDRESSAB=?", new String[] { m.getAddress() });
	}

	/**
	 * Deletes every row with this address.
	 */
	public void deleteDevRecord(String address) {
		database.delete("settingstable",
				"DEVADDRESSAB=?", new String[] { address });
	}

	/**
	 * Only the first open fetches the writable database. Later opens share the same handle.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		if (openCount.incrementAndGet() == 1) {
			database = dbHelper.getWritableDatabase();
		}
		return database;
	}

	/**
	 * With no row for the address the cache is emptied, so no other device's values are returned.
	 */
	public BleSettingsRecordData readSettingsData(String address) {
		if (!loadSettings(address)) {
			cachedData = new BleSettingsRecordData();
		}
		return cachedData;
	}
	
	/**
	 * Changes only the APP_VERSION column of an existing row; it does nothing if the address is
	 * not stored.
	 */
	public void writeAppVersion(String address,int app_version)
	{
		ContentValues values = new ContentValues();
		values.put("APP_VERSION", app_version);
		database
				.update("settingstable", values,
						"DEVADDRESSAB=?", new String[] { address });
	}
	public void writeDeviceBootVersion(String address,int boot_version)
	{
		ContentValues values = new ContentValues();
		values.put("BOOT_VERSION", boot_version);
		database
				.update("settingstable", values,
						"DEVADDRESSAB=?", new String[] { address });
	}

	/**
	 * Updates an existing row only, and leaves BOOT_VERSION and APP_VERSION unchanged. Booleans
	 * are bound as 1 or 0, which loadSettings reads back through its greater-than-zero test.
	 */
	public void writeSettingsData(BleSettingsRecordData m) {
		ContentValues values = new ContentValues();
		values.put("DEVADDRESSAB", m.getAddress());
		values.put("ANTILOSTENABLE",
				m.isRtrivrNotification());
		values.put("MOBILELOSTENABLE",
				m.isMobileNotification());
		values.put("MOBILEVIBRATOR",
				m.isMobileVibrator());
		values.put("MOBLIELIGHT", m.isMobileLight());
		values.put("ANTILOSTZOONENABLE",
				m.isAntilostZoonEnable());
		values.put("ANTILOSTLEVEL", m.getAntilostLevel());
		values.put("MOBILEALARMSRC",
				m.getMobileAlarmSrc());
		// 需要升级的东西
		values.put("SAFEZOON_WIFI", m.getSafezoon_wifi());
		values.put("REMIND_WIFI", m.getRemind_wifi());
		
		database
				.update("settingstable", values,
						"DEVADDRESSAB=?", new String[] { m.getAddress() });
	}
}
