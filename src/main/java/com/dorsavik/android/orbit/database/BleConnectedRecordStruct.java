/*
 * Names the connected-device table and its columns, and holds the CREATE statement. The manager
 * uses these constants in every query, and the helper receives the statement when it is built.
 */
package com.dorsavik.android.orbit.database;

/***
 * 数据库结构
 */
public class BleConnectedRecordStruct {
    public static final String mRecordTable = "connected_record";
    public static final String devAddress   = "DEVADDRESS";
    public static final String devName      = "DEVNAME";
    public static final String productName  = "PRODUCTNAME";
    public static final String isNetMac  = "ISNETMAC";			//是否是网络定位仪
    public static final String productType  = "PRODUCTTYPE";//产品类型
    public static final String hardware = "HARDWARE";//硬件版本
    public static final String category = "CATEGORY";
    public static final String ringToneMax  = "RINGTONEMAX";
	public static final String ringToneVol  = "RINGTONEVOL";

    /**
     * _id is the only key. DEVADDRESS has no UNIQUE constraint, so the manager's check-then-insert
     * and delete-then-insert keep one row per address. The commented ranges match the checks in
     * getRecordList.
     */
    public static final String mRecordDBStruct_v6 = "CREATE TABLE IF NOT EXISTS "
            + mRecordTable
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + devAddress + " TEXT, "
            + devName    + " TEXT, "
            + productName + " TEXT, "
            + isNetMac + " INTEGER, "
            + productType + " TEXT, "
            + hardware    + " TEXT, "
            + category    + " TEXT, "
            + ringToneMax + " INTEGER, " //0x01~5:max
            + ringToneVol + " INTEGER)";//0x01~3:vol
}
