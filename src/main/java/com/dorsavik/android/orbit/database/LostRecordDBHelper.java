/*
 * Opens the lost-record database through SQLiteOpenHelper. The three-argument constructor fixes
 * schema version 2 and keeps the CREATE statement that onCreate runs when the database file is
 * first created. When an older version-1 database is opened, onUpgrade adds the LOSTUTCTIME column
 * instead.
 */
package com.dorsavik.android.orbit.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LostRecordDBHelper extends SQLiteOpenHelper {
	/**
	 * Static, so all instances share the SQL from the most recent three-argument construction.
	 * Setting it after the chained constructor still works because SQLiteOpenHelper calls onCreate
	 * only when the database is first opened.
	 */
	private static String createSql;
	public static final String alter_lostrecordtable = "alter table " +
			LostRecordStruct.mLostRecordTable + " add column " + LostRecordStruct.lostUTCTime + " text";

	public LostRecordDBHelper(Context context, String name, String sql) {
		this(context, name, 2);
		createSql = sql;
	}
	
	public LostRecordDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public LostRecordDBHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// Create a new one
			db.execSQL(createSql);
		} catch (SQLException e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 is migrated. Any error from the ALTER, such as the column already
		// existing, is ignored.
		if (oldVersion == 1) {
			try {
				db.execSQL(alter_lostrecordtable);
			} catch (Exception e) {
			}
		}
	}

}
