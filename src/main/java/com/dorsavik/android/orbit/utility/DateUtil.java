/*
 * Static helpers for two jobs: turning the current time or an ISO-style UTC string with
 * milliseconds into text or epoch numbers, and reading or writing a few strings, flags and
 * counters in one private SharedPreferences file. The UTC parsers use the same pattern and GMT
 * zone that getUTCTime writes with, so a stamp it produced, such as the first-install stamp, can
 * be read back through UTC2DataMS or UTC2DataMin. Each preference method reopens the same named
 * file and saves with apply(), so the disk write happens in the background.
 */
package com.dorsavik.android.orbit.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {
    // 常用格式化
    public static final String UTCFormate = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";          // 例: 2014-02-11T12:15:09.997Z
    /**
     * hh is the 12-hour clock and aaa appends the AM/PM marker, giving text such as "03:15:09PM
     * 02-11-2014".
     */
    public static final String LocalTimeFormate = "hh:mm:ssaaa MM-dd-yyyy";         // 本地时间输出格式

    // 当前utc时间
    public static String getUTCTime() {
        // A fresh formatter is made on each call because SimpleDateFormat is not thread-safe,
        // which lets these static methods run from any thread.
        SimpleDateFormat sdf = new SimpleDateFormat(UTCFormate);
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String gmt = sdf.format(new Date(System.currentTimeMillis()));
        return gmt;
    }

    public static long getTotalSec(){
        long millisSec = System.currentTimeMillis();
        // Integer division drops the milliseconds, e.g. 1392120909997 ms becomes 1392120909 s.
        long sec = millisSec/1000;
        return sec;
    }


    // 从UTC时间转换为当前时区时间
    public static String gmtToLocalTime(String gmt) {
        TimeZone tz = TimeZone.getDefault();
        // Parsing is done in GMT and formatting in the device zone, so "2014-02-11T12:15:09.997Z"
        // becomes "2014-02-11 20:15:09" on a UTC+8 device, with the milliseconds dropped.
        SimpleDateFormat sdf = new SimpleDateFormat(UTCFormate);
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        try {
            Date gpsUTCDate = sdf.parse(gmt);
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(tz);
            String localTime = sdf.format(gpsUTCDate);
            return localTime;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Returned only when the input does not match UTCFormate.
        return "";
    }

    // 从UTC时间转换为当前时区时间戳
    public static long gmtToLocalTimeStamp(String gmt) {
        TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat(UTCFormate);
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        try {
            Date gpsUTCDate = sdf.parse(gmt);
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(tz);
            // The text is formatted and then parsed with the same formatter and zone, so the shift
            // cancels out and the result is the parsed instant without its milliseconds, e.g.
            // ...09.997Z yields ...09000 ms.
            String localTime = sdf.format(gpsUTCDate);
            Date date = sdf.parse(localTime);
        return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure returns 0, which callers cannot tell apart from the epoch itself.
        return 0;
    }
    // 从UTC时间转换为以1970年1月1日00:00:00 以来时间毫秒数
    public static long UTC2DataMS(String strUTC) {
        Date date = null;
        // Null or empty input returns 0 without parsing; a string that fails to parse also ends at
        // 0.
        if(strUTC==null || "".equals(strUTC))
            return 0;
        SimpleDateFormat sdf = new SimpleDateFormat(UTCFormate);
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        try {
            date = sdf.parse(strUTC);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(date!=null)
            return date.getTime();

        return 0;
    }
    // 从UTC时间转换为以1970年1月1日00:00:00 以来时间分钟数
    public static long UTC2DataMin(String strUTC) {
        Date date = null;
        if(strUTC==null || "".equals(strUTC))
            return 0;
        SimpleDateFormat sdf = new SimpleDateFormat(UTCFormate);
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        try {
            date = sdf.parse(strUTC);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(date!=null)
            return date.getTime()/1000/60;

        return 0;
    }

    // 判断当前手机时区是否为美国时区
    public static boolean isUSTimeZone() {
        // The default zone ID must match one of these eight IDs exactly, so any other ID,
        // including another zone in the Americas, returns false.
        return ("America/Los_Angeles".equals(TimeZone.getDefault().getID())
                || "America/New_York".equals(TimeZone.getDefault().getID())
                || "America/Phoenix".equals(TimeZone.getDefault().getID())
                || "America/Denver".equals(TimeZone.getDefault().getID())
                || "America/Chicago".equals(TimeZone.getDefault().getID())
                || "America/Anchorage".equals(TimeZone.getDefault().getID())
                || "America/Adak".equals(TimeZone.getDefault().getID())
                || "Pacific/Honolulu".equals(TimeZone.getDefault().getID()));

    }

    // 缓存email 和 password
    public static void saveEmailInfo(Context context, String email, String password) {
        // Every preference method opens this same file name, so keys must match character for
        // character across the save and read methods.
        SharedPreferences settings = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("Email", email);
        editor.putString("Password", password);

        // An empty password also clears the login flag; a null password does not, because
        // "".equals(null) is false.
        if("".equals(password)){
            editor.putBoolean("loginsuccess",false);
        }

        editor.apply();
    }
    public static String readEmailPassword(Context context){
        SharedPreferences settings = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);

        // Returns null when nothing has been saved yet.
        return settings.getString("Password", null);
    }
    public static String readEmailID(Context context){
        SharedPreferences settings = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);

        return settings.getString("Email", null);
    }

    // 缓存第一次安装app的时间戳
    public static void saveFirstInstalledTimeStamp(Context context) {
        SharedPreferences settings = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        String firstInstalledTimeStamp = settings.getString("firstInstalledTimeStamp",null);
        // Once a value exists the method returns early, so the first stored stamp is never
        // overwritten by later calls.
        if(firstInstalledTimeStamp != null)
            return;


        SharedPreferences.Editor editor = settings.edit();
        // The stamp is stored as UTC text in UTCFormate, so UTC2DataMS can turn it back into
        // milliseconds.
        String strUTCTime = getUTCTime();
        editor.putString("firstInstalledTimeStamp", strUTCTime);

        editor.apply();
    }
    public static String readFirstInstalledTimeStamp(Context context){
        SharedPreferences settings = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);

        return settings.getString("firstInstalledTimeStamp", null);
    }

    // 缓存登录是否成功标志
    public static void saveLogInSuccess(Context context, boolean logInSuccess) {
        SharedPreferences settings = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // This is the same key that saveEmailInfo clears when the password is empty.
        editor.putBoolean("loginsuccess", logInSuccess);
        editor.apply();
    }



    // 缓存运行在后台标志位
    public static void saveRunBackgroundFlag(Context context, boolean runbackground) {
        SharedPreferences settings = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The key contains a space; readRunBackgroundFlag must use the identical string.
        editor.putBoolean("runbackground flag", runbackground);
        editor.apply();
    }
    // 读取在后台运行标志位
    public static boolean readRunBackgroundFlag(Context context) {
        SharedPreferences settings = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        // Defaults to false when the flag has never been saved.
        boolean bKey = settings.getBoolean("runbackground flag", false);
        return bKey;
    }

    // 缓存未读消息标志位
    public static void saveUnReadTicket(Context context, int unReadTicket) {
        SharedPreferences settings = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("un read ticket", unReadTicket);
        editor.apply();
    }
    // 读取未读消息标志位
    public static int readUnReadTicket(Context context) {
        SharedPreferences settings = context.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        // Defaults to 0 when no count has been saved.
        int count = settings.getInt("un read ticket", 0);
        return count;
    }

    // 获取当前时间
    public static String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat(LocalTimeFormate);
        sdf.setTimeZone(TimeZone.getDefault());
        String strCurTime = sdf.format(new Date(System.currentTimeMillis()));
        return strCurTime;
    }

    public static String getMonthChar(int month){
        String strMonth = "";
        // Months are 1-based: 1 gives "Jan" and 12 gives "Dec", while any other value, including
        // 0, falls through and returns "". Calendar.MONTH values are 0-based, so they need one
        // added first.
        switch (month){
            case 1:
                strMonth = "Jan";
                break;
            case 2:
                strMonth = "Feb";
                break;
            case 3:
                strMonth = "Mar";
                break;
            case 4:
                strMonth = "Apr";
                break;
            case 5:
                strMonth = "May";
                break;
            case 6:
                strMonth = "Jun";
                break;
            case 7:
                strMonth = "Jul";
                break;
            case 8:
                strMonth = "Aug";
                break;
            case 9:
                strMonth = "Sep";
                break;
            case 10:
                strMonth = "Oct";
                break;
            case 11:
                strMonth = "Nov";
                break;
            case 12:
                strMonth = "Dec";
                break;
        }
        return strMonth;
    }


}
