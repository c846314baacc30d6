package com.dorsavik.android.orbit.Xutils.bean;

/**
 * The owner of a device as the device list reply gives it.
 */
public class UserInfo {

    private String _id;
    private String displayName;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
