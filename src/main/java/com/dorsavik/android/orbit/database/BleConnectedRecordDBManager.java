/*
 * Keeps one SQLite row per connected BLE device and turns rows into BleConnStateData objects.
 * saveNewRtrivr skips addresses already stored, and updateNewRtrivr deletes the old row before
 * inserting. Every query and write uses the database field, and only openDatabase sets it, so
 * callers must call openDatabase first. Each openDatabase must be paired with a closeDatabase,
 * because a shared counter closes the handle only when it falls back to zero. Reads scan the whole
 * table through queryAll and filter in Java. Writes select rows by the DEVADDRESS column.
 */
package com.dorsavik.android.orbit.database;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.domain.BleConnStateData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 单例类
 */
public class BleConnectedRecordDBManager {
	/**
	 * Set only by openDatabase, and stays null until then, so any read or write made earlier fails
	 * on this field.
	 */
	private SQLiteDatabase database;
	/**
	 * Counts openDatabase calls that have not yet been matched by closeDatabase. Both methods are
	 * synchronized on the instance.
	 */
	private AtomicInteger openCount = new AtomicInteger();
	
	private static SQLiteOpenHelper dbHelper;
	private static BleConnectedRecordDBManager instance;
	
	/**
	 * Maps the address, name, product name, type and hardware of each row. deleteAllRecord only
	 * uses the addresses from the result.
	 */
	private List<BleConnStateData> loadRecords() {
		List<BleConnStateData> result = new ArrayList<BleConnStateData>();
		Cursor cur = queryAll();
		while(cur.moveToNext()){
			int id_index = cur.getColumnIndex(BleConnectedRecordStruct.devAddress);
			String address = cur.getString(id_index);
			int name_index = cur.getColumnIndex(BleConnectedRecordStruct.devName);
			String name = cur.getString(name_index);
			BleConnStateData m = new BleConnStateData(address,name);
			int p_name_index = cur.getColumnIndex(BleConnectedRecordStruct.productName);
			String p_name = cur.getString(p_name_index);
			int type_index = cur.getColumnIndex(BleConnectedRecordStruct.productType);
			String type = cur.getString(type_index);
			// A NULL product type falls back to the product name of the same row.
			if(null == type)
				type = p_name;
			int hard_index = cur.getColumnIndex(BleConnectedRecordStruct.hardware);
			String hard = cur.getString(hard_index);
			// A NULL hardware column reads as "Nor_001", so callers never see null here.
			if(null == hard) 
				hard = "Nor_001";
		    m.setProductName(p_name);
		    m.setProductType(type);
		    m.setHardware(hard);
			result.add(m);  	
		   }
		cur.close();
		return result;
	}
	private Cursor queryAll(){
		return database.rawQuery("SELECT * FROM "+BleConnectedRecordStruct.mRecordTable,null);
	}
	
	/**
	 * Unlike the settings manager, this initializes itself on first use with the application
	 * context instead of throwing.
	 */
	public static synchronized BleConnectedRecordDBManager getInstance() {
		if (instance == null)
			initializeInstance(MyApplication.getInstance());
		return instance;
	}
	public static synchronized void initializeInstance(Context context) {
		if (instance == null) {
			instance = new BleConnectedRecordDBManager();
			// The table layout comes from BleConnectedRecordStruct.mRecordDBStruct_v6, and the
			// database file name is "dev_list".
			dbHelper = new BleConnectedDBHelper(context,"dev_list",BleConnectedRecordStruct.mRecordDBStruct_v6);
		}	
	}
	
	/**
	 * Example: two opens raise the counter to 2. The first close drops it to 1 and leaves the
	 * handle open, and the second close reaches 0 and closes it.
	 */
	public synchronized void closeDatabase() {
		if (openCount.decrementAndGet() == 0) {
			database.close();
		}
	}
	/**
	 * Deletes by address, one row at a time. Several rows with the same address all go with the
	 * first delete for that address.
	 */
	public void deleteAllRecord() {
		List<BleConnStateData>  list = loadRecords();
		for(int i=0;i<list.size();i++)
		{
			deleteDevRecord(list.get(i).getAddress());
		}
	}
	
    public void deleteDevRecord(String address)
    {
    	database.delete(BleConnectedRecordStruct.mRecordTable, "DEVADDRESS=?", new String[]{address});
    }
    
