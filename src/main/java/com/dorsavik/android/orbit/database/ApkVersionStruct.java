/*
 * Names the version table, its single VERSION column, and the CREATE TABLE IF NOT EXISTS statement
 * that ApkVersionDBManager hands to its helper.
 */
package com.dorsavik.android.orbit.database;

public class ApkVersionStruct {
	// 数据库表名
    public  static final String mApkVersionTable = "version_table";
    // 数据库字段
    public  static final String apkversion = "VERSION";
    // 新建版本号数据库结构
    public static final String  mApkVersionDBStruct = "CREATE TABLE IF NOT EXISTS " + mApkVersionTable
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + apkversion + " INTEGER"
            + ")";
}
