/*
 * Plain data holder with no logic: each getter returns its field as stored and each setter
 * overwrites it without any checks. Strings and locations not set stay null, while __v and
 * connected read as 0 and false until they are set. Because the same object is returned, a caller
 * that keeps a LocationInfo or UserInfo from a getter sees later changes made to it.
 */
package com.dorsavik.android.orbit.Xutils.bean;

/**
 * One device of the account as the device list reply gives it. netmac holds the reply's
 * "mac" and connected its "isConnected".
 */
public class DeviceInfoBean {

    private String _id;
    /**
     * Owner of the device as a nested object; it is null when the reply gave no owner.
     */
    private UserInfo user;
    private String netmac;
    /**
     * Kept as an int here, whereas PersonInfoBean stores its __v as a String.
     */
    private int __v;
    /**
     * The last, lost and claimed positions are separate objects, and any of them may be null on
     * its own.
     */
    private LocationInfo lastLocation;
    private LocationInfo lostLocation;
    private LocationInfo claimLocation;
    private String deviceImageURL;
    private String status;
    /**
     * A primitive, so a reply that omits the value cannot be told apart from false.
     */
    private boolean connected;
    private String hardware;
    private String uuid;
    private String phoneName;
    private String name;
    private String type;
    /**
     * Both dates are kept as the text received and are never parsed in this class.
     */
    private String lastUpdated;
    private String created;
    private String category;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public String getNetmac() {
        return netmac;
    }

    public void setNetmac(String netmac) {
        this.netmac = netmac;
    }

    public int get__v() {
        return __v;
    }

    public void set__v(int __v) {
        this.__v = __v;
    }

    public LocationInfo getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(LocationInfo lastLocation) {
        this.lastLocation = lastLocation;
    }

    public LocationInfo getLostLocation() {
        return lostLocation;
    }

    public void setLostLocation(LocationInfo lostLocation) {
        this.lostLocation = lostLocation;
    }

    public LocationInfo getClaimLocation() {
        return claimLocation;
    }

    public void setClaimLocation(LocationInfo claimLocation) {
        this.claimLocation = claimLocation;
    }

    public String getDeviceImageURL() {
        return deviceImageURL;
    }

    public void setDeviceImageURL(String deviceImageURL) {
        this.deviceImageURL = deviceImageURL;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns false until setConnected has been called with true.
     */
    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getHardware() {
        return hardware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Stores the text as given; no check is made against any list of categories.
     */
    public void setCategory(String category) {
        this.category = category;
    }
}
