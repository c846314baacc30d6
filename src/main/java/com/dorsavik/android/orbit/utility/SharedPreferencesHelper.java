package com.dorsavik.android.orbit.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsavik.android.orbit.application.MyApplication;

/**
 * Holds the flag that says the permission screen has been passed, in the app's preference file.
 * It reads through the application instance, so MyApplication.onCreate must have run first.
 */
public class SharedPreferencesHelper {

    private static SharedPreferencesHelper instance;
    private final SharedPreferences settings;

    private SharedPreferencesHelper(Context context) {
        settings = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesHelper getInstance() {
        if (instance == null) {
            instance = new SharedPreferencesHelper(MyApplication.getInstance());
        }
        return instance;
    }

    public boolean getPermissionFlag() {
        return settings.getBoolean("permission flag", false);
    }

    public void setPermissionFlag(boolean permissionFlag) {
        settings.edit().putBoolean("permission flag", permissionFlag).apply();
    }
}
