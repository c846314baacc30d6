package com.dorsavik.android.orbit.model;

/**
 * Reply to a contact confirming an invite: the result string and the account owner who sent it.
 * Filled by Gson.
 */
public class ContactsConfirmBean {

    private String result;
    private OwnerBean owner;

    public String getResult() {
        return result;
    }

    public OwnerBean getOwner() {
        return owner;
    }

    public static class OwnerBean {

        private String displayName;
        private String email;

        public String getDisplayName() {
            return displayName;
        }

        public String getEmail() {
            return email;
        }
    }
}
