/*
 * Extends the parcelable device state with per-connection bookkeeping for one Bluetooth LE device:
 * the BluetoothDevice handle, connect, disconnect and GATT timestamps, reconnect counters,
 * firmware-update flags and dialog data. setBleDevice binds a device and moves the record to state
 * 2, and removeBleDevice clears it back to state 0. isConnected and getBleDeviceExist read that
 * inherited state. The constructor and these two methods reset largely the same fields, so a field
 * reset in one but not another keeps its value across that transition. Only the inherited fields
 * travel through a Parcel, since writeToParcel and CREATOR are not overridden here.
 */
package com.dorsavik.android.orbit.domain;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dorsavik.android.orbit.Xutils.bean.LocationInfo;

public class BleDeviceManager extends BleConnStateData {

    private final String TAG = "BleDeviceManager";
    /**
     * 连接对象的BluetoothDevice实例
     */
    private BluetoothDevice device=null;
    /**
     * Within this class the context is only stored, and printed by toString.
     */
    private Context context=null;
    /**
     * These name strings are exposed for callers; nothing in this class compares against them.
     */
    public static final String ORBIT_NAME = "ORBIT";
    public static final String ORBIT_WALLET_NAME = "Orbit Wallet";
    public static final String ORBIT_LIGHTER_NAME = "Orbit Lighter";
    /**
     * disconnType, settingsEnable, rtrivrSettings, needNewLocation and isOldDevice are never
     * touched by the constructor, setBleDevice or removeBleDevice. They keep whatever a caller
     * last set across connections, and start at 0 or false.
     */
    private int disconnType;
    private boolean settingsEnable=false;  // 是否允许进入设置界面
    private int rtrivrSettings=0;
    private boolean isCameraOpen = false; // 相机是否打开
    private boolean isAutoConnect = false; // 自动连接
    private boolean needNewLocation=false; // 需要设备最新的位置.
    /**
     * This is null after the constructor and after removeBleDevice, and a fresh LocationInfo after
     * setBleDevice, so getLastLocation can return null.
     */
    private LocationInfo lastLocation; //与设备断开时，手机 保留的 最后一次位置.
    /**
     * Reset to -1 by the constructor, by setBleDevice and by resetChara.
     */
    private int versionInfo = -1;
    private boolean isCandfu=false;
    private boolean isDFUing=false;
    private boolean isRechargeNotifi=false;
    /**
     * Only the constructor zeroes this; setBleDevice and removeBleDevice leave it as it was.
     */
    private long doublekeyInterval=0;

    private boolean isOldDevice;
    private long connectingGattTimeStamp=0;


    /**
     * Grows only through incManualReconnectCount and goes back to 0 on every reset path.
     */
    private int manualReconnectCount=0;

    private long gattErrorTimeStamp=0;

    /**
     * Reads AlarmTimeStamp, which is declared further down; Java lets methods use fields declared
     * anywhere in the class.
     */
    public long getAlarmTimeStamp() {
        return AlarmTimeStamp;
    }

    public void setAlarmTimeStamp(long alarmTimeStamp) {
        AlarmTimeStamp = alarmTimeStamp;
    }


    private long disconnecttimeStamp=0;
    private long connecttimeStamp=0;
    private long connectedtimeStamp=0;
    private int errorCode=0;

    public int getDisconnType() {
        return disconnType;
    }
    public void setDisconnType(int disconnType) {
        this.disconnType = disconnType;
    }
    public int getRtrivrSettings() {
        return rtrivrSettings;
    }
    public void setRtrivrSettings(int rtrivrSettings) {
        this.rtrivrSettings = rtrivrSettings;
    }
    public boolean getSettingsEnable() {
        return settingsEnable;
    }
    public void setSettingsEnable(boolean settingsEnable) {
        this.settingsEnable = settingsEnable;
    }

    public boolean isCameraOpen() {
        return isCameraOpen;
    }

    public void setCameraOpen(boolean cameraOpen) {
        isCameraOpen = cameraOpen;
    }

    public boolean isAutoConnect() {
        return isAutoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        isAutoConnect = autoConnect;
    }

