/*
 * Extends PersonInfoBean for email sign-in results by keeping its own updated value and building a
 * debug string from every inherited field. getUpdated and setUpdated are overridden to read and
 * write this class's private field rather than any storage in the parent.
 */
package com.dorsavik.android.orbit.Xutils.entity;

import com.dorsavik.android.orbit.Xutils.bean.PersonInfoBean;

public class EmailSignInPersonInfo extends PersonInfoBean{

	private String updated;
	
	
	@Override
	public String getUpdated() {
		return updated;
	}

	@Override
	public void setUpdated(String updated) {
		this.updated = updated;
	}

	/**
	 * Lists the updated value first, then each inherited getter, then super.toString(), the
	 * runtime class and the hash code.
	 */
	@Override
	public String toString() {
		return "EmailSignInPersonInfo [updated=" + updated + ", get_id()="
				+ get_id() + ", getDisplayName()=" + getDisplayName()
				+ ", getProvider()=" + getProvider() + ", getEmail()="
				+ getEmail() + ", get__v()=" + get__v()
				+ ", getPasswordRetryCount()=" + getPasswordRetryCount()
				+ ", isLocked()=" + isLocked() + ", isVerified()="
				+ isVerified() + ", getCreated()=" + getCreated()
				+ ", getRoles()=" + getRoles() + ", getProfileImageURL()="
				+ getProfileImageURL() + ", getLastName()=" + getLastName()
				+ ", getFirstName()=" + getFirstName()
				+ ", isPrivacyPolicyFlag()=" + isPrivacyPolicyFlag()
				+ ", isNewFeaturesFlag()=" + isNewFeaturesFlag()
				+ ", isDoublePressFlag()=" + isDoublePressFlag()
				+ ", toString()=" + super.toString() + ", getClass()="
				+ getClass() + ", hashCode()=" + hashCode() + "]";
	}

}
