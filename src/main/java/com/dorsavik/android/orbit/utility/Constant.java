/*
 * Collects the app's shared constants in one static holder: string keys named as intent extras,
 * broadcast actions, event-bus messages and saved flags; integer state, mark, error and button
 * codes; Bluetooth GATT service and characteristic UUIDs; raw byte command frames; and drawable
 * arrays for status icons. The three static methods at the end turn a BleConnStateData snapshot
 * into an index into BatteryStateImage, MarkStateImage or RssiStateImage, or -1 when no icon
 * applies. Each method reads the connection state first and compares it with the STATE_ codes
 * defined here, so those codes must keep the numbering that getConnState() reports. The class
 * holds no instance state.
 */
package com.dorsavik.android.orbit.utility;

import android.os.ParcelUuid;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.domain.BleConnStateData;

import java.util.UUID;

/**
 * Each static final String set from a literal is a compile-time constant, which javac copies into
 * every class that reads it, so after changing one of these values every class that uses it must
 * be recompiled or it keeps the old text.
 */
public class Constant {

    /**
     * This key and the other short keys below are plain words, sometimes with spaces, not the
     * dotted prefix the EXTRA_ and BROADCAST_ keys use; String keys match only on exact,
     * case-sensitive text, so a change in spacing or case makes a different key.
     */
    public static final String RUNBACKGROUND_ID = "runbackground flag";

    /**
     * These are text markers, not numeric codes; compare them with equals rather than ==, because
     * a string built at run time is a different object even when its text is the same.
     */
    public static final String HTTP_NULL = "http null";
    public static final String HTTP_ERROR = "http error";

    public static final String SHARE_USER_ID = "userid";

    /**
     * The long dotted prefix keeps these keys apart from short keys such as SHARE_USER_ID; the
     * code that stores a value and the code that reads it must name the same field.
     */
    public static final String EXTRA_LOGIN_FLAG = "com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_FLAG";

    public static final String EXTRA_CLOSE_INDEX_ALARM = "com.dorsavik.android.orbit.proximity.EXTRA_CLOSE_INDEX_ALARM";

    public static final String EXTRA_POP_PLAYSTOREFLAG = "com.dorsavik.android.orbit.proximity.EXTRA_POP_PLAYSTOREFLAG";

    public static final String EXTRA_LOGIN_EMAIL = "com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL";
    public static final String EXTRA_LOGIN_PASSWORD = "com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD";
    public static final String EXTRA_LOGIN_MSG = "com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_MSG";
    public static final String EXTRA_LOGIN_STATE = "com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_STATE";
    public static final String EXTRA_LOGIN_WITH_FACEBOOK_TOKEN = "com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_WITH_FACEBOOK_TOKEN";
    public static final String EXTRA_LOGIN_WITH_FACEBOOK_STATE = "com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_WITH_FACEBOOK_STATE";
    public static final String EXTRA_LOGOU_STATE = "com.dorsavik.android.orbit.proximity.EXTRA_LOGOU_STATE";
    /**
     * Unlike its neighbours, this key has a lowercase suffix and no proximity segment, so it can't
     * be rebuilt by following the pattern of the others; refer to it only through the field.
     */
    public static final String EXTRA_DELETE_DEVICE = "com.dorsavik.android.orbit.extra_delete_device";
    public static final String EXTRA_DELETE_ACCOUNT = "com.dorsavik.android.orbit.proximity.EXTRA_DELETE_ACCOUNT_STATE";
    public static final String EXTRA_SIGNUP_STATE = "com.dorsavik.android.orbit.proximity.EXTRA_SIGNUP_STATE";
    public static final String EXTRA_GETDEVICESLIST_STATE = "com.dorsavik.android.orbit.proximity.EXTRA_GETDEVICESLIST_STATE";
    public static final String EXTRA_SIGNUP_MSG = "com.dorsavik.android.orbit.proximity.EXTRA_SIGNUP_MSG";
    public static final String EXTRA_FORGOTPASSOWRD_STATE = "com.dorsavik.android.orbit.proximity.EXTRA_FORGOTPASSOWRD_STATE";
    public static final String EXTRA_MARK_LOST = "com.dorsavik.android.orbit.proximity.EXTRA_MARK_LOST";
    public static final String EXTRA_MARK_CLAIM = "com.dorsavik.android.orbit.proximity.EXTRA_MARK_CLAIM";
    public static final String EXTRA_DEVICE_TYPE = "com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_TYPE";
    public final static String EXTRA_DEVICE_OBJECT = "com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_OBJECT";
    public final static String EXTRA_PRODUTTYPE = "com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE";
    public static final String EXTRA_UPDATE_NEWPASSWORD = "com.dorsavik.android.orbit.proximity.EXTRA_UPDATE_NEWPASSWORD";
    public static final String EXTRA_DEVICE_FIRMWARE = "com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_FIRMWARE";
    public static final String EXTRA_DEVICE_MAC_ADDRESS = "com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_ADDRESS";
    public static final String EXTRA_DEVICE_MAC_NAME = "com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_NAME";
    public static final String EXTRA_DEVICE_MAC_RINGTONE = "com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_RINGTONE";
    public static final String EXTRA_DEVICE_MAC_RINGTONE_MAX = "com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_RINGTONE_MAX";
    public static final String EXTRA_DEVICE_MAC_RINGTONE_VOL = "com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_RINGTONE_VOL";

