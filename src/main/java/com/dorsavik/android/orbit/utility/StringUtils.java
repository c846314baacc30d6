package com.dorsavik.android.orbit.utility;

import android.location.Address;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StringUtils {

    /**
     * The address lines joined with ", "; "" when the address has none.
     */
    public static String decodeAddress(Address address) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(address.getAddressLine(i));
        }
        return builder.toString();
    }

    /**
     * Flattens the top level of a push's "aps" JSON object into key/value strings; nested
     * objects and arrays come back as their JSON text. Text that is not a JSON object gives an
     * empty map.
     */
    public static Map<String, String> getFCMApsMap(String apsJson) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(apsJson);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, jsonObject.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }
}
