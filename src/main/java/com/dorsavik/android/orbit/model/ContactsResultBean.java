/*
 * Pairs one ContactsBean with a result string; unlike the ContactsBean it holds, it is not
 * Serializable.
 */
package com.dorsavik.android.orbit.model;

public class ContactsResultBean {

    private ContactsBean contact;
    private String result;

    public ContactsBean getContact() {
        return contact;
    }

    public String getResult() {
        return result;
    }

    public void setContact(ContactsBean contact) {
        this.contact = contact;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
