/*
 * Serves as the single shared gateway to the lost-record table. initializeInstance must run first:
 * it creates the instance and a LostRecordDBHelper with the version-2 schema, and getInstance
 * throws until then. Callers pair openDatabase with closeDatabase, and a counter opens the
 * writable database on the first open and closes it when the count returns to zero. The record
 * methods all use that shared handle, so they need an open database. Rows are written by
 * addLostRecord, read back per device by findAll and removed by device address.
 */
package com.dorsavik.android.orbit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LostRecordDBManager {
	private static LostRecordDBManager instance;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase. For example, open, open,
     * close leaves 1 and the database stays open; the second close brings it to 0 and closes it.
     */
    private AtomicInteger openCount = new AtomicInteger();
    private static SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;

    private Cursor queryAllRows() {
    	return database.rawQuery("SELECT * FROM " + LostRecordStruct.mLostRecordTable, null);
    }

    /**
     * Fills only address and name, so the other fields keep the no-argument constructor's defaults
     * ("" and 0.0). deleteAllRecord only needs the addresses.
     */
    private List<LostRecordData> getAllRecords() {
    	List<LostRecordData> lostRecordDatas = new ArrayList<>();
		LostRecordData lostRecordData;
		Cursor cursor = queryAllRows();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				lostRecordData = new LostRecordData();
				String devAddress = cursor.getString(cursor.getColumnIndex(LostRecordStruct.devAddress));
				String name = cursor.getString(cursor.getColumnIndex(LostRecordStruct.devName));
				lostRecordData.setDevAddress(devAddress);
				lostRecordData.setName(name);
				lostRecordDatas.add(lostRecordData);
			}
			cursor.close();
		}
		return lostRecordDatas;
	}

	/**
	 * Only the first call fetches the handle; later calls return the same object. Synchronizing
	 * with closeDatabase keeps each counter change and the matching open or close together.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		if (openCount.incrementAndGet() == 1) {
			database = dbHelper.getWritableDatabase();
		}
		return database;
	}

    public static synchronized LostRecordDBManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(LostRecordDBManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Calls after the first do nothing, so the helper keeps the first context and the database
     * name "lostrecord".
     */
    public static synchronized void initializeInstance(Context helperContext) {

		if (instance == null) {
			// Create new instance
			instance = new LostRecordDBManager();
			// Create Helper if doesn't exist
			dbHelper = new LostRecordDBHelper(helperContext, "lostrecord", LostRecordStruct.mLostRecordDBStruct_2);
		}
	}

	/**
	 * The record is inserted as a new row and then every row with the same device address is
	 * overwritten with these values. The result is true only if neither call threw and the insert
	 * did not return -1.
	 */
	public boolean addLostRecord(LostRecordData lostRecordData) {
		ContentValues contentValues = new ContentValues();

		contentValues.put(LostRecordStruct.devAddress, lostRecordData.getDevAddress());
		contentValues.put(LostRecordStruct.devName, lostRecordData.getName());
		contentValues.put(LostRecordStruct.lostAddress, lostRecordData.getLostAddress());
		contentValues.put(LostRecordStruct.subAdminArea, lostRecordData.getSubAdminArea());
		contentValues.put(LostRecordStruct.lostUTCTime, lostRecordData.getUtcTime());
		// Coordinates are stored as text, for example 31.5 becomes "31.5". findAll parses them
		// back with Double.valueOf.
		contentValues.put(LostRecordStruct.lostLatitude, Double.toString(lostRecordData.getLatitude()));
		contentValues.put(LostRecordStruct.lostLongitude, Double.toString(lostRecordData.getLongitude()));

		boolean insert, update;
		insert = update = false;
		try {
			// SQLiteDatabase.insert returns -1 when the row is not written; an exception also
			// leaves insert false.
			insert = database.insert(LostRecordStruct.mLostRecordTable, null, contentValues) != -1;
		} catch (Exception e) {
		}

		// The number of rows updated is ignored, so update is true whenever the call does not
		// throw, even if it matches zero rows.
		try {
			database.update(LostRecordStruct.mLostRecordTable,
					contentValues,
					LostRecordStruct.devAddress + "=?",
					new String[]{lostRecordData.getDevAddress()});
			update = true;
		} catch (Exception e) {
		}

		return insert && update;
	}

    /**
     * Closes only when the last outstanding open is released; a close without a matching open
     * drives the counter negative.
     */
    public synchronized void closeDatabase() {
        if(openCount.decrementAndGet() == 0) {
        	database.close();
        }
    }

    /**
     * Issues one delete per row read. When several rows share an address, the first delete removes
     * them all and the later ones match nothing.
     */
    public void deleteAllRecord() {
		List<LostRecordData> lostRecordDatas = getAllRecords();
    	for (int i = 0; i < lostRecordDatas.size(); i++) {
			deleteRecord(lostRecordDatas.get(i).getDevAddress());
		}
	}

	public void deleteRecord(String mac) {
		database.delete(LostRecordStruct.mLostRecordTable,
						LostRecordStruct.devAddress + "=?",
						new String[]{mac});
	}

	/**
	 * Scans the whole table and keeps rows whose address equals the argument exactly
	 * (case-sensitive). The argument must be non-null because equals is called on it.
	 */
	public List<LostRecordData> findAll(String devAddress) {
		List<LostRecordData> lostRecordDatas = new ArrayList<>();
		LostRecordData lostRecordData;
		Cursor cursor = queryAllRows();
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					lostRecordData = new LostRecordData();
					String dev_addr = cursor.getString(cursor.getColumnIndex(LostRecordStruct.devAddress));
					if (devAddress.equals(dev_addr)) {
						String dev_name = cursor.getString(cursor.getColumnIndex(LostRecordStruct.devName));
						String lostAddress = cursor.getString(cursor.getColumnIndex(LostRecordStruct.lostAddress));
						String subAdminArea = cursor.getString(cursor.getColumnIndex(LostRecordStruct.subAdminArea));
						String utcTime = cursor.getString(cursor.getColumnIndex(LostRecordStruct.lostUTCTime));
						String latitude = cursor.getString(cursor.getColumnIndex(LostRecordStruct.lostLatitude));
						String longitude = cursor.getString(cursor.getColumnIndex(LostRecordStruct.lostLongitude));
						lostRecordData.setDevAddress(dev_addr);
						lostRecordData.setName(dev_name);
						lostRecordData.setLostAddress(lostAddress);
						lostRecordData.setSubAdminArea(subAdminArea);
						lostRecordData.setUtcTime(utcTime);
						// Parses the text written by addLostRecord. The finally block closes the
						// cursor even if parsing throws.
						lostRecordData.setLatitude(Double.valueOf(latitude));
						lostRecordData.setLongitude(Double.valueOf(longitude));
						lostRecordDatas.add(lostRecordData);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return lostRecordDatas;
	}
}