    public static final String BRAODCAST_CAMERA = "BRAODCAST_CAMERA";
    public static final String BRAODCAST_CAMERA_STATE = "com.dorsavik.android.orbit.Camera";// 拍照通道
    /**
     * Its text starts with a different prefix from the rest of the file, so refer to it through
     * this field rather than building the text from the app's package name.
     */
    public static final String CAMERA_CANCEL_PERMISSION = "com.blueskyhomesales.cube.CAMERA_CANCEL_PERMISSION";// 取消请求弹出权限通道
    public static final String BROADCAST_LOGOUT_WITH_FACEBOOK = "com.dorsavik.android.orbit.proximity.BROADCAST_LOGOUT_WITH_FACEBOOK";
    public static final String BROADCAST_CANCEL_LESSBATTERY_NOTIFICATION = "com.dorsavik.android.orbit.BROADCAST_CANCEL_LESSBATTERY_NOTIFICATION";
    public static final String BROADCAST_REQUEST_NEWMARKOPTION = "com.dorsavik.android.orbit.request_newmarkoption";
    public static final String BROADCAST_ExitDFUMode = "com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode";
    /**
     * The text of this action does not match the field name; any code that builds, logs or
     * compares action text should go through the field.
     */
    public static final String BROADCAST_EnterDFUMode = "com.dorsavik.android.orbit.proximity.BROADCAST_DFU_READY";
    public static final String BROADCAST_ACTION_SHUTDOWN = "com.dorsavik.android.orbit.proximity.BROADCAST_ACTION_SHUTDOWN";


    public static final String BROADCAST_NEWWORK_CHANGE = "com.dorsavik.android.orbit.BROADCAST_NEWWORK_CHANGE"; //网络变化
    public static final String BROADCAST_TARGET_ALARM = "com.dorsavik.android.orbit.BROADCAST_TARGET_ALARM"; //通告外部报警设备

    public static final String BROADCAST_DISCONNECTED_STATE = "com.dorsavik.android.orbit.proximity.BROADCAST_DISCONNECTED_STATE"; // 断开连接
    public static final String BROADCAST_CONNECTED_STATE = "com.dorsavik.android.orbit.proximity.BROADCAST_CONNECTED_STATE"; // 连接成功
    public static final String BROADCAST_DISCONNECTFINDBUTTON_STATE = "com.dorsavik.android.orbit.proximity.BROADCAST_FINBUTTON_STATE";

    /**
     * Its text differs from BROADCAST_DELETE_ACCOUNT_STATE, so the two are separate actions, and
     * listening for one does not catch the other.
     */
    public static final String BROADCAST_DELETA_ACOUNT = "com.dorsavik.android.orbit.BROADCAST_DELETEACOUNT";

    /**
     * Each BROADCAST_ key has a matching EXTRA_ key with the same suffix, but the texts differ in
     * the BROADCAST_/EXTRA_ part, so an action string and an extra key never coincide.
     */
    public static final String BROADCAST_LOGIN_STATE = "com.dorsavik.android.orbit.proximity.BROADCAST_LOGIN_STATE"; // 登录信息通道
    public static final String BROADCAST_LOGIN_WITH_FACEBOOK_TOKEN = "com.dorsavik.android.orbit.proximity.BROADCAST_LOGIN_WITH_FACEBOOK_TOKEN";
    public static final String BROADCAST_LOGIN_WITH_FACEBOOK_STATE = "com.dorsavik.android.orbit.proximity.BROADCAST_LOGIN_WITH_FACEBOOK_STATE";
    public static final String BROADCAST_LOGOUT_STATE = "com.dorsavik.android.orbit.proximity.BROADCAST_LOGOUT_STATE"; // 退出登录
    public static final String BROADCAST_GETDEVICESLIST_STATE = "com.dorsavik.android.orbit.proximity.BROADCAST_GETDEVICESLIST_STATE"; // 更新列表
    public static final String BROADCAST_SIGNUP_STATE = "com.dorsavik.android.orbit.proximity.BROADCAST_SIGNUP_STATE";//注册
    public static final String BROADCAST_FORGOTPASSOWRD_STATE = "com.dorsavik.android.orbit.proximity.BROADCAST_FORGOTPASSOWRD_STATE"; // 忘记密码通道
    public static final String BROADCAST_UPDATE_NEWPASSWORD = "com.dorsavik.android.orbit.proximity.BROADCAST_UPDATE_NEWPASSWORD"; // 更新新密码通道
    public static final String BROADCAST_RSSI_VALUE = "com.dorsavik.android.orbit.proximity.BROADCAST_RSSI_VALUE"; // RSSI变化

    public static final String BROADCAST_BATTERY_LEVEL = "com.dorsavik.android.orbit.proximity.BROADCAST_BATTERY_LEVEL"; // 电量变化

    public static final String BROADCAST_BLUETOOTH_OFF = "com.dorsavik.android.orbit.proximity.BROADCAST_BLUETOOTH_OFF"; // 蓝牙关闭
    public static final String BROADCAST_BLUETOOTH_ON = "com.dorsavik.android.orbit.proximity.BROADCAST_BLUETOOTH_ON"; // 蓝牙打开


    public static final String BROADCAST_MARK_LOST = "com.dorsavik.android.orbit.proximity.BROADCAST_MARK_LOST"; // 丢失标记
    public static final String BROADCAST_MARK_CLAIM = "com.dorsavik.android.orbit.proximity.BROADCAST_MARK_CLAIM"; // 认领标记

    public static final String BROADCAST_BOUND_STATE = "com.dorsavik.android.orbit.proximity.BROADCAST_BOUND_STATE"; // 标签状态变化

    public static final String EXTRA_BOUND_STATE = "com.dorsavik.android.orbit.proximity.EXTRA_BOUND_STATE";
    public static final String EXTRA_RSSI_VALUE = "com.dorsavik.android.orbit.proximity.EXTRA_RSSI_VALUE";
    public static final String EXTRA_ALARM_DELAYFLAG = "com.dorsavik.android.orbit.proximity.EXTRA_ALARM_DELAYFLAG"; // 设置警报延迟时间
    public static final String EXTRA_DEVICE_ALARM_FLAG = "com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_ALARM_FLAG"; // 更新声音开关

