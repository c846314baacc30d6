package com.dorsavik.android.orbit.model;

/**
 * One account that lists this user as a Protect contact, with that account's latest alert.
 * Filled by Gson from the protect devices reply.
 */
public class ProtectContactBean {

    private String user;
    private String displayName;
    private String protectDeviceName;
    private LastProtectAlertBean lastProtectAlert;

    public String getUser() {
        return user;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProtectDeviceName() {
        return protectDeviceName;
    }

    public LastProtectAlertBean getLastProtectAlert() {
        return lastProtectAlert;
    }

    /**
     * messageType is the localized alert title; date is UTC in DateUtil.UTCFormate.
     */
    public static class LastProtectAlertBean {

        private String messageType;
        private String message;
        private double latitude;
        private double longitude;
        private String date;
        private String address;

        public String getMessageType() {
            return messageType;
        }

        public String getMessage() {
            return message;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getDate() {
            return date;
        }

        public String getAddress() {
            return address;
        }
    }
}