    /**
     * Builds the full object for each row. Values that read as null or out of range are replaced,
     * so callers get predictable defaults.
     */
    public List<BleConnStateData> getRecordList()
    {
    	List<BleConnStateData> result = new ArrayList<BleConnStateData>();
    	Cursor cur = queryAll();
    	while(cur.moveToNext()){
			String address = cur.getString(cur.getColumnIndex(BleConnectedRecordStruct.devAddress));
			String name = cur.getString(cur.getColumnIndex(BleConnectedRecordStruct.devName));
			String p_name = cur.getString(cur.getColumnIndex(BleConnectedRecordStruct.productName));
			int net = 0;
			// If the isNetMac read throws, the exception is ignored and net stays 0.
			try
			{
				net = cur.getInt(cur.getColumnIndex(BleConnectedRecordStruct.isNetMac));
			}
			catch(Exception ex)
			{
				
			}
			String type = cur.getString(cur.getColumnIndex(BleConnectedRecordStruct.productType));
			if(null == type)
				type = p_name;
			String hard = cur.getString(cur.getColumnIndex(BleConnectedRecordStruct.hardware));
			if(null == hard)
				hard = "Nor_001";
			String category = cur.getString(cur.getColumnIndex(BleConnectedRecordStruct.category));
			// Category is never null in the result; NULL becomes an empty string.
			if(null == category) category = "";
			int ringToneMax = cur.getInt(cur.getColumnIndex(BleConnectedRecordStruct.ringToneMax));
			// Only 1 to 5 is kept. For example, a stored 3 stays 3, while 0 or 7 becomes 0.
			if(ringToneMax < 1 || ringToneMax > 5)
				ringToneMax = 0;
			int ringToneVol = cur.getInt(cur.getColumnIndex(BleConnectedRecordStruct.ringToneVol));
			// Only 1 to 3 is kept; any other value becomes 0.
			if(ringToneVol < 1 || ringToneVol > 3)
				ringToneVol = 0;
			BleConnStateData m = new BleConnStateData(address,name);
		    m.setProductName(p_name);
		    m.setIsNetMac(net);
		    m.setProductType(type);
		    m.setHardware(hard);
		    m.setCategory(category);
		    m.setRingToneMax(ringToneMax);
		    m.setRingToneVol(ringToneVol);
			result.add(m);  	
			new StringBuilder().append("getRecordList: ").append(m.toString());
		   }
		cur.close();
		return result;
    }
    
    
    /**
     * Only the open that takes the counter from 0 to 1 fetches a writable database. Later opens
     * return the same handle.
     */
    public synchronized SQLiteDatabase openDatabase() {
		if (openCount.incrementAndGet() == 1) {
			database = dbHelper.getWritableDatabase();
		}
		return database;
	}
    
    
    /**
     * Returns true as soon as any row has a product type of exactly "Key" (case-sensitive). It
     * returns false for an empty table.
     */
    public boolean isOrbitKey()
    {
    	boolean result = false;
    	List<BleConnStateData> list = new ArrayList<BleConnStateData>();
    	Cursor cur = queryAll();
    	while(cur.moveToNext()){
    		String type = cur.getString(cur.getColumnIndex(BleConnectedRecordStruct.productType));
    		if("Key".equals(type))
    		{
    			result = true;
    			break;
    		}
		}
		cur.close();
		return result;
    }
    
    /**
     * Scans every row without stopping early. Rows with an empty address never match, and a null
     * address on dev matches nothing.
     */
    public boolean queryDevAddress(BleConnStateData dev)
    {
    	boolean result = false;
    	Cursor cur = queryAll();
    	while(cur.moveToNext()){
			String address = cur.getString(cur.getColumnIndex(BleConnectedRecordStruct.devAddress));
			if(!TextUtils.isEmpty(address) && address.equals(dev.getAddress()))
			{
				result = true;
			}
		   }
		cur.close();
		return result;
    }
    