    public boolean isNeedNewLocation() {
        return needNewLocation;
    }
    public void setNeedNewLocation(boolean needNewLocation) {
        this.needNewLocation = needNewLocation;
    }
    public LocationInfo getLastLocation() {
        return lastLocation;
    }
    public void setLastLocation(LocationInfo lastLocation) {
        this.lastLocation = lastLocation;
    }
    public int getVersionInfo() {
        return versionInfo;
    }
    public void setVersionInfo(int versionInfo) {
        this.versionInfo = versionInfo;
    }
    public boolean isCandfu() {
        return isCandfu;
    }
    public void setCandfu(boolean candfu) {
        isCandfu = candfu;
    }
    public boolean isDFUing() {
        return isDFUing;
    }
    public void setDFUing(boolean DFUing) {
        isDFUing = DFUing;
    }

    /**
     * Connected means the inherited connState equals 4. setBleDevice only sets 2, so right after
     * it this returns false until a caller sets 4.
     */
    public boolean isConnected(){
        return(this.getConnState()==4);
    }
    public BluetoothDevice getDevice() {
        return device;
    }
    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public boolean isRechargeNotifi() {
        return isRechargeNotifi;
    }

    public void setRechargeNotifi(boolean rechargeNotifi) {
        isRechargeNotifi = rechargeNotifi;
    }

    public long getDoublekeyInterval() {
        return doublekeyInterval;
    }
    public void setDoublekeyInterval(long doublekeyInterval) {
        this.doublekeyInterval = doublekeyInterval;
    }
    public long getDisconnecttimeStamp() {
        return disconnecttimeStamp;
    }
    public void setDisconnecttimeStamp(long disconnecttimeStamp) {
        this.disconnecttimeStamp = disconnecttimeStamp;
    }

    /**
     * Sets battery percent and ringtone to -1, unlike the superclass defaults of 0 and 5, and
     * leaves lastLocation null, so resetLastLocation does nothing until setBleDevice has run.
     */
    public BleDeviceManager(Context context){
        super();
        this.context=context;
        // All field initializers, including those declared below the methods, run before this
        // body, so these calls overwrite values already in place. updateDialogFirmWare,
        // newDeviceName and dialogCardFlashId have no initializer and go from null to empty here.
        super.setConnState(0);
        super.setProductName("");
        super.setIsNetMac(0);
        setCameraOpen(false);
        setAutoConnect(false);

        doublekeyInterval=0;
        setVersionInfo(-1);
        setBattayrPercent(-1);
        setIsNetMac(0);
        setCandfu(false);
        setDFUing(false);
        setIsRecharge(0);
        setRechargeNotifi(false);
        this.setDisconnecttimeStamp(0);
        this.setLastLocationStamp(0);
        lastLocation=null;
        this.setConnecttimeStamp(0);
        this.setConnectedtimeStamp(0);
        this.setIsConnecting(0);
        this.setRingtone(-1);
        this.setErrorCode(0);

        this.setConnectingGattTimeStamp(0);
        this.setManualReconnectCount(0);
        this.setGattErrorTimeStamp(0);
        this.setUpdateDialogFirmWare("");
        this.setNewDeviceName("");
        this.setLessBatteryNotification(false);
        this.setDialogCardFlashId("");
        this.setAlarmTimeStamp(0);
        this.setDisconnectGattTimeStamp(0);
        this.setReconnectMax(0);
    }

    public long getGattErrorTimeStamp() {
        return gattErrorTimeStamp;
    }

    public void setGattErrorTimeStamp(long gattErrorTimeStamp) {
        this.gattErrorTimeStamp = gattErrorTimeStamp;
    }

    public int getManualReconnectCount() {
        return manualReconnectCount;
    }

    /**
     * Adds one, with no upper bound in this class. reconnectMax is stored beside it, but nothing
     * here compares the two.
     */
    public void incManualReconnectCount() {
        this.manualReconnectCount++;

        new StringBuilder().append("incManualReconnectCount: ").append(this.manualReconnectCount).append("  ").append(getAddress());
    }

    public void setManualReconnectCount(int manualReconnectCount) {
        this.manualReconnectCount = manualReconnectCount;
    }

    public long getConnectingGattTimeStamp() {
        return connectingGattTimeStamp;
    }

    public void setConnectingGattTimeStamp(long connectingGattTimeStamp) {
        this.connectingGattTimeStamp = connectingGattTimeStamp;
    }

    public boolean isOldDevice() {
        return isOldDevice;
    }

    public void setOldDevice(boolean oldDevice) {
        isOldDevice = oldDevice;
    }

    public long getConnectedtimeStamp() {
        return connectedtimeStamp;
    }

    public void setConnectedtimeStamp(long connectedtimeStamp) {
        this.connectedtimeStamp = connectedtimeStamp;
    }

    public long getConnecttimeStamp() {
        return connecttimeStamp;
    }