    public static final String BROADCAST_UPDATE_LASTLOCATION = "com.dorsavik.android.orbit.proximity.BROADCAST_UPDATE_LASTLOCATION"; // 更新最后一次的位置信息

    public static final String BROADCAST_DELETE_ACCOUNT_STATE = "com.dorsavik.android.orbit.proximity.BROADCAST_DELETEACCOUNT_STATE";
    public static final String BROADCAST_ORBITFINDPHONE = "com.dorsavik.android.orbit.proximity.BROADCAST_FINDPHONE";

    public static final String BROADCAST_REPORT_FCMTOKEN = "com.dorsavik.android.orbit.proximity.BROADCAST_REPORT_FCMTOKEN";

    /**
     * These two bytes are not final, so unlike the String fields they are read at run time rather
     * than copied in at compile time. The (byte) cast is needed because 0xAA is 170, beyond byte's
     * range of -128 to 127, so SOP2 holds -86. The first two bytes of every cmd_ frame in this
     * class have these same values.
     */
    public static byte SOP1 = 0x55;
    public static byte SOP2 = (byte) 0xAA;

    public static final String EXTRA_ADDNEWDEVICE_CONNECTED = "com.dorsavik.android.orbit.extra_addnewdevice_connected";
    public static final String BROADCAST_ADDNEWDEVICE_CONNECTED = "com.dorsavik.android.orbit.addnewdevice_connected";
    public static final String BROADCAST_ADDNEWDEVICE_DISCOVERYSERVICES = "com.dorsavik.android.orbit.addnewdevice_discoveryservices";
    public static final String BROADCAST_CLOSE_ALARM = "com.dorsavik.android.orbit.proximity.BROADCAST_CLOSE_ALARM"; // 关闭本地警告

    public static final String BROADCAST_FLASHLIGHT_FLASH = "com.dorsavik.android.orbit.proximity.BROADCAST_FLASHLIGHT_FLASH"; // 闪光灯控制

    public static final String SETTING_DIALOG_FRAGMENT = "SETTING_DIALOG_FRAGMENT";
    public static final String DISTURB_DIALOG_PERMISSION = "com.blueskyhomesales.cube.DISTURB_DIALOG";

    public static final String BROADCAST_SCAN_DEVICE_BYTYPE = "com.dorsavik.android.orbit.scan_device_bytype";
    public static final String BROADCAST_READY_DFU = "com.dorsavik.android.orbit.ready_dfu";

    public static final String BROADCAST_FOUND_DEVICE_BYNEAR = "com.dorsavik.android.orbit.found_device_bynear";

    public static final String BROADCAST_LOCATION_SUCCESS = "com.dorsavik.android.orbit.location_success";
    public static final String BROADCAST_LOCATION_DISABLE = "com.dorsavik.android.orbit.location_disable";
    public static final String BROADCAST_LOCATION_FAIL = "com.dorsavik.android.orbit.location_fail";

    /**
     * These device_connected and discoveryservices actions use a com.dorsavik.android.cube prefix
     * rather than orbit. Senders and receivers must use these fields rather than retyping the
     * text.
     */
    public static final String BROADCAST_DEVICE_CONNECTED = "com.dorsavik.android.cube.device_connected";
    public static final String BROADCAST_DEVICE_DISCOVERYSERVICES = "com.dorsavik.android.cube.device_discoveryservices";
    public static final String BROADCAST_RTRIVR_CAMERA_CAPTURE = "com.dorsavik.android.orbit.photomsg";

    public static final String BEXTRA_ADDNEWDEVICE_SUCCESS = "com.dorsavik.android.orbit.extra_addnewdevice_success";
    public static final String BROADCAST_ADDNEWDEVICE_SUCCESS = "com.dorsavik.android.orbit.addnewdevice_success";

    public static final String BROADCAST_ADDNEWDEVICE_CARD_NULL_MAC = "com.dorsavik.android.orbit.addnewdevice_card_null_mac";
    public static final String BEXTRA_ADDNEWDEVICE_DISCOVERYSERVICES = "com.dorsavik.android.orbit.extra_addnewdevice_discoveryservices";

    public static final String BROADCAST_ADDNEWDEVICE_STARTSCAN = "com.dorsavik.android.orbit.addnewdevice_startscan";
    public static final String BROADCAST_ADDNEWDEVICE_STOPSCAN = "com.dorsavik.android.orbit.addnewdevice_stopscan";

    public static final String BROADCAST_ADDNEWDEVICE_CONNECTING = "com.dorsavik.android.orbit.addnewdevice_connecting";
    public static final String BROADCAST_ADDNEWDEVICE_INQUIREDEVICE = "com.dorsavik.android.orbit.addnewdevice_inquiredevice";

    public static final String BROADCAST_ADDNEWDEVICE_DELETE = "com.dorsavik.android.orbit.addnewdevice_stopscan";

    public static final String BROADCAST_UPDATE_NEWMARKOPTION = "com.dorsavik.android.orbit.newmarkoption";


    public static final String BROADCAST_LOGOUT = "com.dorsavik.android.orbit.BROADCAST_LOGOUT";

    public static final String BROADCAST_DELETE_DEVICE = "com.dorsavik.android.orbit.delete_device";
    public static final String EXTRA_CONNECTING_NAME = "com.dorsavik.android.orbit.extra_connecting_name";
    public static final String EXTRA_DFU_PRODUCTNAME = "com.dorsavik.android.orbit.DFU_PRODUCTNAME";
    public static final String EXTRA_CONNECTING_TYPE = "com.dorsavik.android.orbit.extra_connecting_type";
    public static final String EXTRA_CONNECTING_ADDR = "com.dorsavik.android.orbit.extra_connecting_addr";
    public static final String EXTRA_CONNECTING_FIRMWARE = "com.dorsavik.android.orbit.extra_connecting_firmware";
    public static final String EXTRA_CONNECTING_HARDWARE = "com.dorsavik.android.orbit.extra_connecting_hardware";

