/*
 * Keeps a stored app version number in a one-table SQLite database named version. The constructor
 * opens it writable, which creates the table on first use, and getApkVersion and setApkVersion
 * read and append rows.
 */
package com.dorsavik.android.orbit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ApkVersionDBManager {

	private SQLiteDatabase database;
	private ApkVersionDBHelper dbHelper;
	
	public ApkVersionDBManager(Context context) {
		dbHelper = new ApkVersionDBHelper(context, "version", ApkVersionStruct.mApkVersionDBStruct);
		database = dbHelper.getWritableDatabase();
	}
	
	/**
     * 查询数据库版本号记录
     */
    private Cursor queryVersionRecord() {
        return database.rawQuery("SELECT * FROM " + ApkVersionStruct.mApkVersionTable, null);
    }
    
    public void closeDB() {
    	database.close();
    }
    
    /**
     * 读取数据库保存的版本号
     */
    public int getApkVersion() {
    	int apkversion = 0;
    	Cursor retCur = queryVersionRecord();
    	if (retCur != null) {
    		// Each row overwrites apkversion, so the result is the VERSION of the last row the
    		// cursor yields, or 0 when the table is empty.
    		while (retCur.moveToNext()) {
    			apkversion = retCur.getInt(retCur
    					.getColumnIndex(ApkVersionStruct.apkversion));
    		}
    		retCur.close();
    	}
    	return apkversion;
    	
    }
    
    /**
     * 保存版本号到数据库
     */
    public void setApkVersion(int apkversion) {
    	ContentValues values = new ContentValues();
        values.put(ApkVersionStruct.apkversion, apkversion);
        // Appends a new row on each call instead of updating, so the table keeps every saved value
        // and reads rely on the last row.
        database.insert(ApkVersionStruct.mApkVersionTable, null, values);
    }
}
