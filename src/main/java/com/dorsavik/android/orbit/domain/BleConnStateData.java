/*
 * Carries the state of one Bluetooth LE device: identity strings, connection and connecting flags,
 * battery, firmware versions, signal strength, and alarm and ringtone settings. It implements
 * Parcelable so Android can pass it between components. The two plain constructors set the same
 * defaults apart from address and name, while the Parcel constructor takes every value from the
 * stream. writeToParcel and the Parcel constructor must handle the fields in one identical
 * sequence, because a Parcel carries no field names. CREATOR is the entry point Android uses to
 * rebuild instances and arrays from a Parcel.
 */
package com.dorsavik.android.orbit.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class BleConnStateData implements Parcelable {
    /**
     * Android calls createFromParcel to rebuild one instance, which just delegates to the Parcel
     * constructor. It calls newArray to get a typed array of the requested size, whose slots all
     * start null.
     */
    public static final Creator CREATOR = new Creator() {
        public BleConnStateData createFromParcel(Parcel in) {
            return new BleConnStateData(in);
        }
        public BleConnStateData[] newArray(int size) {
            return new BleConnStateData[size];
        }
    };
    private String address; //mac 地址
    private String name;
    /**
     * productName, productType and hardware start null and may stay null; Parcel writeString and
     * readString carry a null string through as null.
     */
    private String productName=null;
    private int isNetMac=0;
    private String productType=null;
    private String hardware=null;
    /**
     * Every constructor starts this at 0. BleDeviceManager treats 4 as connected and any non-zero
     * value as a device being present.
     */
    private int connState=0;      //4:connected
    private int alarmFlag=0;
    private long timeStamp=0;
    private int battayrPercent=0;     //电池电量
    private int readBattery=0; // 读电池
    /**
     * Both firmware versions and the signal strength start at -1 rather than 0 in every
     * constructor, unless a parcel supplies other values.
     */
    private int bootVersion=-1;
    private int appVersion=-1;
    private int rssiValue=-1;
    private long lastLocationStamp=0;
    private int markstate=0;
    private int isConnecting=0;     // 1 是正在连接
    /**
     * Only the Parcel constructor and the setter assign this. The other two constructors leave it
     * at this initializer's 0.
     */
    private int isRecharge=0; //正在充电
    private int isPhoneNear=0; //手机靠近的状态
    /**
     * The defaults "Key", 10, 5, 3 and 0 are assigned again in both plain constructors. Those
     * assignments run after the initializers, so changing a default here alone has no effect on
     * objects built by those constructors.
     */
    private String category = "Key";
    private int alarmDelay = 10; // 震动闹时时间
    private int ringtone=5;    //铃声
    private int ringToneMax=3;
    private int ringToneVol=0;

    /**
     * Runs after the field initializers, so most of these lines restate them; address and name end
     * up null. isRecharge is not assigned and keeps its initializer value of 0.
     */
    public BleConnStateData() {
        super();
        this.address=null;
        this.name=null;
        this.productName=null;
        this.isNetMac=0;
        this.connState = 0;
        this.alarmFlag=0;
        this.timeStamp=0;
        this.battayrPercent=0;
        this.readBattery=0;
        this.bootVersion = -1;
        this.appVersion=-1;
        this.rssiValue=-1;
        this.lastLocationStamp=0;
        this.productType=null;
        this.hardware=null;
        this.markstate=0;
        this.isConnecting=0;
        this.isPhoneNear  =0;
        this.category = "Key";
        this.alarmDelay = 10;
        this.ringToneMax=3;
        this.ringtone   =5;
        this.ringToneVol=0;
    }
    /**
     * Sets the same defaults as the no-argument constructor but takes address and name from the
     * caller, without checking either for null.
     */
    public BleConnStateData(String macAddress,String deviceName) {
        super();
        this.address = macAddress;
        this.name = deviceName;
        this.productName=null;
        this.isNetMac=0;
        this.connState = 0;
        this.alarmFlag=0;
        this.timeStamp=0;
        this.battayrPercent=0;
        this.readBattery=0;
        this.bootVersion = -1;
        this.appVersion=-1;
        this.rssiValue=-1;
        this.lastLocationStamp=0;
        this.productType=null;
        this.hardware=null;
        this.markstate=0;
        this.isConnecting=0;
        this.isPhoneNear=0;
        this.category = "Key";
        this.ringToneMax=3;
        this.ringtone   =5;
        this.ringToneVol=0;
        this.alarmDelay = 10;
    }
    /**
     * Reads the values back in exactly the sequence writeToParcel wrote them, matching each type.
     * For example, the sixth value read is hardware as a string and the ninth is timeStamp as a
     * long. Inserting, removing or moving a field on one side only would shift every later read
     * onto the wrong value.
     */
    public BleConnStateData(Parcel in) {
        address = in.readString();
        name = in.readString();
        productName = in.readString();
        isNetMac = in.readInt();
        productType=in.readString();
        hardware = in.readString();
        connState = in.readInt();
        alarmFlag = in.readInt();
        timeStamp = in.readLong();
        battayrPercent = in.readInt();
        readBattery = in.readInt();
        bootVersion = in.readInt();
        appVersion=in.readInt();
        rssiValue = in.readInt();
        lastLocationStamp = in.readLong();
        markstate = in.readInt();
        isConnecting = in.readInt();
        this.isRecharge=in.readInt();
        this.isPhoneNear  =in.readInt();
        this.category = in.readString();
        this.alarmDelay = in.readInt();
        this.ringToneMax=in.readInt();
        this.ringtone   =in.readInt();
        this.ringToneVol=in.readInt();

    }
    /**
     * Returns 0 because no field holds a file descriptor or other special object.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * The accessors below read and write fields directly, with no range checks or side effects.
     * For instance, setConnState accepts any int.
     */
    public String getAddress() {
        return address;
    }
    public int getAlarmDelay() {
        return alarmDelay;
    }
    public int getAlarmFlag() {
        return alarmFlag;
    }
    public int getAppVersion() {
        return appVersion;
    }
    public int getBattayrPercent() {
        return battayrPercent;
    }
    public int getBootVersion() {
        return bootVersion;
    }
    public String getCategory() {
        return category;
    }
    public int getConnState() {
        return connState;
    }
    public String getHardware() {
        return hardware;
    }
    public int getIsConnecting() {
        return isConnecting;
    }
    public int getIsNetMac() {
        return isNetMac;
    }
    public int getIsPhoneNear() {
        return isPhoneNear;
    }
    public int getIsRecharge() {
        return isRecharge;
    }
    public long getLastLocationStamp() {
        return lastLocationStamp;
    }
    public int getMarkstate() {
        return markstate;
    }
    public String getName() {
        return name;
    }
    public String getProductName() {
        return productName;
    }
    public String getProductType() {
        return productType;
    }
    public int getReadBattery() {
        return readBattery;
    }
    public int getRingToneMax() {
        return ringToneMax;
    }
    public int getRingToneVol() {
        return ringToneVol;
    }
    public int getRingtone() {
        return ringtone;
    }
    public int getRssiValue() {
        return rssiValue;
    }
    public long getTimeStamp() {
        return timeStamp;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public void setAlarmDelay(int alarmDelay) {
        this.alarmDelay = alarmDelay;
    }
    public void setAlarmFlag(int alarmFlag) {
        this.alarmFlag = alarmFlag;
    }
    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }
    public void setBattayrPercent(int battayrPercent) {
        this.battayrPercent = battayrPercent;
    }
    public void setBootVersion(int bootVersion) {
        this.bootVersion = bootVersion;
    }
    public void setCategory(String category) {
        this.category = category;
    }
    public void setConnState(int connState) {
        this.connState = connState;
    }
    public void setHardware(String hardware) {
        this.hardware = hardware;
    }
    public void setIsConnecting(int isConnecting) {
        this.isConnecting = isConnecting;
    }
    public void setIsNetMac(int isNetMac) {
        this.isNetMac = isNetMac;
    }
    public void setIsPhoneNear(int isPhoneNear) {
        this.isPhoneNear = isPhoneNear;
    }
    public void setIsRecharge(int isRecharge) {
        this.isRecharge = isRecharge;
    }
    public void setLastLocationStamp(long lastLocationStamp) {
        this.lastLocationStamp = lastLocationStamp;
    }
    public void setMarkstate(int markstate) {
        this.markstate = markstate;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setProductName(String productName) {
        this.productName = productName;
    }
    public void setProductType(String productType) {
        this.productType = productType;
    }
    public void setReadBattery(int readBattery) {
        this.readBattery = readBattery;
    }
    public void setRingToneMax(int ringToneMax) {
        this.ringToneMax = ringToneMax;
    }
    public void setRingToneVol(int ringToneVol) {
        this.ringToneVol = ringToneVol;
    }
    public void setRingtone(int ringtone) {
        this.ringtone = ringtone;
    }
    public void setRssiValue(int rssiValue) {
        this.rssiValue = rssiValue;
    }
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
    /**
     * Prints all 24 fields, with string fields wrapped in single quotes, so a null string shows as
     * 'null'.
     */
    @Override
    public String toString() {
        return "BleConnStateData{" +
                "address='" + address + '\'' +
                ", name='" + name + '\'' +
                ", productName='" + productName + '\'' +
                ", isNetMac=" + isNetMac +
                ", productType='" + productType + '\'' +
                ", hardware='" + hardware + '\'' +
                ", connState=" + connState +
                ", alarmFlag=" + alarmFlag +
                ", timeStamp=" + timeStamp +
                ", battayrPercent=" + battayrPercent +
                ", readBattery=" + readBattery +
                ", bootVersion=" + bootVersion +
                ", appVersion=" + appVersion +
                ", rssiValue=" + rssiValue +
                ", lastLocationStamp=" + lastLocationStamp +
                ", markstate=" + markstate +
                ", isConnecting=" + isConnecting +
                ", isRecharge=" + isRecharge +
                ", isPhoneNear=" + isPhoneNear +
                ", category='" + category + '\'' +
                ", alarmDelay=" + alarmDelay +
                ", ringtone=" + ringtone +
                ", ringToneMax=" + ringToneMax +
                ", ringToneVol=" + ringToneVol +
                '}';
    }
    /**
     * Writes all 24 fields, which are 6 strings, 2 longs and 16 ints, and ignores flags. A
     * subclass that does not override this method, such as BleDeviceManager, is parcelled with
     * these fields only.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as read in BleConnStateData(Parcel)
        dest.writeString(address);
        dest.writeString(name);
        dest.writeString(productName);
        dest.writeInt(isNetMac);
        dest.writeString(productType);
        dest.writeString(hardware);
        dest.writeInt(connState);
        dest.writeInt(alarmFlag);
        dest.writeLong(timeStamp);
        dest.writeInt(battayrPercent);
        dest.writeInt(readBattery);
        dest.writeInt(bootVersion);
        dest.writeInt(appVersion);
        dest.writeInt(rssiValue);
        dest.writeLong(lastLocationStamp);
        dest.writeInt(markstate);
        dest.writeInt(isConnecting);
        dest.writeInt(isRecharge);
        dest.writeInt(isPhoneNear);
        dest.writeString(category);
        dest.writeInt(alarmDelay);
        // ringToneMax goes before ringtone here, unlike the order of the field declarations. The
        // Parcel constructor reads them in this same order, which is what matters.
        dest.writeInt(ringToneMax);
        dest.writeInt(ringtone);
        dest.writeInt(ringToneVol);
    }
}