    /**
     * getMarkStateImage compares getMarkstate() with MARK_LOST and MARK_FOUND only; MARK_NORMAL,
     * MARK_NULL or any other value gives no mark icon.
     */
    public static final int MARK_NORMAL = 0;
    public static final int MARK_LOST = 1;
    public static final int MARK_FOUND = 2;
    public static final int MARK_NULL = -1;


    public static final String BROADCAST_REQUEST_LOCATION = "com.dorsavik.android.orbit.BROADCAST_REQUEST_LOCATION";
    public static final String EXTRA_REQUEST_LOCATION = "com.dorsavik.android.orbit.EXTRA_REQUEST_LOCATION";

    public static final String BROADCAST_LOST_ADDR = "com.dorsavik.android.orbit.lost_addr";
    public static final String EXTRA_CATEGORY_TYPE = "category";

    /**
     * The methods at the end compare getConnState() with STATE_CONNECTED, STATE_CONNECTING and
     * STATE_SEARCHING, so renumbering any of these changes which icon index they return.
     */
    public static final int STATE_DFU = 1;
    public static final int STATE_DISCONNECTED = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_CONNECTED = 4;
    public static final int STATE_DISCONNECTING = 5;
    public static final int STATE_SEARCHING = 6;
    public static final int STATE_MARKLOST = 7;
    public static final int STATE_MARKCLAIM = 8;
    public static final int STATE_NETCONNECTED = 9;

    /**
     * Zero lies outside the 1 to 9 run of the STATE_ codes above, so this value can't be mistaken
     * for any of them.
     */
    public static final int STATE_REMOVE = 0;

    public static final int NET_NOTCONNECTED = -1;


    public static final int ERROR_CODE_ERROR = 104;


    public static final String EXTRA_READY_DFU = "com.dorsavik.android.orbit.extra_ready_dfu";
    public static final String EXTRA_SCAN_DEVICE_BYTYPE = "com.dorsavik.android.orbit.extra_scan_device_bytype";
    public static final String EXTRA_LOCATION_SUCCESS = "com.dorsavik.android.orbit.extra_location_success";


    /**
     * These three keys use the cube prefix, like BROADCAST_DEVICE_CONNECTED;
     * BROADCAST__STARTSCAN_ONOPEN has a double underscore in its field name that must be kept when
     * referring to it.
     */
    public static final String EXTRA_DEVICE_CONNECTED = "com.dorsavik.android.cube.extra_device_connected";
    public static final String BROADCAST__STARTSCAN_ONOPEN = "com.dorsavik.android.cube.startscan_onopen";
    public static final String EXTRA_DEVICE_DISCOVERYSERVICES = "com.dorsavik.android.cube.extra_device_discoveryservices";


    public static final int LOCKED_YOUR_ID = -101;
    public static final int VERIFY_YOUR_ID = -100;
    public static final int VERIFY_YOUR_ID_FIRST_INFO = -102;

    public static final int DEFAULT_ALARM_DELAY = 10;

    /**
     * The result codes in this file (-2 to -11, -100 to -103, -200 and -255) are distinct negative
     * numbers, so each differs from SUCCESS, which is 0, and from the others. ERROR_CODE_ERROR is
     * 104, positive.
     */
    public static final int CURR_DEVICELIST_NULL = -10;
    public static final int CURR_DEVICEID_NULL = -11;
    public static final int NULL_ERROR = -255;
    public static final int OTHER_ERROR = -200;

    public static final int EMAIL_NULL_ERROR = -2;
    public static final int EMAIL_FORMAT_ERROR = -3;
    public static final int PASSWORD_NULL_ERROR = -4;
    public static final int PASSWORD_LESS_LENGTH = -5;

    public static final int READ_COOKIE_NULL = -6;
    public static final int READ_NETMAC_NULL = -7;
    public static final int READ_LINKSTATE_NULL = -8;
    public static final int READ_LINKSTATE_ERROR = -9;
    public static final int GET_YOUR_DEVICESLIST_ERROR = -103;

    public static final int ZOON_FAR = 0x02;
    public static final int ZOON_DISABLE = 0x04;


    public static final int PASSWORDLENGTH = 6;

    public static final int SUCCESS = 0;


    public final static String BROADCAST_FCM_INFO = "com.dorsavik.android.orbit.proximity.BROADCAST_FCM_INFO"; // FCM通道
    public final static String BROADCAST_FCM_GETDEVICESLIST_STATE = "com.dorsavik.android.orbit.proximity.BROADCAST_FCM_GETDEVICESLIST_STATE";

    public static final String UNREADTICKET_ID = "un read ticket";

    public static final String restart_bluetooth_settings = "RESTART_BLUETOOTH_SETTINGS";


    /**
     * Button codes skip 3, and DEFAULT_BUTTON shares -1 with MARK_NULL and NET_NOTCONNECTED, so a
     * bare int does not show which set of codes it came from.
     */
    public static final int DEFAULT_BUTTON = -1;
    public static final int AUTOCONNECT_BUTTON = 1;
    public static final int CLOSECAMERA_BUTTON = 2;
    public static final int CLOSESAFEZOON_BUTTON = 4;
    public static final int OPENSAFEZOON_BUTTON = 5;

    public static final String BUTTON_TYPE = "buttonType";

