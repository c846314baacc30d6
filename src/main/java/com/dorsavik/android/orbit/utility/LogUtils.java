/*
 * Accepts tag and message pairs and discards them, since all three method bodies are empty.
 */
package com.dorsavik.android.orbit.utility;

public class LogUtils {
    public static void d(String tag, String msg) {
    }

    public static void e(String tag, String msg){
    }

    public static void i(String tag, String msg){
    }
}
