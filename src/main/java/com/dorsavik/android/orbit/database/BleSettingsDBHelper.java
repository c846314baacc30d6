/*
 * Opens the settings database at schema version 4 and creates the table from SQL supplied by the
 * caller. onUpgrade brings older schemas up by adding the missing columns one ALTER at a time.
 */
package com.dorsavik.android.orbit.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BleSettingsDBHelper extends SQLiteOpenHelper {

    public final static String alter_settingstable = "alter table settingstable add column SAFEZOON_WIFI text";
    public final static String alter_settingstable2 = "alter table settingstable add column REMIND_WIFI text";
    public final static String alter_settingstable3 = "alter table settingstable add column BOOT_VERSION integer";
    public final static String alter_settingstable4 = "alter table settingstable add column APP_VERSION integer";

    /**
     * Static, so a later use of the three-argument constructor replaces the SQL for every
     * instance. onCreate reads it, so it must be set before the database is first opened.
     */
    private static String createSql;

    public BleSettingsDBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public BleSettingsDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public BleSettingsDBHelper(Context context, String name, String sql){
        // All settings databases opened through this constructor target version 4, which is what
        // triggers onUpgrade for older files.
        this(context, name, 4);
        createSql = sql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An SQLException is ignored here. A failed CREATE leaves no table, and the first query on
        // it then fails.
        try{
            db.execSQL(createSql);
        }
        catch(SQLException e){
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases fall through with no break. Version 1 runs all four ALTERs, version 2 runs the
        // last three, and version 3 runs the last two. Each ALTER has its own try, so a column
        // that already exists does not stop the ones after it.
        switch (oldVersion) {
        case 1:
            try{
            db.execSQL(alter_settingstable);
            }
            catch(Exception e){
                
            }
        case 2:
            try{
            db.execSQL(alter_settingstable2);
            }
            catch(Exception e){
                
            }
        case 3:
            try{
                db.execSQL(alter_settingstable3);
                }
                catch(Exception e){
                    
                }
            try{
                db.execSQL(alter_settingstable4);
                }
                catch(Exception e){
                    
                }
        default:
            break;
        }
    }

}