    public static final String AUTOLOGIN = "autologin";
    public static final String ChargeReminder = "ChargeReminder";
    public static final String SafeZoneWifi = "SafeZoneWifi";
    public static final String ChargeZoneWifi = "ChargeZoneWifi";
    public static final String SafeZoneState = "SafeZoneState";
    public static final String ChargeZoneState = "ChargeZoneState";
    public static final String SeparationAlarm = "SeparationAlarm";
    public static final String SeparationAlarmDelay = "SeparationAlarmDelay";
    public static final String DOUBLEKEY_UPDATE = "DoubleKey Update";
    public static final int DEFAULT_MAP_ZOOM_LEVEL = 18;


    public static final String ORBIT_TERMSSERVICE_URL = "https://tagmaker.example/tos/";
    public static final String ORBIT_TERMSSERVICE_URL_ES = "https://tagmaker.example/toses";
    public static final String ORBIT_PRIVACY_POLICY_URL = "https://www.iubenda.com/privacy-policy/8076355";
    public static final String ORBIT_PRIVACY_POLICY_URL_ES = "https://www.iubenda.com/privacy-policy/36981083";
    public static final String FACEBOOK_ADDEMAIL = "https://www.facebook.com/help/162801153783275?helpref=faq_content";

    /**
     * Event keys here are readable phrases with spaces; two String keys are equal only if every
     * character matches, so a change in case or spacing makes a different event.
     */
    public static final String EVENTBUS_REQUEST_ADD_GEO_SAFEZOON = "request add geo safe zone";
    public static final String EVENTBUS_REQUEST_ADD_ALL_GEO_SAFEZOON = "request add all geo safe zone";

    public static final String EVENTBUS_REQUEST_DEL_GEO_SAFEZOON = "request delete geo safe zone";
    public static final String EVENTBUS_REQUEST_SET_LOCATION = "request set location";
    public static final String EVENTBUS_REQUEST_UPDATE_WIFI_SAFEZOON = "request update wifi safe zone";
    public static final String EVENTBUS_REQUEST_UPDATE_SEPERATION_ALARM_DELAY = "request update seperation alarm delay";

    public static final String EVENTBUS_REQUEST_SETTINGS_RINGTONE = "request settings ringtone";
    public static final String EVENTBUS_RESULT_SETTINGS_RINGTONE = "result settings ringtone";
    public static final String EVENTBUS_RESULT_SETTINGS_RINGTONE_VOL = "result settings ringtone vol";

    public static final String EVENTBUS_REQUEST_CHANGE_CATEGORY = "request change category";
    public static final String EVENTBUS_RESULT_CHANGE_CATEGORY = "result change category";

    public static final String EVENTBUS_REQUEST_DELETE = "request delete device";
    public static final String EVENTBUS_RESULT_DELETE = "result delete device";

    public static final String EVENTBUS_REQUEST_RENAME = "request rename orbit";
    /**
     * Its text is the field name written in capitals, unlike the readable phrases around it, so it
     * cannot be typed as a phrase like its neighbours.
     */
    public static final String EVENTBUS_REQUEST_CHANGE_NETDEVICE_TYPE = "EVENTBUS_REQUEST_CHANGE_NETDEVICE_TYPE";
    public static final String EVENTBUS_RESULT_RENAME = "result rename orbit";
    public static final String EVENTBUS_REQUEST_FCM_PUSH_PHONE = "request FCM push phone";
    public static final String EVENTBUS_REQUEST_FCM_PUSH_ZENDESK_TICKET = "request FCM push zendesk ticket";
    public static final String EVENTBUS_REQUEST_UPDATE_ZENDESK_TICKET = "request update zendesk ticket";

    public static final String EVENTBUS_REQUEST_CHANGE_RINGTONE_MAX = "request change ringtone max";
    public static final String EVENTBUS_REQUEST_CHANGE_RINGTONE_VOL = "request change ringtone vol";


    public static final String ORBIT_BUY_URL = "https://www.tagmaker.example";

    public static final String ORBIT_CUSTOMER_SUPPORT = "https://support.tagmaker.example/hc/en-us/requests/new";
    public static final String ORBIT_ADDORBIT_HELP = "https://support.tagmaker.example/hc/en-us/articles/333757041996";
    public static final String ORBIT_HOW_TO_USE_ALEXA = "https://support.tagmaker.example/hc/en-us/articles/360000707135";

    /**
     * Raw command frame of eight bytes whose first two bytes equal SOP1 and SOP2. Elements above
     * 0x7F need the (byte) cast because Java bytes are signed.
     */
    public static byte[] cmd_settings_mcu = {(byte) 0x55, (byte) 0xAA, 0x02, (byte) 0x60, 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00};

    public static final String ORBIT_MANUAL = "http://www.tagmaker.example/help";

    public static final String SZEUREKA_BLEInstall = "szeureka_bleinstall";
    public static final String SZEUREKA_BLEFirstStart = "szeureka_blefirst_start";
    public static final String SZEUREKA_Mapselect = "szeureka_map_select";

    /**
     * The five values run from 0x05 to 0x09 without gaps, so RINGTONE_n equals RINGTONE_1 + n - 1
     * for n from 1 to 5; for example RINGTONE_3 is 0x05 + 2 = 0x07.
     */
    public static final int RINGTONE_1 = 0x05;
    public static final int RINGTONE_2 = 0x06;
    public static final int RINGTONE_3 = 0x07;
    public static final int RINGTONE_4 = 0x08;
    public static final int RINGTONE_5 = 0x09;


    public static final String SZEUREKA_NOTIFI = "szeureka_notifi";
    public static final String SZEUREKA_SERVICE_KILL = "szeureka_service_kill";
    public static final String SZEUREKA_SERVICE_KILL_POP = "szeureka_service_kill_pop";
    public static final String SZEUREKA_SERVICE_KILL_POP_COUNT = "szeureka_service_kill_pop_count";


    public static final String NOONLIGHT_DIALOG_FRAGMENT = "NOONLIGHT_DIALOG_FRAGMENT";