    public void setConnecttimeStamp(long connecttimeStamp) {
        this.connecttimeStamp = connecttimeStamp;
    }



    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    /**
     * True for any non-zero connState. A record left in state 2 by setBleDevice counts as existing
     * even though isConnected is still false.
     */
    public boolean getBleDeviceExist(){
        return !(this.getConnState()==0);
    }
    /**
     * bleDevice must be non-null, since its getAddress call would throw NullPointerException after
     * only device has changed. The name is read from the field just assigned, which holds the same
     * object. Like removeBleDevice this method is synchronized, so the two never interleave on one
     * instance, though plain setters take no lock. Unlike removeBleDevice it also clears the
     * camera and auto-connect flags and sets battery to -1, but it leaves isPhoneNear untouched.
     */
    public synchronized void setBleDevice(BluetoothDevice bleDevice){
        this.device=bleDevice;
        super.setAddress(bleDevice.getAddress());
        super.setName(device.getName());
        // State 2 makes getBleDeviceExist return true while isConnected stays false.
        super.setConnState(2);
        super.setProductName("");
        super.setIsNetMac(0);
        setCameraOpen(false);
        setAutoConnect(false);
        setVersionInfo(-1);
        setBattayrPercent(-1);
        setCandfu(false);
        setDFUing(false);
        setIsRecharge(0);
        setRechargeNotifi(false);
        this.setDisconnecttimeStamp(0);
        this.setLastLocationStamp(0);
        // A new object is made on each call, so a LocationInfo reference a caller held earlier no
        // longer follows this record.
        lastLocation=new LocationInfo();
        this.setConnecttimeStamp(0);
        this.setConnectedtimeStamp(0);
        this.setIsConnecting(0);
        this.setRingtone(-1);
        this.setErrorCode(0);

        this.setConnectingGattTimeStamp(0);
        this.setManualReconnectCount(0);
        this.setGattErrorTimeStamp(0);
        this.setUpdateDialogFirmWare("");
        this.setNewDeviceName("");
        this.setLessBatteryNotification(false);
        this.setDialogCardFlashId("");
        this.setAlarmTimeStamp(0);
        this.setDisconnectGattTimeStamp(0);
        this.setReconnectMax(0);
    }

    /**
     * 断开 重置 ble 连接
     */
    public synchronized void removeBleDevice(){
        // Drops the handle and sets connState to 0, so both isConnected and getBleDeviceExist
        // return false. Address, name, battery percent and the camera and auto-connect flags keep
        // the values from the last device.
        this.device=null;
        super.setConnState(0);
        // resetChara sets versionInfo to -1 and clears the recharge fields and alarm timestamp.
        // The following lines repeat some of these.
        resetChara();
        super.setProductName("");
        super.setIsNetMac(0);
        setCandfu(false);
        setDFUing(false);
        setIsRecharge(0);
        setRechargeNotifi(false);
        this.setDisconnecttimeStamp(0);
        this.setLastLocationStamp(0);
        lastLocation=null;
        this.setConnecttimeStamp(0);
        this.setConnectedtimeStamp(0);
        this.setIsConnecting(0);
        this.setRingtone(-1);
        this.setErrorCode(0);

        this.setConnectingGattTimeStamp(0);
        this.setManualReconnectCount(0);
        this.setGattErrorTimeStamp(0);
        this.setUpdateDialogFirmWare("");
        this.setNewDeviceName("");
        // Among the three reset paths, only this one and the inherited constructor zero
        // isPhoneNear; setBleDevice leaves it as it was.
        this.setIsPhoneNear(0);
        this.setLessBatteryNotification(false);
        this.setDialogCardFlashId("");
        this.setAlarmTimeStamp(0);
        this.setDisconnectGattTimeStamp(0);
        this.setReconnectMax(0);
    }
    /**
     * Does nothing while lastLocation is null, which it is after the constructor and after
     * removeBleDevice.
     */
    public void resetLastLocation(){
        if (this.lastLocation == null) {
            return;
        }
        // Zeroes the coordinates and blanks the text fields in place, keeping the same
        // LocationInfo object rather than replacing it.
        this.lastLocation.setLongitude(0d);
        this.lastLocation.setLatitude(0d);
        this.lastLocation.set_id("");
        this.lastLocation.setAddress("");
        this.lastLocation.setPositionDate("");
        this.lastLocation.setLastUpdated("");
    }
    /**
     * Resets four firmware and charging values. removeBleDevice calls this, while the constructor
     * and setBleDevice assign the same fields themselves.
     */
    public void resetChara(){
        setVersionInfo(-1);
        setIsRecharge(0);
        setRechargeNotifi(false);
        setAlarmTimeStamp(0);
    }

