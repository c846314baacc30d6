/*
 * SQLiteOpenHelper at schema version 6 for the connected_record table. A new database is built
 * from the CREATE statement passed to the constructor. An older one is migrated by adding each
 * column introduced after its version.
 */
package com.dorsavik.android.orbit.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BleConnectedDBHelper extends SQLiteOpenHelper {
	private static String createTableSql;
	public static final String alter_connectedstable = "alter table connected_record add column PRODUCTNAME text";
	public static final String alter_connectedstable2 = "alter table connected_record add column ISNETMAC INTEGER";
	public static final String alter_connectedstable3 = "alter table connected_record add column PRODUCTTYPE text";
	public static final String alter_connectedstable4 = "alter table connected_record add column HARDWARE text";
	public static final String alter_connectedstable5 = "alter table connected_record add column CATEGORY text";
	public static final String alter_connectedstable6 = "alter table connected_record add column RINGTONEMAX INTEGER";
	public static final String alter_connectedstable7 = "alter table connected_record add column RINGTONEVOL INTEGER";
	/**
	 * 构造函数
	 * @param context 上下文
	 * @param name 数据库名称
	 * @param createTableSql 初始化创建数据库表的SQL语句
	 */
	public BleConnectedDBHelper(Context context, String name,
			String createTableSql) {
		// Version 6 here matches the last case in onUpgrade, which does nothing.
		this(context, name, 6);
		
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
		///oldVersion版本不同其升级的列需要加上去，按照从第一个升级到目前最新版本的列添加，
		switch(oldVersion){
		case 1:
			// Each ALTER has its own try, so one failing statement, such as a column that already
			// exists, does not stop the later ones.
			try{
				db.execSQL(alter_connectedstable);
			}catch(Exception e){
			}
		case 2:
			try{
				db.execSQL(alter_connectedstable2);
			}catch(Exception e){
			}
		case 3:
			try{
				db.execSQL(alter_connectedstable3);
			}catch(Exception e){
			}
			try {
				db.execSQL(alter_connectedstable4);
			} catch (Exception e) {
			}
		case 4:
			try {
				db.execSQL(alter_connectedstable5);
			} catch (Exception e) {
			}
		case 5:
			try {
				db.execSQL(alter_connectedstable6);
			} catch (Exception e) {
			}
			try {
				db.execSQL(alter_connectedstable7);
			} catch (Exception e) {
			}
			break;
		case 6:
			break;

		}

	}
	
	public BleConnectedDBHelper(Context context, String name, int version) {
		 this(context, name, null, version);
	        
   }

   public BleConnectedDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
       super(context, name, factory, version);
   }

   
}