    //光尼灯
    public static final String EVENT_NOONLIGHT_STATUS = "EVENT_NOONLIGHT_STATUS";
    public static final String EVENT_NOONLIGHT_STATUS_CHECK = "EVENT_NOONLIGHT_STATUS_CHECK";
    public static final String EVENT_OPEN_NOONLIGHT_DIALOG = "EVENT_OPEN_NOONLIGHT_DIALOG";
    public static final String EVENT_NOONLIGHT_RED_ALERT_CANCEL_SUCCESS = "EVENT_NOONLIGHT_RED_ALERT_CANCEL_SUCCESS";

    public static final String SHARE_NOONLIGHT_DEVICEID = "SHARE_NOONLIGHT_DEVICEID";
    public static final String EVENT_LEFTMENU_USER_NAME = "EVENT_LEFTMENU_USER_NAME";

    /**
     * For each of these event keys the text is the same as the field name.
     */
    public static final String EVENT_ADD_PROTECT_CONTACT_SUCCESS = "EVENT_ADD_PROTECT_CONTACT_SUCCESS";
    public static final String EVENT_CONFIRM_PROTECT_CONTACT_SUCCESS = "EVENT_CONFIRM_PROTECT_CONTACT_SUCCESS";
    public static final String EVENT_REFRESH_PROTECT_CONTACT_SUCCESS = "EVENT_REFRESH_PROTECT_CONTACT_SUCCESS";
    public static final String EVENT_PROTECT_CONTACT_UPDATE = "EVENT_PROTECT_CONTACT_UPDATE";
    public static final String EVENT_PROTECT_ALARM = "EVENT_PROTECT_ALARM";
    public static final String EVENT_PROTECT_ALERT = "EVENT_PROTECT_ALERT";
    public static final String EVENT_PROTECT_CHECK_IN_ALERT = "EVENT_PROTECT_CHECK_IN_ALERT";
    public static final String EVENT_PROTECT_NOTIFICATION = "EVENT_PROTECT_NOTIFICATION";
    public static final String EVENT_PROTECT_RED_ALERT = "EVENT_PROTECT_RED_ALERT";
    public static final String EVENT_PROTECT_YELLOW_ALERT = "EVENT_PROTECT_YELLOW_ALERT";
    public static final String EVENT_SMART_ALERT_ADD = "EVENT_SMART_ALERT_ADD";
    public static final String EVENT_SMART_ALERT_REMOVE = "EVENT_SMART_ALERT_REMOVE";

