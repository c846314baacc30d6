/*
 * Holds one contact as a Serializable record: contactId, name, phoneNumber and email strings,
 * creatTime and updateTime longs, a list of messageType strings and an int confirmedFlag. Getters
 * and setters only pass values through with no checks, so nulls and any flag value are kept as
 * given. getMessageType returns the stored list itself, not a copy, and Java serialization of the
 * bean succeeds only if that list's actual class is Serializable.
 */
package com.dorsavik.android.orbit.model;

import java.io.Serializable;
import java.util.List;

public class ContactsBean implements Serializable {

    private long creatTime;
    private String contactId;
    private String name;
    private String phoneNumber;
    private String email;
    private long updateTime;
    private List<String> messageType;
    private int confirmedFlag;

    public int getConfirmedFlag() {
        return confirmedFlag;
    }

    public String getContactId() {
        return contactId;
    }

    public long getCreatTime() {
        return creatTime;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getMessageType() {
        return messageType;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setConfirmedFlag(int confirmedFlag) {
        this.confirmedFlag = confirmedFlag;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setCreatTime(long creatTime) {
        this.creatTime = creatTime;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMessageType(List<String> messageType) {
        this.messageType = messageType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