    /**
     * Prints many of this class's own fields but none inherited from BleConnStateData, so address
     * and connState do not appear. device and context print through their own toString.
     */
    @Override
    public String toString() {
        return "BleDeviceManager{" +
                "TAG='" + TAG + '\'' +
                ", device=" + device +
                ", context=" + context +
                ", disconnType=" + disconnType +
                ", settingsEnable=" + settingsEnable +
                ", rtrivrSettings=" + rtrivrSettings +
                ", isCameraOpen=" + isCameraOpen +
                ", isAutoConnect=" + isAutoConnect +
                ", needNewLocation=" + needNewLocation +
                ", lastLocation=" + lastLocation +
                ", versionInfo=" + versionInfo +
                ", isCandfu=" + isCandfu +
                ", isDFUing=" + isDFUing +
                ", isRechargeNotifi=" + isRechargeNotifi +
                ", doublekeyInterval=" + doublekeyInterval +
                ", disconnecttimeStamp=" + disconnecttimeStamp +
                ", connecttimeStamp=" + connecttimeStamp +
                ", connectedtimeStamp=" + connectedtimeStamp +
                ", errorCode=" + errorCode +
                ", isOldDevice=" + isOldDevice +
                ", connectingGattTimeStamp=" + connectingGattTimeStamp +
                ", manualReconnectCount=" + manualReconnectCount +
                ", gattErrorTimeStamp=" + gattErrorTimeStamp +
                ", updateDialogFirmWare='" + updateDialogFirmWare + '\'' +
                ", newDeviceName='" + newDeviceName + '\'' +
                ", isLessBatteryNotification=" + isLessBatteryNotification +
                ", dialogCardFlashId='" + dialogCardFlashId + '\'' +
                '}';
    }

    /**
     * Reset to 0 on every reset path; nothing in this class reads it apart from this getter.
     */
    public int getReconnectMax() {
        return reconnectMax;
    }

    public void setReconnectMax(int reconnectMax) {
        this.reconnectMax = reconnectMax;
    }

    /**
     * 最多重连次数
     */
    private int reconnectMax=0;

    /**
     * The capitalised name is used as it stands. resetChara and every reset path set it to 0.
     */
    private long AlarmTimeStamp=0;

    public long getDisconnectGattTimeStamp() {
        return disconnectGattTimeStamp;
    }

    public void setDisconnectGattTimeStamp(long disconnectGattTimeStamp) {
        this.disconnectGattTimeStamp = disconnectGattTimeStamp;
    }

    // 断开gatt时的时间
    private long disconnectGattTimeStamp=0;

    /**
     * Cleared to false by the constructor, setBleDevice and removeBleDevice.
     */
    public boolean isLessBatteryNotification() {
        return isLessBatteryNotification;
    }

    public void setLessBatteryNotification(boolean lessBatteryNotification) {
        isLessBatteryNotification = lessBatteryNotification;
    }

    /**
     * This is an empty string after any reset, and null only if a caller sets it that way. The
     * same holds for updateDialogFirmWare and newDeviceName.
     */
    public String getDialogCardFlashId() {
        return dialogCardFlashId;
    }

    public void setDialogCardFlashId(String dialogCardFlashId) {
        this.dialogCardFlashId = dialogCardFlashId;
    }

    public String getUpdateDialogFirmWare() {
        return updateDialogFirmWare;
    }

    public void setUpdateDialogFirmWare(String updateDialogFirmWare) {
        this.updateDialogFirmWare = updateDialogFirmWare;
    }

    // 新bin 的 firmWare.
    private String updateDialogFirmWare;
    // 新设备名称
    private String newDeviceName;

    public String getNewDeviceName() {
        return newDeviceName;
    }

    public void setNewDeviceName(String newDeviceName) {
        this.newDeviceName = newDeviceName;
    }

    // 是否 低电量 通知
    private boolean isLessBatteryNotification=false;

    // 存储卡片id
    private String dialogCardFlashId;

    public int getHardwareInfo() {
        return hardwareInfo;
    }

    public void setHardwareInfo(int hardwareInfo) {
        this.hardwareInfo = hardwareInfo;
    }

    /**
     * No initializer and no reset path touches this, so it is 0 until setHardwareInfo runs, and it
     * keeps its value across setBleDevice and removeBleDevice.
     */
    private int hardwareInfo;

}
