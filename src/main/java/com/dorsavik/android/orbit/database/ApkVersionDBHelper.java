/*
 * SQLiteOpenHelper at schema version 1 that runs a caller-supplied CREATE statement when the
 * database file is first created and does nothing on upgrade.
 */
package com.dorsavik.android.orbit.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApkVersionDBHelper extends SQLiteOpenHelper {
	private static String createTableSql;

	/**
	 * 构造函数
	 * @param context 上下文
	 * @param name 数据库名称
	 * @param createTableSql 初始化创建数据库表的SQL语句
	 */
	public ApkVersionDBHelper(Context context, String name,
                              String createTableSql) {
		this(context, name, 1);
		
		// This is assigned after this(...) returns. That works because the superclass constructor
		// does not open the database, so onCreate runs only later, on the first
		// getWritableDatabase or getReadableDatabase. The field is static, so the last value set
		// serves every instance.
		this.createTableSql = createTableSql;
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		 try {
			 db.execSQL(createTableSql);
    		} catch (SQLException e) {
    		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public ApkVersionDBHelper(Context context, String name, int version) {
		 this(context, name, null, version);
	        
    }

    public ApkVersionDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

   
}
