/*
 * Turns server JSON response strings into app model objects using org.json, with Gson used only
 * for the contacts array. A device-list response is first cut into one string per device by
 * splitDeviceListJsonStr. getDevicesList then parses each of those strings into a Device, and
 * getOneDeviceInfo applies the same field mapping to a single device response. The remaining
 * methods build sign-in and sign-up person records or pull out a single "message" or "count"
 * value. JSONException never leaves these methods: it is printed, and the partly filled object or
 * a default value is returned.
 */
package com.dorsavik.android.orbit.Xutils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsavik.android.orbit.Xutils.bean.LocationInfo;
import com.dorsavik.android.orbit.Xutils.bean.UserInfo;
import com.dorsavik.android.orbit.Xutils.entity.Device;
import com.dorsavik.android.orbit.Xutils.entity.EmailSignInPersonInfo;
import com.dorsavik.android.orbit.Xutils.entity.EmailSignUpPersonInfo;
import com.dorsavik.android.orbit.model.ContactsBean;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    // Cuts a device list response into one JSON string per device: from each {"_id": up to the
    // first closing brace after the following "created" key.
    public static List<String> splitDeviceListJsonStr(String str) {
        List<String> result = new ArrayList<>();
        int i = 0;
        str = str.trim();
        // With no "created" key anywhere, no entry could ever be closed, so an empty list is
        // returned at once; an empty or blank input ends here too.
        if(!str.contains("created")) return result;
        while (i < str.length()) {
            // Each search starts at i, which after the first pass is the closing brace of the
            // previous entry. start+7 skips past the seven characters of the {"_id": prefix before
            // looking for "created".
            int start  = str.indexOf("{\"_id\":", i);
            if( start < 0 ) break;
            // Example: for [{"_id":"a","created":"x"},{"_id":"b","created":"y"}] the first pass
            // finds start=1 and i at the first '}', so the first object is taken. The next pass
            // searches from that brace and finds the second object.
            int created = str.indexOf("created", start+7);
            if( created < 0 ) break;
            // The cut ends at the first '}' after "created". A device string is a whole object
            // only when no nested object follows its "created" key.
            i = str.indexOf("}", created);
            // A trailing entry that lacks "created" or a closing brace is dropped. Each new i lies
            // beyond the previous one, so the loop always ends.
            if( i < 0 ) break;
            result.add(str.substring(start, i+1));
        }
        return result;
    }
    /**
     * Parses each string from splitDeviceListJsonStr into a Device. A string that is not a JSON
     * object is skipped by the outer catch, so the result can be shorter than the input. Every
     * field is read in its own try, so a missing or mistyped key leaves only that field unset and
     * the rest are still read.
     */
    public static ArrayList<Device> getDevicesList(List<String> deviceList) {
        ArrayList<Device> returnList = new ArrayList<>();
        JSONObject jsonObj;
        for(int i= 0; i< deviceList.size(); ++i){
            try {
                Device device = new Device();
                // A parse failure here jumps to the outer catch, which skips returnList.add for
                // this entry.
                jsonObj = new JSONObject(deviceList.get(i));
                try {
                    device.set_id(jsonObj.getString("_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    UserInfo userInfo = new UserInfo();
                    // The user is attached only when both "_id" and "displayName" are present; if
                    // either is missing, setUser is never reached.
                    JSONObject userObj = jsonObj.getJSONObject("user");
                    userInfo.set_id(userObj.getString("_id"));
                    userInfo.setDisplayName(userObj.getString("displayName"));
                    device.setUser(userInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    device.setNetmac(jsonObj.getString("mac"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // getInt throws for a missing or non-numeric "__v", leaving the version unset.
                    device.set__v(jsonObj.getInt("__v"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This is a plain text search of the raw string, so the word appearing anywhere in
                // the string passes. getJSONObject then throws, and the exception is caught, if
                // the key is absent or its value is not an object.
                if (deviceList.get(i).contains("lastLocation")) {
                    try {
                        LocationInfo locationInfo = new LocationInfo();
                        JSONObject lastObj = jsonObj.getJSONObject("lastLocation");
                        if (lastObj != null) {
                            // The six sub-fields are read in order, and the first missing one
                            // aborts the block. A location is attached only when all six are
                            // present.
                            locationInfo.setLongitude(lastObj.getDouble("longitude"));
                            locationInfo.setLatitude(lastObj.getDouble("latitude"));
                            locationInfo.set_id(lastObj.getString("_id"));
                            locationInfo.setAddress(lastObj.getString("address"));
                            locationInfo.setPositionDate(lastObj.getString("positionDate"));
                            locationInfo.setLastUpdated(lastObj.getString("lastUpdated"));
                            device.setLastLocation(locationInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (deviceList.get(i).contains("lostLocation")) {
                    try {
                        LocationInfo locationInfo = new LocationInfo();
                        JSONObject lostObj = jsonObj.getJSONObject("lostLocation");
                        if (lostObj != null) {
                            // Same all-or-nothing rule as lastLocation: lostLocation is set only
                            // when longitude, latitude, _id, address, positionDate and lastUpdated
                            // all parse.
                            locationInfo.setLongitude(lostObj.getDouble("longitude"));
                            locationInfo.setLatitude(lostObj.getDouble("latitude"));
                            locationInfo.set_id(lostObj.getString("_id"));
                            locationInfo.setAddress(lostObj.getString("address"));
                            locationInfo.setPositionDate(lostObj.getString("positionDate"));
                            locationInfo.setLastUpdated(lostObj.getString("lastUpdated"));
                            device.setLostLocation(locationInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (deviceList.get(i).contains("claimLocation")) {
                    try {
                        LocationInfo locationInfo = new LocationInfo();
                        JSONObject claimObj = jsonObj.getJSONObject("claimLocation");
                        if (claimObj != null) {
                            // Same all-or-nothing rule applies to claimLocation.
                            locationInfo.setLongitude(claimObj.getDouble("longitude"));
                            locationInfo.setLatitude(claimObj.getDouble("latitude"));
                            locationInfo.set_id(claimObj.getString("_id"));
                            locationInfo.setAddress(claimObj.getString("address"));
                            locationInfo.setPositionDate(claimObj.getString("positionDate"));
                            locationInfo.setLastUpdated(claimObj.getString("lastUpdated"));
                            device.setClaimLocation(locationInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    device.setDeviceImageURL(jsonObj.getString("deviceImageURL"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    device.setStatus(jsonObj.getString("status"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // getBoolean accepts a JSON boolean or the strings "true"/"false"; anything
                    // else leaves the connected flag at its default.
                    device.setConnected(jsonObj.getBoolean("isConnected"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    device.setHardware(jsonObj.getString("hardware"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    device.setUuid(jsonObj.getString("uuid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    device.setPhoneName(jsonObj.getString("phoneName"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    device.setName(jsonObj.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    device.setType(jsonObj.getString("type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    device.setLastUpdated(jsonObj.getString("lastUpdated"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    device.setCreated(jsonObj.getString("created"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    device.setCategory(jsonObj.getString("category"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The device is added even if every inner field failed, as long as the string
                // itself parsed as an object.
                returnList.add(device);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnList;
    }

    /**
     * Applies the same field-by-field mapping as getDevicesList to one device response, so a
     * change to the mapping has to be made in both methods. It always returns a Device, and the
     * Device is empty when result is not a JSON object.
     */
    public static Device getOneDeviceInfo(String result) {
        Device device = new Device();
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(result);
            try {
                device.set_id(jsonObj.getString("_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                UserInfo userInfo = new UserInfo();
                JSONObject userObj = jsonObj.getJSONObject("user");
                userInfo.set_id(userObj.getString("_id"));
                userInfo.setDisplayName(userObj.getString("displayName"));
                device.setUser(userInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                device.setNetmac(jsonObj.getString("mac"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                device.set__v(jsonObj.getInt("__v"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The text check runs on the whole response, not just on the top-level keys.
            if (result.contains("lastLocation")) {
                try {
                    LocationInfo locationInfo = new LocationInfo();
                    JSONObject lastObj = jsonObj.getJSONObject("lastLocation");
                    if (lastObj != null) {
                        locationInfo.setLongitude(lastObj.getDouble("longitude"));
                        locationInfo.setLatitude(lastObj.getDouble("latitude"));
                        locationInfo.set_id(lastObj.getString("_id"));
                        locationInfo.setAddress(lastObj.getString("address"));
                        locationInfo.setPositionDate(lastObj.getString("positionDate"));
                        locationInfo.setLastUpdated(lastObj.getString("lastUpdated"));
                        device.setLastLocation(locationInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (result.contains("lostLocation")) {
                try {
                    LocationInfo locationInfo = new LocationInfo();
                    JSONObject lostObj = jsonObj.getJSONObject("lostLocation");
                    if (lostObj != null) {
                        locationInfo.setLongitude(lostObj.getDouble("longitude"));
                        locationInfo.setLatitude(lostObj.getDouble("latitude"));
                        locationInfo.set_id(lostObj.getString("_id"));
                        locationInfo.setAddress(lostObj.getString("address"));
                        locationInfo.setPositionDate(lostObj.getString("positionDate"));
                        locationInfo.setLastUpdated(lostObj.getString("lastUpdated"));
                        device.setLostLocation(locationInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (result.contains("claimLocation")) {
                try {
                    LocationInfo locationInfo = new LocationInfo();
                    JSONObject claimObj = jsonObj.getJSONObject("claimLocation");
                    if (claimObj != null) {
                        locationInfo.setLongitude(claimObj.getDouble("longitude"));
                        locationInfo.setLatitude(claimObj.getDouble("latitude"));
                        locationInfo.set_id(claimObj.getString("_id"));
                        locationInfo.setAddress(claimObj.getString("address"));
                        locationInfo.setPositionDate(claimObj.getString("positionDate"));
                        locationInfo.setLastUpdated(claimObj.getString("lastUpdated"));
                        device.setClaimLocation(locationInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                device.setDeviceImageURL(jsonObj.getString("deviceImageURL"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                device.setStatus(jsonObj.getString("status"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                device.setConnected(jsonObj.getBoolean("isConnected"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                device.setHardware(jsonObj.getString("hardware"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                device.setUuid(jsonObj.getString("uuid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                device.setPhoneName(jsonObj.getString("phoneName"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                device.setType(jsonObj.getString("type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                device.setName(jsonObj.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                device.setLastUpdated(jsonObj.getString("lastUpdated"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                device.setCreated(jsonObj.getString("created"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                device.setCategory(jsonObj.getString("category"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return device;
    }

    /**
     * The required fields are read with get* inside one try. The first missing or mistyped key
     * aborts everything after it, including the optional fields further down. optString returns an
     * empty string for absent keys instead of throwing.
     */
    public static EmailSignInPersonInfo getEmailSignInPersonInfo(String result) {
        EmailSignInPersonInfo emailSignInPersonInfo = new EmailSignInPersonInfo();
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(result);
            emailSignInPersonInfo.set_id(jsonObj.getString("_id"));
            emailSignInPersonInfo.setDisplayName(jsonObj.getString("displayName"));
            emailSignInPersonInfo.setProvider(jsonObj.getString("provider"));
            emailSignInPersonInfo.setEmail(jsonObj.getString("email"));
            // "__v" is read as a string, so a numeric value is stored as its text form.
            emailSignInPersonInfo.set__v(jsonObj.getString("__v"));
            emailSignInPersonInfo.setPasswordRetryCount(jsonObj.getInt("passwordRetryCount"));
            emailSignInPersonInfo.setLocked(jsonObj.getBoolean("isLocked"));
            emailSignInPersonInfo.setVerified(jsonObj.getBoolean("isVerified"));
            emailSignInPersonInfo.setNewFeaturesFlag(jsonObj.getBoolean("newFeaturesFlag"));
            emailSignInPersonInfo.setPrivacyPolicyFlag(jsonObj.getBoolean("privacyPolicyFlag"));
            emailSignInPersonInfo.setDoublePressFlag(jsonObj.getBoolean("doublePressFlag"));
            emailSignInPersonInfo.setCreated(jsonObj.getString("created"));
            emailSignInPersonInfo.setRoles(jsonObj.getString("roles"));
            emailSignInPersonInfo.setProfileImageURL(jsonObj.getString("profileImageURL"));
            emailSignInPersonInfo.setLastName(jsonObj.optString("lastName"));
            emailSignInPersonInfo.setFirstName(jsonObj.optString("firstName"));
            emailSignInPersonInfo.setEmergencyPlanDueDate(jsonObj.optString("emergencyPlanDueDate"));
            emailSignInPersonInfo.setEmergencyPlan(jsonObj.optString("emergencyPlan"));
            // optString gives the contacts array as JSON text, which Gson then parses into
            // ContactsBean objects through the TypeToken.
            String str = jsonObj.optString("contacts");
            // When contacts is absent, optString yields an empty string and the contacts list is
            // left unset.
            if (!TextUtils.isEmpty(str)) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<ContactsBean>>() {
                }.getType();
                List<ContactsBean> contactsBeans = gson.fromJson(str, type);
                emailSignInPersonInfo.setContacts(contactsBeans);
            }
            // This line is reached only when none of the earlier get* calls threw.
            emailSignInPersonInfo.setUpdated(jsonObj.optString("updated"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return emailSignInPersonInfo;
    }

    /**
     * Mirrors getEmailSignInPersonInfo, but lastName and firstName are required here: a missing
     * one stops parsing before emergencyPlanDueDate. Contacts, emergencyPlan and updated are not
     * read.
     */
    public static EmailSignUpPersonInfo getEmailSignUpPersonInfo(String result) {
        EmailSignUpPersonInfo signUpInfo = new EmailSignUpPersonInfo();
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(result);
            signUpInfo.set_id(jsonObj.getString("_id"));
            signUpInfo.setDisplayName(jsonObj.getString("displayName"));
            signUpInfo.setProvider(jsonObj.getString("provider"));
            signUpInfo.setEmail(jsonObj.getString("email"));
            signUpInfo.set__v(jsonObj.getString("__v"));
            signUpInfo.setPasswordRetryCount(jsonObj.getInt("passwordRetryCount"));
            signUpInfo.setLocked(jsonObj.getBoolean("isLocked"));
            signUpInfo.setVerified(jsonObj.getBoolean("isVerified"));
            signUpInfo.setNewFeaturesFlag(jsonObj.getBoolean("newFeaturesFlag"));
            signUpInfo.setPrivacyPolicyFlag(jsonObj.getBoolean("privacyPolicyFlag"));
            signUpInfo.setDoublePressFlag(jsonObj.getBoolean("doublePressFlag"));
            signUpInfo.setCreated(jsonObj.getString("created"));
            signUpInfo.setRoles(jsonObj.getString("roles"));
            signUpInfo.setProfileImageURL(jsonObj.getString("profileImageURL"));
            signUpInfo.setLastName(jsonObj.getString("lastName"));
            signUpInfo.setFirstName(jsonObj.getString("firstName"));
            signUpInfo.setEmergencyPlanDueDate(jsonObj.optString("emergencyPlanDueDate"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return signUpInfo;
    }

    /**
     * Returns an empty string when result is not a JSON object or has no "message" key.
     */
    public static String getErrorMessage(String result) {
        JSONObject jsonObj;
        String message = "";
        try {
            jsonObj = new JSONObject(result);
            try {
                message = jsonObj.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Returns 0 when result cannot be parsed or has no integer "count".
     */
    public static int getZendeskUnReadTicket(String result) {
        JSONObject jsonObj;
        int count = 0;
        try {
            jsonObj = new JSONObject(result);
            try {
                count = jsonObj.getInt("count");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;
    }
}