    /**
     * If several rows share the address, the name from the last one wins. It returns null when no
     * row matches.
     */
    public String queryDevName(BluetoothDevice dev)
    {
    	String name = null;
    	Cursor cur = queryAll();
    	while(cur.moveToNext()){
			String address = cur.getString(cur.getColumnIndex(BleConnectedRecordStruct.devAddress));
			String name_search = cur.getString(cur.getColumnIndex(BleConnectedRecordStruct.devName));
			if(address.equals(dev.getAddress()))
			{
				name = name_search;
			}
		   }
		cur.close();
		return name;
    }
    /**
     * Returns false and writes nothing when the address is already stored. The insert leaves both
     * ring tone columns unset.
     */
    public boolean saveNewRtrivr(BleConnStateData m)
    {

    	if(queryDevAddress(m))
    	{
    	 return false;	
    	}
    	
    	ContentValues values = new ContentValues();
    	values.put(BleConnectedRecordStruct.devAddress, m.getAddress());
        values.put(BleConnectedRecordStruct.devName, m.getName());
		values.put(BleConnectedRecordStruct.productName, m.getProductName());
		values.put(BleConnectedRecordStruct.isNetMac, m.getIsNetMac());
		values.put(BleConnectedRecordStruct.productType, m.getProductType());
		values.put(BleConnectedRecordStruct.hardware, m.getHardware());
		values.put(BleConnectedRecordStruct.category, m.getCategory());
    	database.insert(BleConnectedRecordStruct.mRecordTable,null,values);
    	return true;
    }
    
    /***
     * 更新数据库是否是网络定位仪
     * @param m 连接设备
     */
    public void updateProductNetMac(BleConnStateData m)
    {
		ContentValues values = new ContentValues();
		values.put(BleConnectedRecordStruct.isNetMac, m.getIsNetMac());
		database.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{m.getAddress()});
    }
    
    /**
     * Each update* method rewrites a single column on rows whose DEVADDRESS matches. When no row
     * matches, nothing is written and no row is inserted.
     */
    public void updateDevRecord(BleConnStateData m)
    {
		ContentValues values = new ContentValues();
		values.put(BleConnectedRecordStruct.devName, m.getName());
		database.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{m.getAddress()});
    }
    
	public void updateNewProductName(BleConnStateData m) {
		ContentValues values = new ContentValues();
		values.put(BleConnectedRecordStruct.productName, m.getProductName());
		database.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{m.getAddress()});
	}
	public void updateCategory(BleConnStateData m) {
		ContentValues values = new ContentValues();
		values.put(BleConnectedRecordStruct.category, m.getCategory());
		database.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{m.getAddress()});
	}
	public void updateHardWare(BleConnStateData m) {
		ContentValues values = new ContentValues();
		values.put(BleConnectedRecordStruct.hardware, m.getHardware());
		database.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{m.getAddress()});
	}
    /**
     * Stores the product string that is passed in, not the product name held by m.
     */
    public void updateProductName(BleConnStateData m,String product)
    {
    	ContentValues values = new ContentValues();
		values.put(BleConnectedRecordStruct.productName,product);
		database.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{m.getAddress()});
    }
    /**
     * Writes the same column as updateHardWare.
     */
    public void updateDevHWRecord(BleConnStateData m)
    {
		ContentValues values = new ContentValues();
		values.put(BleConnectedRecordStruct.hardware,m.getHardware());
		database.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{m.getAddress()});
    }
	/**
	 * Replaces the row for the address with a new one and always returns true. Ring tone values in
	 * the old row are lost, because the insert does not include them.
	 */
	public boolean updateNewRtrivr(BleConnStateData m) {
		if (queryDevAddress(m)) {
			deleteDevRecord(m.getAddress());
		}
		ContentValues values = new ContentValues();
		values.put(BleConnectedRecordStruct.devAddress, m.getAddress());
		values.put(BleConnectedRecordStruct.devName, m.getName());
		values.put(BleConnectedRecordStruct.productName, m.getProductName());
		values.put(BleConnectedRecordStruct.isNetMac, m.getIsNetMac());
		values.put(BleConnectedRecordStruct.productType, m.getProductType());
		values.put(BleConnectedRecordStruct.hardware, m.getHardware());
		values.put(BleConnectedRecordStruct.category, m.getCategory());
		database.insert(BleConnectedRecordStruct.mRecordTable, null, values);
		return true;
	}
	
	
	/**
	 * Stores the value unchecked. getRecordList maps out-of-range values back to 0 when it reads
	 * them.
	 */
	public void updateDevRingToneMax(BleConnStateData m)
	{
		ContentValues values = new ContentValues();
		values.put(BleConnectedRecordStruct.ringToneMax, m.getRingToneMax());
		database.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{m.getAddress()});
	}
	
	public void updateDevRingToneVol(BleConnStateData m)
	{
		ContentValues values = new ContentValues();
		values.put(BleConnectedRecordStruct.ringToneVol, m.getRingToneVol());
		database.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{m.getAddress()});
	}
}
