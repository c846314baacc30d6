/*
 * Extends PersonInfoBean for email sign-up results without adding fields; its only addition is a
 * debug toString.
 */
package com.dorsavik.android.orbit.Xutils.entity;

import com.dorsavik.android.orbit.Xutils.bean.PersonInfoBean;

public class EmailSignUpPersonInfo extends PersonInfoBean{

	/**
	 * Same layout as the sign-in variant but without an updated entry: each inherited getter, then
	 * super.toString(), the runtime class and the hash code.
	 */
	@Override
	public String toString() {
		return "EmailSignUpPersonInfo [get_id()=" + get_id()
				+ ", getDisplayName()=" + getDisplayName() + ", getProvider()="
				+ getProvider() + ", getEmail()=" + getEmail() + ", get__v()="
				+ get__v() + ", getPasswordRetryCount()="
				+ getPasswordRetryCount() + ", isLocked()=" + isLocked()
				+ ", isVerified()=" + isVerified() + ", getCreated()="
				+ getCreated() + ", getRoles()=" + getRoles()
				+ ", getProfileImageURL()=" + getProfileImageURL()
				+ ", getLastName()=" + getLastName() + ", getFirstName()="
				+ getFirstName() + ", isPrivacyPolicyFlag()="
				+ isPrivacyPolicyFlag() + ", isNewFeaturesFlag()="
				+ isNewFeaturesFlag() + ", isDoublePressFlag()="
				+ isDoublePressFlag() + ", toString()=" + super.toString()
				+ ", getClass()=" + getClass() + ", hashCode()=" + hashCode()
				+ "]";
	}

	
	
}
