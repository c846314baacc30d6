package com.dorsavik.android.orbit.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Int, string and string-list values in the app's preference file. A list is kept as its size
 * under key + "size" and each item under key + index.
 */
public class SharedPrefsStrListUtil {

    private static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
    }

    public static void putIntValue(Context context, String key, int value) {
        getSettings(context).edit().putInt(key, value).apply();
    }

    public static int getIntValue(Context context, String key, int defValue) {
        return getSettings(context).getInt(key, defValue);
    }

    public static void putStringValue(Context context, String key, String value) {
        getSettings(context).edit().putString(key, value).apply();
    }

    /**
     * Replaces the whole stored list with the given one.
     */
    public static void putStrListValue(Context context, String key, List<String> strList) {
        SharedPreferences settings = getSettings(context);
        SharedPreferences.Editor editor = settings.edit();
        int oldSize = settings.getInt(key + "size", 0);
        for (int i = strList.size(); i < oldSize; i++) {
            editor.remove(key + i);
        }
        editor.putInt(key + "size", strList.size());
        for (int i = 0; i < strList.size(); i++) {
            editor.putString(key + i, strList.get(i));
        }
        editor.apply();
    }

    /**
     * Always returns a list, empty when nothing is stored under the key.
     */
    public static List<String> getStrListValue(Context context, String key) {
        SharedPreferences settings = getSettings(context);
        List<String> strList = new ArrayList<>();
        int size = settings.getInt(key + "size", 0);
        for (int i = 0; i < size; i++) {
            strList.add(settings.getString(key + i, null));
        }
        return strList;
    }

    /**
     * Removes the first item equal to value.
     */
    public static void removeStrListItem(Context context, String key, String value) {
        List<String> strList = getStrListValue(context, key);
        strList.remove(value);
        putStrListValue(context, key, strList);
    }
}
