/*
 * Plain holder for the account's user, with no behaviour beyond getters and setters that store and
 * return values unchanged. Unset strings and contacts read as null, the count reads as 0 and the
 * flags read as false. Callers must check for null before reading the names, the plan fields or
 * the contact list.
 */
package com.dorsavik.android.orbit.Xutils.bean;

import com.dorsavik.android.orbit.model.ContactsBean;
import java.util.List;

/**
 * The account's user as the login and sign-up replies give it. locked and verified hold the
 * reply's "isLocked" and "isVerified".
 */
public class PersonInfoBean {

    private String _id;
    private String displayName;
    private String provider;
    private String email;
    /**
     * A String here, unlike the int __v in DeviceInfoBean, so the two are not interchangeable.
     */
    private String __v;
    /**
     * Starts at 0 and changes only through the setter; nothing here counts retries.
     */
    private int passwordRetryCount;
    private boolean locked;
    private boolean verified;
    /**
     * These three flags are primitives, so a reply that leaves one out cannot be told apart from
     * false.
     */
    private boolean newFeaturesFlag;
    private boolean privacyPolicyFlag;
    private boolean doublePressFlag;
    private String created;
    /**
     * A single String rather than a list; any splitting into several roles has to be done by the
     * caller.
     */
    private String roles;
    private String profileImageURL;
    private String lastName;
    private String firstName;
    /**
     * Kept as text and never parsed here, so any date comparison is left to the caller.
     */
    private String emergencyPlanDueDate;
    private String emergencyPlan;
    /**
     * The setter stores the given list itself and the getter hands back that same list, so a
     * change made through either one shows up in this bean.
     */
    private List<ContactsBean> contacts;
    private String updated;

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

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String get__v() {
        return __v;
    }

    public void set__v(String __v) {
        this.__v = __v;
    }

    public int getPasswordRetryCount() {
        return passwordRetryCount;
    }

    public void setPasswordRetryCount(int passwordRetryCount) {
        this.passwordRetryCount = passwordRetryCount;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isNewFeaturesFlag() {
        return newFeaturesFlag;
    }

    public void setNewFeaturesFlag(boolean newFeaturesFlag) {
        this.newFeaturesFlag = newFeaturesFlag;
    }

    public boolean isPrivacyPolicyFlag() {
        return privacyPolicyFlag;
    }

    public void setPrivacyPolicyFlag(boolean privacyPolicyFlag) {
        this.privacyPolicyFlag = privacyPolicyFlag;
    }

    public boolean isDoublePressFlag() {
        return doublePressFlag;
    }

    public void setDoublePressFlag(boolean doublePressFlag) {
        this.doublePressFlag = doublePressFlag;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    public String getProfileImageURL() {
        return profileImageURL;
    }

    public void setProfileImageURL(String profileImageURL) {
        this.profileImageURL = profileImageURL;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getEmergencyPlanDueDate() {
        return emergencyPlanDueDate;
    }

    public void setEmergencyPlanDueDate(String emergencyPlanDueDate) {
        this.emergencyPlanDueDate = emergencyPlanDueDate;
    }

    public String getEmergencyPlan() {
        return emergencyPlan;
    }

    public void setEmergencyPlan(String emergencyPlan) {
        this.emergencyPlan = emergencyPlan;
    }

    /**
     * Returns null until setContacts has been called.
     */
    public List<ContactsBean> getContacts() {
        return contacts;
    }

    public void setContacts(List<ContactsBean> contacts) {
        this.contacts = contacts;
    }

    public String getUpdated() {
        return updated;
    }

    /**
     * Stores the text as given, with no format check.
     */
    public void setUpdated(String updated) {
        this.updated = updated;
    }
}