    //设备服务
    public static final ParcelUuid RTRIVR_ADV_SERVICE_UUID = ParcelUuid.fromString("0000F000-0000-1000-8000-00805f9b34fb");
    /**
     * The UUIDs in this block put a 16-bit value into the Bluetooth base UUID
     * 0000xxxx-0000-1000-8000-00805f9b34fb; 0x180F and 0x2A19 are the standard Battery Service and
     * Battery Level characteristic.
     */
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    /**
     * Each service 0xF00n in this block has a characteristic 0xF80n with the same low digit: F002
     * with F802, F00A with F80A, F00B with F80B, F003 with F803 and F004 with F804.
     */
    public static final UUID RTRIVR_SETTINGS_SERVICE_UUID = UUID.fromString("0000F002-0000-1000-8000-00805f9b34fb");
    public static final UUID RTRIVR_SETTINGS_CHARACTERISTIC_UUID = UUID.fromString("0000F802-0000-1000-8000-00805f9b34fb");
    public static final UUID VERSION_SERVICE_UUID = UUID.fromString("0000F00A-0000-1000-8000-00805f9b34fb");
    public static final UUID VERSION_CHARACTERISTIC_UUID = UUID.fromString("0000F80A-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_VERSION_SERVICE_UUID = UUID.fromString("0000F00B-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_VERSION_CHARACTERISTIC_UUID = UUID.fromString("0000F80B-0000-1000-8000-00805f9b34fb");
    public static final UUID PRODUCT_TYPE_SERVICE_UUID = UUID.fromString("0000F003-0000-1000-8000-00805f9b34fb");
    public static final UUID PRODUCT_TYPE_CHARACTERISTIC_UUID = UUID.fromString("0000F803-0000-1000-8000-00805f9b34fb");
    public static final UUID ORBIT_SERVICE_UUID = UUID.fromString("0000F004-0000-1000-8000-00805f9b34fb");
    public static final UUID ORBIT_CHARACTERISTIC_UUID = UUID.fromString("0000F804-0000-1000-8000-00805f9b34fb");

    //OTA模式
    public static final ParcelUuid OTA_ADV_SERVICE_UUID = ParcelUuid.fromString("0000FEF5-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_SERVICE_UUID = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_CHAR_UUID = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_CHAR_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor. On Android, a
     * characteristic's notifications reach the app only after this descriptor is written on the
     * device, in addition to the local setCharacteristicNotification call.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * 0x180A is the standard Device Information service; 0x2A26, 0x2A24 and 0x2A29 below are its
     * Firmware Revision, Model Number and Manufacturer Name string characteristics.
     */
    public static final UUID DIALOG_VERSION_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");

    public static final UUID DIALOG_SOFTWAREVERSION_CHARACTERISTIC_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NUMBER_CHARACTERISTIC_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    /**
     * UUID.fromString ignores the case of hex digits, so this value equals
     * DIALOG_VERSION_SERVICE_UUID, and either one finds the same service.
     */
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER_CHARACTERISTIC_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID PRODUCTTIME_CHARACTERISTIC_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    //硬件版本号
    public static final String HW_DIALOG_531_R861 = "r801-531-0x75";
    public static final String HW_DIALOG_531_R633 = "r633-531";
    public static final String HW_DIALOG_531_KEY = "orbit531";
    public static final String HW_DIALOG_V1 = "Dia_001";
    public static final String HW_NORDIC_V2 = "Nor_002";//nordic使用版本
    public static final String HW_NORDIC_V1 = "Nor_001";//nordic
    public static final String HW_DIALOG_V1_DEFAULT = "dialog semi";

    public static final int SZEUREKA_BETAAPKVERSIONCODE = 74;
    public static final int SZEUREKA_BETAAPKVERSIONCODE_2 = 75;
    public static final int SZEUREKA_BETAAPKVERSIONCODE_3 = 76;
    public static final int SZEUREKA_BETAAPKVERSIONCODE_4 = 77;

    public static final String SZEUREKA_REPORT_LOCAL_DEVICE = "szeureka_report_local_device";
    public static final String SZEUREKA_SERVICE_KILL_FLAG = "szeureka_service_kill_flag";
    public static final String SZEUREKA_NEW_DIALOG = "szeureka_new_dialog";

    //sdk版本号
    public static final int SDK_5_1 = 22;
    //sdk版本号
    public static final int SDK_6_0 = 23;
    public static final int USER_PRESENT = 6;


    //peefs内部使用
    public static final String devAddress = "devAddress";//非联网型的Mac地址


    public static byte[] cmd_read_mcusettings = {(byte) 0x55, (byte) 0xAA, 0x00, (byte) 0x60, 0x02, (byte) 0x00};

    public static byte[] cmd_mcualarm = {(byte) 0x55, (byte) 0xAA, 0x02, (byte) 0x10, 0x02, (byte) 0x00, (byte) 0x00};
    public static final byte[] cmd_read_mcubattery = {(byte) 0x55, (byte) 0xAA, 0x00, (byte) 0x40, 0x02, (byte) 0xBE};
    public static byte[] cmd_setmcu_ringtone = {(byte) 0x55, (byte) 0xAA, 0x01, (byte) 0x60, 0x03, (byte) 0x05, (byte) 0x00};
    public static byte[] cmd_setmcu_dfumode = {(byte) 0x55, (byte) 0xAA, 0x00, (byte) 0x30, 0x07, (byte) 0x00};
    public static byte[] cmd_setmcu_alarmdelay = {(byte) 0x55, (byte) 0xAA, 0x01, (byte) 0x40, 0x04, (byte) 0x05, (byte) 0x00};
    public static byte[] cmd_setmcu_ringtoneVol = {(byte) 0x55, (byte) 0xAA, 0x01, (byte) 0x40, 0x06, (byte) 0x05, (byte) 0x00};
    /**
     * Written in hex, 0x85 is 133 in decimal; it is a plain int field, not final.
     */
    public static int GATT_ERRORCODE = 0x85;


    //Rssi变化图片集合
    public static final int[] RssiStateImage = {
            R.drawable.disconnect_level,
            R.drawable.connecting_level,
            R.drawable.rssi_level_1,
            R.drawable.rssi_level_2,
            R.drawable.rssi_level_3,
            R.drawable.rssi_level_4,
            R.drawable.rssi_level_5,
            R.drawable.rssi_level_6,
            R.drawable.rssi_level_7,
            R.drawable.rssi_level_8,
            R.drawable.rssi_level_9,
            R.drawable.rssi_level_10,
    };


    /**
     * Eleven entries, indexes 0 to 10, which covers every non-negative value getBattaryLevel can
     * return; its -1 result must be checked first, because indexing with -1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] BatteryStateImage = {
            R.drawable.battery_icon_1,
            R.drawable.battery_icon_3,
            R.drawable.battery_icon_5,
            R.drawable.battery_icon_7,
            R.drawable.battery_icon_9,
            R.drawable.battery_icon_11,
            R.drawable.battery_icon_13,
            R.drawable.battery_icon_15,
            R.drawable.battery_icon_17,
            R.drawable.battery_icon_19,
            R.drawable.battery_icon_20,
    };


    /**
     * Two entries: getMarkStateImage returns 0 for the first, 1 for the second, or -1 when neither
     * applies.
     */
    public static final int[] MarkStateImage = {
            R.drawable.icon_lost,
            R.drawable.icon_found,


    };


    //设备类型
    public static final String ORBIT_KEY = "Key";
    public static final String ORBIT_WALLET = "Wallet";
    public static final String ORBIT_STDUPONT_LIGHTER = "Lighter";

    public static final String ORBIT_PROTECT = "Protect";
    public static final String ORBIT_RENAULT_FINDER = "Renault Finder";
    public static final String ORBIT_STC_TRRACKER = "STC Tracker";
    public static final String ORBIT_STDUPONT_LIGHTER_2 = "S.T.Dupont Lighter";
    public static final String ORBIT_STICK_ON = "Stick-On";
    public static final String ORBIT_POWERBANK = "PowerBank";
    public static final String ORBIT_GLASSES = "Glasses";
    public static final String ORBIT_CARD = "Card";

    /**
     * 0x1804 and 0x2A07 are the standard Tx Power service and Tx Power Level characteristic;
     * 0x1802 and 0x2A06 below are the standard Immediate Alert service and Alert Level
     * characteristic.
     */
    public static final UUID ALARMDELAY_SERVICE_UUID = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    public static final UUID ALARMDELAY_CHARACTERISTIC_UUID = UUID.fromString("00002A07-0000-1000-8000-00805f9b34fb");
    public static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static final UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");


    // 电量等级(BatteryStateImage 下标), 未连接或无法识别时返回 -1
    public static int getBattaryLevel(BleConnStateData data) {
        // data must not be null, since this first call on it would throw NullPointerException.
        // Connection is checked before product type, so a Key at 95% that is in STATE_DISCONNECTED
        // still gets -1.
        if (data.getConnState() != STATE_CONNECTED) {
            return -1;
        }
        // Each type test calls equals on the constant, not on productType, so a null
        // getProductType() matches nothing and falls through to the final -1 instead of throwing.
        String productType = data.getProductType();
        int percent = data.getBattayrPercent();

        // For these five types the value is treated as a percentage, with steps that narrow near
        // the top: 0 to 39 gives 0, 40 to 49 gives 1, 50 to 57 gives 2, and then steps of four to
        // six points up to 90 and above, which gives 10. For example, 80 fails >= 82 and passes >=
        // 78, so the index is 7.
        if (ORBIT_KEY.equals(productType) || ORBIT_STICK_ON.equals(productType)
                || ORBIT_STC_TRRACKER.equals(productType) || ORBIT_RENAULT_FINDER.equals(productType)
                || ORBIT_PROTECT.equals(productType)) {
            // The tests must stay in descending order, because each returns at the first threshold
            // met; moving a lower threshold up would catch higher percentages too.
            if (percent >= 90) {
                return 10;
            }
            if (percent >= 86) {
                return 9;
            }
            if (percent >= 82) {
                return 8;
            }
            if (percent >= 78) {
                return 7;
            }
            if (percent >= 74) {
                return 6;
            }
            if (percent >= 69) {
                return 5;
            }
            if (percent >= 64) {
                return 4;
            }
            if (percent >= 58) {
                return 3;
            }
            if (percent >= 50) {
                return 2;
            }
            if (percent >= 40) {
                return 1;
            }
            if (percent >= 0) {
                return 0;
            }
            // Reached only when the percent is negative.
            return -1;
        }

        // Glasses and Card use their own scale, tested from low to high: below 15 gives 0, and
        // then bands of about eight points follow. Because < and <= are mixed, 31 to 39 give 3 and
        // 40 to 47 give 4. For example, 60 fails <= 55 and passes <= 63, so the index is 6.
        if (ORBIT_GLASSES.equals(productType) || ORBIT_CARD.equals(productType)) {
            // A negative percent has to be rejected first; otherwise the < 15 test would turn, for
            // example, -5 into index 0.
            if (percent < 0) {
                return -1;
            }
            if (percent < 15) {
                return 0;
            }
            if (percent < 23) {
                return 1;
            }
            if (percent < 31) {
                return 2;
            }
            if (percent <= 39) {
                return 3;
            }
            if (percent <= 47) {
                return 4;
            }
            if (percent <= 55) {
                return 5;
            }
            if (percent <= 63) {
                return 6;
            }
            if (percent <= 72) {
                return 7;
            }
            if (percent <= 81) {
                return 8;
            }
            if (percent <= 90) {
                return 9;
            }
            // Covers 91 and above, including any value over 100.
            return 10;
        }

        // 这些设备上报的电量已是 0~10 的等级
        if (ORBIT_WALLET.equals(productType) || ORBIT_POWERBANK.equals(productType)
                || ORBIT_STDUPONT_LIGHTER.equals(productType)) {
            // A negative value gives -1, and anything from 10 up is capped at 10, so 7 returns 7
            // and 15 returns 10; the result always fits BatteryStateImage.
            if (percent < 0) {
                return -1;
            }
            if (percent >= 10) {
                return 10;
            }
            return percent;
        }

        // Reached by any product type outside the three lists, such as ORBIT_STDUPONT_LIGHTER_2 or
        // a null type.
        return -1;
    }

    // MarkStateImage 下标, 仅对未连接的联网设备显示丢失/找到标记
    public static int getMarkStateImage(BleConnStateData data) {
        // The checks run in this order: connection, then getIsNetMac(), then the mark. For
        // example, a device with getIsNetMac() equal to 1, in STATE_DISCONNECTED and marked
        // MARK_LOST, gives 0; the same device in STATE_CONNECTED gives -1.
        if (data.getConnState() == STATE_CONNECTED) {
            return -1;
        }
        // Only exactly 0 counts as not networked; any other value, a negative one included, goes
        // on to the mark checks.
        if (data.getIsNetMac() == 0) {
            return -1;
        }
        if (data.getMarkstate() == MARK_LOST) {
            return 0;
        }
        if (data.getMarkstate() == MARK_FOUND) {
            return 1;
        }
        // MARK_NORMAL, MARK_NULL and any other mark value end here.
        return -1;
    }

    // RssiStateImage 下标
    public static int getRssiLevel(BleConnStateData data) {
        // For a connected device, getRssiValue() is sorted into bands of 10 starting at index 2,
        // because indexes 0 and 1 of RssiStateImage hold the two entries before rssi_level_1. For
        // example, 35 fails < 30 and passes < 40, giving 5, which is rssi_level_4; a value of 90
        // or more gives 11, the last of the twelve entries.
        if (data.getConnState() == STATE_CONNECTED) {
            int rssi = data.getRssiValue();
            // Any value below 10, negative ones included, gives 2, so the lowest band has no lower
            // bound.
            if (rssi < 10) {
                return 2;
            }
            if (rssi < 20) {
                return 3;
            }
            if (rssi < 30) {
                return 4;
            }
            if (rssi < 40) {
                return 5;
            }
            if (rssi < 50) {
                return 6;
            }
            if (rssi < 60) {
                return 7;
            }
            if (rssi < 70) {
                return 8;
            }
            if (rssi < 80) {
                return 9;
            }
            if (rssi < 90) {
                return 10;
            }
            return 11;
        }
        // A device that is connecting or searching gets 0, the first entry of RssiStateImage,
        // without reading its rssi value.
        if (data.getConnState() == STATE_CONNECTING || data.getConnState() == STATE_SEARCHING) {
            return 0;
        }
        // A device that is not connected, connecting or searching still gets index 0 when
        // getIsPhoneNear() is positive; a zero or negative value falls through to -1, meaning no
        // image.
        if (data.getIsPhoneNear() > 0) {
            return 0;
        }
        return -1;
    }

}
