/*
 * Wraps Android runtime permission checks, requests and result handling around fixed permission
 * groups for app start, camera, media, storage and location. The check methods test each entry of
 * a group with checkCallingOrSelfPermission, and several of them pick the group by SDK level. The
 * request methods use getNoGrantedPermission to split a group into missing permissions with and
 * without a rationale flag. They then send one ActivityCompat request under a request code, or
 * call PermissionGrant at once when nothing is missing. The activity forwards its result to
 * requestPermissionsResult, which routes by that code and either calls the grant back or offers a
 * dialog leading to the app's settings page. Two pieces of static state link separate calls:
 * showSettingsOnDenial, set before an app-start request and read when its result arrives, and the
 * result array filled by checkOpenAppPermissionNew and read by checkAppPermissionDeny.
 */
package com.dorsavik.android.orbit.runtimepermissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.ui.SelfNoTitleDoubleButtonDialog;
import com.dorsavik.android.orbit.utility.LogUtils;
import com.dorsavik.android.orbit.utility.SharedPrefsStrListUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so the mutable fields below are shared by all callers in the process and
 * keep their values between calls.
 */
public class PermissionUtils {

    /**
     * Record_Audio的requestCode
     */
    public static final int CODE_RECORD_AUDIO = 0;

    /**
     * Get_Accounts的requestCode
     */
    public static final int CODE_GET_ACCOUNTS = 1;

    /**
     * Read_Phone_State的requestCode
     */
    public static final int CODE_READ_PHONE_STATE = 2;

    /**
     * Call_Phone的requestCode
     */
    public static final int CODE_CALL_PHONE = 3;

    /**
     * Camera的requestCode
     */
    public static final int CODE_CAMERA = 4;

    /**
     * Access_Fine_Location的requestCode
     */
    public static final int CODE_ACCESS_FINE_LOCATION = 5;

    /**
     * Access_Coarse_Location的requestCode
     */
    public static final int CODE_ACCESS_COARSE_LOCATION = 6;

    /**
     * Read_External_Storage的requestCode
     */
    public static final int CODE_READ_EXTERNAL_STORAGE = 7;

    /**
     * Write_External_Storage的requestCode
     */
    public static final int CODE_WRITE_EXTERNAL_STORAGE = 8;

    /**
     * Access_Background_Location的requestCode
     */
    public static final int CODE_ACCESS_BACKGROUND_LOCATION = 9;

    /**
     * Codes for the grouped requests. requestPermissionsResult routes these three to their own
     * handlers, and treats any other code as a single-permission request sent by
     * requestPermission.
     */
    public static final int CODE_OPEN_APP_PERMISSION = 98;
    public static final int CODE_OPEN_CAMERA_PERMISSION = 99;
    public static final int CODE_MULTI_PERMISSION = 100;

    /**
     * Read only on API 29 and above, by handleOpenAppPermissionResult, to decide whether a denied
     * app-start request shows the settings dialog. OpenAppRequestPermissionsAPI29 rewrites it
     * before each request it sends, and the initial true holds until the first such call.
     */
    public static boolean showSettingsOnDenial = true;


    /**
     * Record_Audio权限
     */
    public static final String PERMISSION_RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;

    /**
     * Get_Accounts权限
     */
    public static final String PERMISSION_GET_ACCOUNTS = Manifest.permission.GET_ACCOUNTS;

    /**
     * Read_Phone_State权限
     */
    public static final String PERMISSION_READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;

    /**
     * Call_Phone权限
     */
    public static final String PERMISSION_CALL_PHONE = Manifest.permission.CALL_PHONE;

    /**
     * Camera权限
     */
    public static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;

    /**
     * Access_Fine_Location权限
     */
    public static final String PERMISSION_ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Access_Coarse_Location权限
     */
    public static final String PERMISSION_ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

    /**
     * Read_External_Storage权限
     */
    public static final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Write_External_Storage权限
     */
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Access_Background_Location权限
     */
    public static final String PERMISSION_ACCESS_BACKGROUND_LOCATION = Manifest.permission.ACCESS_BACKGROUND_LOCATION;


    private static final String LOG_TAG = "PermissionUtils";

    /**
     * Location pair requested at app start below API 29. It is also the group behind
     * checkOpenNBPermission and the below-Q branch of checkOpenAppPermission.
     */
    public static final String[] openAppRequestPermissionsArray = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * App-start group for API 29 and above. Its order of fine, coarse, background fixes the slot
     * indices that checkOpenAppPermissionNew writes into
     * openAppRequestPermissionsArrayAPI29Result.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static final String[] openAppRequestPermissionsArrayAPI29 = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    /**
     * Extends the API 29 group with the Bluetooth connect and scan permissions, named by literal
     * strings instead of Manifest constants.
     */
    public static final String[] openAppRequestPermissionsArrayAPI30 = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_SCAN"
    };

    /**
     * Last raw status per entry of the app-start group, written by checkOpenAppPermissionNew and
     * read by checkAppPermissionDeny. It starts all granted, so checkAppPermissionDeny returns
     * false until a check has run; below Q only slots 0 and 1 are written and read.
     */
    public static int[] openAppRequestPermissionsArrayAPI29Result = new int[]{
            PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED
    };

    /**
     * Five slots, one per entry of openAppRequestPermissionsArrayAPI30, all starting as granted.
     */
    public static int[] openAppRequestPermissionsArrayAPI30Result = new int[]{
            PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED
    };

    /**
     * Group that checkMultiPermission tests below API 29.
     */
    public static final String[] openMultiRequestPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };


    /**
     * Group that checkMultiPermission tests on API 29 and above: the three location permissions
     * plus read and write storage.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static final String[] allPermissionsApi29 = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE

    };

    /**
     * Storage pair tested by checkOpenReadWriteExternalPermission.
     */
    private static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * Camera group that checkOpenCameraPermission uses below SDK 33; all four entries must be
     * granted.
     */
    public static final String[] API30openCameraRequestPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * Camera group for SDK 33 and above, where READ_MEDIA_IMAGES takes the place of the two
     * storage permissions.
     */
    public static final String[] openCameraRequestPermissions31 = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES
    };

    /**
     * Camera and audio only, with no media or storage access, for checkOpenOnlyCameraPermission.
     */
    public static final String[] openOnlyCameraRequestPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Storage pair for checkOpenOnlyMediaPermission; same content as storagePermissions.
     */
    public static final String[] openOnlyMediaRequestPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * True only if both camera and audio are granted. The loop visits every entry instead of
     * stopping at the first denial, which gives the same result.
     */
    public static boolean checkOpenOnlyCameraPermission(Context context) {
        boolean check = true;
        for (int i = 0; i < openOnlyCameraRequestPermissions.length; i++) {
            if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(openOnlyCameraRequestPermissions[i])) {
                check = false;
            }
        }
        return check;
    }

    /**
     * Same all-granted test over the read and write storage pair, equal in effect to
     * checkOpenReadWriteExternalPermission.
     */
    public static boolean checkOpenOnlyMediaPermission(Context context) {
        boolean check = true;
        for (int i = 0; i < openOnlyMediaRequestPermissions.length; i++) {
            if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(openOnlyMediaRequestPermissions[i])) {
                check = false;
            }
        }
        return check;
    }

    /**
     * Tests only the fine and coarse location pair on every SDK level, unlike
     * checkOpenAppPermission, which adds background location from API 29.
     */
    public static boolean checkOpenNBPermission(Context context) {
        boolean check = true;
        for (int i = 0; i < openAppRequestPermissionsArray.length; i++) {
            if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(openAppRequestPermissionsArray[i])) {
                check = false;
            }
        }
        return check;
    }


    public static boolean checkOpenCameraPermission(Context context) {
        boolean check = true;
        // Below API 33 the camera check includes read and write external storage. From 33 it
        // checks READ_MEDIA_IMAGES instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            for (int i = 0; i < API30openCameraRequestPermissions.length; i++) {
                if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(API30openCameraRequestPermissions[i])) {
                    check = false;
                }
            }
        } else {
            for (int i = 0; i < openCameraRequestPermissions31.length; i++) {
                if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(openCameraRequestPermissions31[i])) {
                    check = false;
                }
            }
        }
        return check;
    }

    /**
     * Example: on API 29 with fine and coarse granted but background not granted, the second loop
     * sets check to false and the method returns false; below Q the same device state would return
     * true.
     */
    public static boolean checkOpenAppPermission(Context context) {
        boolean check = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            for (int i = 0; i < openAppRequestPermissionsArray.length; i++) {
                if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(openAppRequestPermissionsArray[i])) {
                    check = false;
                }
            }
        } else {
            for (int i = 0; i < openAppRequestPermissionsArrayAPI29.length; i++) {
                if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(openAppRequestPermissionsArrayAPI29[i])) {
                    check = false;
                }
            }
        }
        return check;
    }

    /**
     * Same boolean result as checkOpenAppPermission, but also caches each raw status by index.
     * Call it before checkAppPermissionDeny so that method sees current values.
     */
    public static boolean checkOpenAppPermissionNew(Context context) {
        boolean check = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            for (int i = 0; i < openAppRequestPermissionsArray.length; i++) {
                int ret = context.checkCallingOrSelfPermission(openAppRequestPermissionsArray[i]);
                if (PackageManager.PERMISSION_GRANTED != ret) {
                    check = false;
                }
                // Slot i mirrors entry i of the group just checked, so slots 0 and 1 hold fine and
                // coarse location in both branches, and slot 2 holds background location only from
                // API 29 on.
                openAppRequestPermissionsArrayAPI29Result[i] = ret;
            }
        } else {
            for (int i = 0; i < openAppRequestPermissionsArrayAPI29.length; i++) {
                int ret = context.checkCallingOrSelfPermission(openAppRequestPermissionsArrayAPI29[i]);
                LogUtils.i(LOG_TAG, "checkOpenAppPermission " + ret);
                if (PackageManager.PERMISSION_GRANTED != ret) {
                    check = false;
                }
                openAppRequestPermissionsArrayAPI29Result[i] = ret;
            }
        }
        return check;
    }

    /**
     * Reads the cached statuses, not the system, so it reflects the last checkOpenAppPermissionNew
     * call. It returns true if any slot relevant to this SDK level holds PERMISSION_DENIED: two
     * slots below Q, three from Q on.
     */
    public static boolean checkAppPermissionDeny() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (openAppRequestPermissionsArrayAPI29Result[0] == PackageManager.PERMISSION_DENIED
                    || openAppRequestPermissionsArrayAPI29Result[1] == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        } else {
            if (openAppRequestPermissionsArrayAPI29Result[0] == PackageManager.PERMISSION_DENIED
                    || openAppRequestPermissionsArrayAPI29Result[1] == PackageManager.PERMISSION_DENIED
                    || openAppRequestPermissionsArrayAPI29Result[2] == PackageManager.PERMISSION_DENIED
            ) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only if both read and write external storage are granted.
     */
    public static boolean checkOpenReadWriteExternalPermission(Context context) {
        boolean check = true;
        for (int i = 0; i < storagePermissions.length; i++) {
            if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(storagePermissions[i])) {
                check = false;
            }
        }
        return check;
    }


    /**
     * Single-permission test; true only when the status equals PERMISSION_GRANTED.
     */
    public static boolean checkPermission(Context context, String permission) {
        return PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(permission);
    }

    /**
     * Below Q it needs fine and coarse location. From Q it needs all five entries of
     * allPermissionsApi29, so a missing background location or storage permission alone makes it
     * false.
     */
    public static boolean checkMultiPermission(Context context) {
        boolean check = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            for (int i = 0; i < openMultiRequestPermissions.length; i++) {
                if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(openMultiRequestPermissions[i])) {
                    check = false;
                }
            }
        } else {
            for (int i = 0; i < allPermissionsApi29.length; i++) {
                if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(allPermissionsApi29[i])) {
                    check = false;
                }
            }
        }
        return check;
    }

    /**
     * Callback used by the request helpers and by requestPermissionsResult. It receives the code
     * the grant belongs to: one of the three group codes, or the single-permission index passed to
     * requestPermission.
     */
    public interface PermissionGrant {
        /**
         * Callback when permission request has been approval. It includes
         * request success and user actively grant permissions. You need to
         * overwrite the same name method in subclass if you want to handle
         * permission request approval event.
         *
         * @param requestCode request permissions requestCode
         */
        void onPermissionGranted(int requestCode);
    }

    /**
     * 一次申请多个权限，已被拒绝过的定位或存储权限先弹框提示再申请
     *
     * @param permissions           权限集
     * @param grant                 权限已全部授予时的回调
     */
    public static void requestMultiPermissions(final Activity activity, final String[] permissions,
                                               PermissionGrant grant) {

        // Two passes with opposite flags split the missing permissions, so each missing permission
        // lands in exactly one of the two lists and granted ones in neither.
        final List<String> permissionsList = getNoGrantedPermission(activity, permissions, false);
        final List<String> rationalePermissions = getNoGrantedPermission(activity, permissions, true);

        //申请没有申请过的权限
        // 如果返回null，就表示有那些传入的权限是无效的
        if (permissionsList != null && rationalePermissions != null) {
            // Missing permissions without a rationale flag are requested first, and flagged ones
            // wait for a later call once this list is empty. Example: fine location never asked
            // and storage denied once requests only fine location now.
            if (permissionsList.size() > 0) {
                ActivityCompat.requestPermissions(activity,
                        permissionsList.toArray(new String[permissionsList.size()]), CODE_MULTI_PERMISSION);
            } else if (rationalePermissions.size() > 0) {
                //提示用户因为定位与存储权限被拒绝，功能无法正常使用
                if (rationalePermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                        || rationalePermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
                        || rationalePermissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                ) {
                    // Location takes precedence over storage. If any location permission has a
                    // rationale flag, this dialog is shown, and Yes re-requests the whole
                    // rationale list, storage entries included.
                    final SelfNoTitleDoubleButtonDialog dialog = new SelfNoTitleDoubleButtonDialog(activity);
                    dialog.setMessage(R.string.please_open_location_permission);
                    dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            dialog.dismiss();
                            // The result of this request arrives under CODE_MULTI_PERMISSION, so
                            // requestPermissionsResult hands it to handleMultiPermissionResult.
                            ActivityCompat.requestPermissions(activity,
                                    rationalePermissions.toArray(new String[rationalePermissions.size()]),
                                    CODE_MULTI_PERMISSION);

                        }
                    });
                    dialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick() {
                            // Cancel only closes the dialog; no request is sent and grant is not
                            // called.
                            dialog.dismiss();
                        }
                    });
                    dialog.show();


                } else if (rationalePermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
                        || rationalePermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ) {
                    // Reached only when no location permission has a rationale flag. If the
                    // rationale list holds neither location nor storage permissions, no dialog,
                    // request or callback follows.
                    final SelfNoTitleDoubleButtonDialog dialog = new SelfNoTitleDoubleButtonDialog(activity);
                    dialog.setMessage(R.string.please_open_external_permission);
                    dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(activity,
                                    rationalePermissions.toArray(new String[rationalePermissions.size()]),
                                    CODE_MULTI_PERMISSION);

                        }
                    });
                    dialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                }
            } else {
                // Reached when both lists are empty, meaning every permission is granted or the
                // array was empty; the callback then runs synchronously inside this call.
                grant.onPermissionGranted(CODE_MULTI_PERMISSION);
            }
        }
    }

    /**
     * 获取权限集中需要申请权限的列表
     *
     * @param permissions           权限集
     * @param shouldRationale       true 需要解释的权限， false 不需要解释的权限
     * @return                      需要申请的权限列表
     */
    public static ArrayList<String> getNoGrantedPermission(Activity activity, String[] permissions,
                                                           boolean shouldRationale) {

        // Returns a new list in the order of permissions. With shouldRationale true it keeps
        // missing entries for which the system asks for a rationale, and with false the other
        // missing ones.
        ArrayList<String> permissionsList = new ArrayList<>();

        for (int i = 0, size = permissions.length; i < size; i++) {
            // Starts at -1, the value of PERMISSION_DENIED; it is either overwritten by the check
            // or the method returns before reading it.
            int permissionCheck = -1;
            String requestPermission = permissions[i];
            try {
                //校验是否已被授予该权限
                permissionCheck = ContextCompat.checkSelfPermission(activity, requestPermission);
            } catch (RuntimeException e) {
                Toast.makeText(activity, "please open those permission", Toast.LENGTH_SHORT).show();
                LogUtils.e(LOG_TAG, "RuntimeException:" + e.getMessage());
                // Null, not an empty list, signals failure, and each caller in this class then
                // does nothing further; the toast is the only feedback the user gets.
                return null;
            }

            // 没有被授予
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                // The rationale call is true for a permission the user denied but can still be
                // asked about. It is false both for one never requested and for one the system no
                // longer prompts for, so those two cases share the false list.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requestPermission)) {

                    LogUtils.d(LOG_TAG, "shouldShowRequestPermissionRationale if");
                    if (shouldRationale) {
                        //需要解释一波
                        permissionsList.add(requestPermission);
                    }
                } else {
                    if (!shouldRationale) {
                        permissionsList.add(requestPermission);
                    }
                    LogUtils.d(LOG_TAG, "shouldShowRequestPermissionRationale else");

                }
            }
        }
        return permissionsList;
    }

    /**
     * 申请打开应用所需的权限
     *
     * @param permissions           权限集
     * @param grant                 权限已全部授予时的回调
     */
    public static void OpenAppRequestPermissions(final Activity activity, final String[] permissions,
                                                 PermissionGrant grant) {

        // Unlike requestMultiPermissions, the rationale list is requested directly with no
        // explanation dialog, and every outcome reports under CODE_OPEN_APP_PERMISSION.
        final List<String> permissionsList = getNoGrantedPermission(activity, permissions, false);
        final List<String> rationalePermissions = getNoGrantedPermission(activity, permissions, true);

        //申请没有申请过的权限
        // 如果返回null，就表示有那些传入的权限是无效的

        if (permissionsList != null && rationalePermissions != null) {
            // Only one list is requested per call; rationale entries wait until the no-rationale
            // list is empty.
            if (permissionsList.size() > 0) {
                ActivityCompat.requestPermissions(activity,
                        permissionsList.toArray(new String[permissionsList.size()]), CODE_OPEN_APP_PERMISSION);
            } else if (rationalePermissions.size() > 0) {
                ActivityCompat.requestPermissions(activity,
                        rationalePermissions.toArray(new String[rationalePermissions.size()]), CODE_OPEN_APP_PERMISSION);
            } else {
                grant.onPermissionGranted(CODE_OPEN_APP_PERMISSION);
            }

        }
    }

    /**
     * 申请打开应用所需的权限（API 29 及以上），并记录被拒绝时是否需要弹出设置提示
     *
     * @param permissions           权限集
     * @param grant                 权限已全部授予时的回调
     */
    public static void OpenAppRequestPermissionsAPI29(final Activity activity, final String[] permissions,
                                                      PermissionGrant grant) {

        final List<String> permissionsList = getNoGrantedPermission(activity, permissions, false);
        final List<String> shouldRationalePermissionsList = getNoGrantedPermission(activity, permissions, true);

        //申请没有申请过的权限
        // 如果返回null，就表示有那些传入的权限是无效的

        if (permissionsList != null && shouldRationalePermissionsList != null) {
            for (int i = 0; i < permissionsList.size(); i++) {
                LogUtils.i(LOG_TAG, "openSettingActivityAPI29 permissionsList: " + permissionsList.get(i));
            }

            for (int i = 0; i < shouldRationalePermissionsList.size(); i++) {
                LogUtils.i(LOG_TAG, "openSettingActivityAPI29 shouldRationalePermissionsList: " + shouldRationalePermissionsList.get(i));
            }

            LogUtils.i(LOG_TAG, "openSettingActivityAPI29 ready");
            // Reset first, so the all-granted branch below leaves false behind.
            showSettingsOnDenial = false;
            if (permissionsList.size() > 0) {
                // With the three-entry API 29 group, size 3 means all three are missing with no
                // rationale flag. Example: 3 missing gives true, 2 gives false, 1 gives true.
                // handleOpenAppPermissionResult reads the value when the answer comes back.
                if (permissionsList.size() == 3) {
                    showSettingsOnDenial = true;
                } else if (permissionsList.size() >= 2) {
                    showSettingsOnDenial = false;
                } else {
                    showSettingsOnDenial = true;
                }
                LogUtils.i(LOG_TAG, "openSettingActivityAPI29 ready > 0   " + permissionsList.size());
                ActivityCompat.requestPermissions(activity,
                        permissionsList.toArray(new String[permissionsList.size()]), CODE_OPEN_APP_PERMISSION);
            } else if (shouldRationalePermissionsList.size() > 0) {
                if (shouldRationalePermissionsList.size() > 1) {
                    showSettingsOnDenial = true;
                } else {
                    showSettingsOnDenial = false;
                }
                showSettingsOnDenial = false;
                LogUtils.i(LOG_TAG, "openSettingActivityAPI29 ready > 2  " + shouldRationalePermissionsList.size());
                // After this branch showSettingsOnDenial is always false, so a denial answered here shows no
                // settings dialog on API 29 and above.
                ActivityCompat.requestPermissions(activity,
                        shouldRationalePermissionsList.toArray(new String[shouldRationalePermissionsList.size()]), CODE_OPEN_APP_PERMISSION);
            } else {
                LogUtils.i(LOG_TAG, "openSettingActivityAPI29 ready > 3");

                // Runs only when no entry is missing; showSettingsOnDenial stays false from the
                // reset above.
                grant.onPermissionGranted(CODE_OPEN_APP_PERMISSION);
            }

        }
    }

    /**
     * 申请打开相机所需的权限
     *
     * @param permissions           权限集
     * @param grant                 权限已全部授予时的回调
     */
    public static void OpenCameraRequestPermissions(final Activity activity, final String[] permissions,
                                                    PermissionGrant grant) {

        // Same flow as OpenAppRequestPermissions, under CODE_OPEN_CAMERA_PERMISSION. That result
        // goes to handleOpenCameraPermissionResult, which shows a settings dialog on any denial.
        final List<String> permissionsList = getNoGrantedPermission(activity, permissions, false);
        final List<String> rationalePermissions = getNoGrantedPermission(activity, permissions, true);

        //申请没有申请过的权限
        // 如果返回null，就表示有那些传入的权限是无效的

        if (permissionsList != null && rationalePermissions != null) {
            if (permissionsList.size() > 0) {
                ActivityCompat.requestPermissions(activity,
                        permissionsList.toArray(new String[permissionsList.size()]), CODE_OPEN_CAMERA_PERMISSION);
            } else if (rationalePermissions.size() > 0) {
                ActivityCompat.requestPermissions(activity,
                        rationalePermissions.toArray(new String[rationalePermissions.size()]), CODE_OPEN_CAMERA_PERMISSION);

            } else {
                grant.onPermissionGranted(CODE_OPEN_CAMERA_PERMISSION);
            }

        }
    }

    /**
     * 申请权限
     * @param activity 上下文管理
     * @param permissions 权限集
     * @param requestCode 某权限在权限中位置
     */
    public static void requestPermission(final Activity activity, final String[] permissions,
                                           final int requestCode, PermissionGrant grant) {
        // A null activity returns silently without calling grant.
        if (activity == null) {
            return;
        }
        LogUtils.i(LOG_TAG, "requestPermissiona requestCode:" + requestCode);

        // 判断 请求码 的合法性
        if (requestCode < 0|| requestCode>=permissions.length) {
            LogUtils.i(LOG_TAG, "requestPermissiona illegal requestCode:" + requestCode);
            return;
        }

        // requestCode doubles as the index into permissions, so callers pass arrays ordered to
        // match the CODE_ constants. For example, requestCode 4 (CODE_CAMERA) requests
        // permissions[4]; codes outside 0 to length minus 1 were logged and dropped above.
        final String requestPermission = permissions[requestCode];

        //校验是否已被授予该权限
        int checkSelfPermission = -1;
        try {
            // A RuntimeException here ends the call with a toast and no request or callback.
            checkSelfPermission = ContextCompat.checkSelfPermission(activity, requestPermission);
        } catch (RuntimeException e) {
            Toast.makeText(activity, "please open this permission", Toast.LENGTH_SHORT).show();
            LogUtils.e(LOG_TAG, "RuntimeException:" + e.getMessage());
            return;
        }

        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            LogUtils.i(LOG_TAG, "ActivityCompat.checkSelfPermission != PackageManager.PERMISSION_GRANTED");

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requestPermission)) {
                LogUtils.i(LOG_TAG, "requestPermission shouldShowRequestPermissionRationale");
                // The dialog text comes from R.array.permissions at the same index, so that
                // resource needs an entry for every requestCode used.
                showRationaleDialog(activity, requestCode, requestPermission);


            } else {
                LogUtils.d(LOG_TAG, "requestCameraPermission else");

                // The answer comes back under requestCode itself, which requestPermissionsResult
                // handles in its fallback branch unless it equals one of the three group codes.
                ActivityCompat.requestPermissions(activity, new String[]{requestPermission}, requestCode);
            }
        } else {
            LogUtils.d(LOG_TAG, "ActivityCompat.checkSelfPermission ==== PackageManager.PERMISSION_GRANTED");
            Toast.makeText(activity, "opened:" + permissions[requestCode], Toast.LENGTH_SHORT).show();
            // Already granted: the callback runs immediately with the same requestCode.
            grant.onPermissionGranted(requestCode);
        }
    }

    /**
     * Explains one permission using the entry of R.array.permissions at requestCode. Yes sends the
     * single request under that code; Cancel only closes the dialog, without a callback.
     */
    private static void showRationaleDialog(final Activity activity, final int requestCode, final String requestPermission) {

        Resources resources = activity.getResources();
        final String[] permissionTips = resources.getStringArray(R.array.permissions);

        final SelfNoTitleDoubleButtonDialog dialog = new SelfNoTitleDoubleButtonDialog(activity);
        dialog.setMessage("Rationale: " + permissionTips[requestCode]);
        dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                ActivityCompat.requestPermissions(activity, new String[]{requestPermission}, requestCode);
            }
        });
        dialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Offers the system app-details screen for this package. Yes opens it with an
     * ACTION_APPLICATION_DETAILS_SETTINGS intent and a package URI built from the activity's
     * package name; Cancel counts the refusal.
     */
    private static void showSettingsDialog(final Activity activity, String tips) {

        final SelfNoTitleDoubleButtonDialog dialog = new SelfNoTitleDoubleButtonDialog(activity);
        dialog.setMessage(tips);
        dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                //使用含有ApplicationSettings的intent跳转到应用设置界面
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                LogUtils.d(LOG_TAG, "getPackageName(): " + activity.getPackageName());
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            }
        });
        dialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                dialog.dismiss();
                // Cancel increments a counter read with default 0, so the first cancel stores 1,
                // the next 2; the count is kept through SharedPrefsStrListUtil under a fixed key.
                int cameraPermissionCancel = SharedPrefsStrListUtil.getIntValue(activity.getBaseContext(),
                        "com.blueskyhomesales.cube.CAMERA_CANCEL_PERMISSION", 0);
                cameraPermissionCancel ++;
                SharedPrefsStrListUtil.putIntValue(activity.getBaseContext(), "com.blueskyhomesales.cube.CAMERA_CANCEL_PERMISSION", cameraPermissionCancel);

            }
        });
        dialog.show();
    }


    /**
     * Public counterpart that opens the app-details settings screen at once, with no confirmation
     * dialog and no cancel counter.
     */
    public static void openSettingActivityAPI29(Activity activity) {
        //使用含有ApplicationSettings的intent跳转到应用设置界面
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        LogUtils.d(LOG_TAG, "getPackageName(): " + activity.getPackageName());
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);

    }

    /**
     * Public twin of showSettingsDialog, with the same Yes and Cancel behavior, including the
     * cancel counter under the same key.
     */
    public static void openSettingActivityAPI29(final Activity activity, String tips) {
        final SelfNoTitleDoubleButtonDialog dialog = new SelfNoTitleDoubleButtonDialog(activity);
        dialog.setMessage(tips);
        dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                //使用含有ApplicationSettings的intent跳转到应用设置界面
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                LogUtils.d(LOG_TAG, "getPackageName(): " + activity.getPackageName());
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            }
        });
        dialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                dialog.dismiss();
                int cameraPermissionCancel = SharedPrefsStrListUtil.getIntValue(activity.getBaseContext(),
                        "com.blueskyhomesales.cube.CAMERA_CANCEL_PERMISSION", 0);
                cameraPermissionCancel ++;
                SharedPrefsStrListUtil.putIntValue(activity.getBaseContext(), "com.blueskyhomesales.cube.CAMERA_CANCEL_PERMISSION", cameraPermissionCancel);

            }
        });
        dialog.show();

    }

    /**
     * 申请权限结束 处理权限回调方法
     */
    public static void requestPermissionsResult(final Activity activity, final int requestCode, @NonNull final String[] permissions,
                                                @NonNull final int[] grantResults, PermissionGrant grant) {
        // Takes the activity's onRequestPermissionsResult arguments unchanged. A null activity
        // returns without a callback.
        if (activity == null) {
            return;
        }
        // Group codes go to their own handlers. Each of them needs every returned permission
        // granted before calling grant.
        if (requestCode == CODE_OPEN_APP_PERMISSION) {
            handleOpenAppPermissionResult(activity, permissions, grantResults, grant);
        } else if(requestCode == CODE_OPEN_CAMERA_PERMISSION) {
            handleOpenCameraPermissionResult(activity, permissions, grantResults, grant);
        }
        else if (requestCode == CODE_MULTI_PERMISSION) {
            handleMultiPermissionResult(activity, permissions, grantResults, grant);
        } else {
            // Fallback for requestPermission: success needs exactly one result, and it must be
            // granted. An empty result from an interrupted request and a denial both open the
            // settings dialog, whose text is R.array.permissions indexed by requestCode.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtils.i(LOG_TAG, "onRequestPermissionsResult PERMISSION_GRANTED");
                grant.onPermissionGranted(requestCode);
            } else {
                // 可以有选择的弹出一个框，告诉用户我们需要该权限，否则app无法运行等操作。
                LogUtils.i(LOG_TAG, "onRequestPermissionsResult PERMISSION NOT GRANTED");
                Resources resources = activity.getResources();
                String[] permissionTips = resources.getStringArray(R.array.permissions);
                showSettingsDialog(activity,"Result" + permissionTips[requestCode]);
            }
        }
    }

    /**
     * Any single denial is enough for the settings dialog. Example: camera granted and audio
     * denied gives a one-entry not-granted list, the dialog, and no callback.
     */
    private static void handleOpenCameraPermissionResult(Activity activity, String[] permissions,
                                                         @NonNull int[] grantResults,
                                                         PermissionGrant grant) {
        if (activity == null) {
            return;
        }
        LogUtils.d(LOG_TAG, "onRequestPermissionsResult permissions length:"+permissions.length);
        Map<String,Integer> perms = new HashMap<>();
        ArrayList<String> notGrantedPermissions = new ArrayList<>();
        // grantResults runs parallel to permissions, so both must have the same length. An empty
        // pair, which Android delivers when the request is interrupted, is treated as cancelled
        // and the callback does not run.
        if (grantResults.length == 0) {
            return;
        }
        for (int i=0;i<permissions.length;i++){
            LogUtils.d(LOG_TAG, "permissions: [i]:" + i+", permissions[i]"+permissions[i] + ",grantResults[i]:"+grantResults[i]);
            // Fill with results
            perms.put(permissions[i],grantResults[i]);
            // Get permissions which are not granted yet

            if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                notGrantedPermissions.add(permissions[i]);
            }
        }

        // All permissions are granted
        if (notGrantedPermissions.size()==0){
            grant.onPermissionGranted(CODE_OPEN_CAMERA_PERMISSION);
        }
        else {
            showSettingsDialog(activity, activity.getResources().getString(R.string.open_camera_request_permission));
        }

    }

    /**
     * Handler for CODE_OPEN_APP_PERMISSION results. Success calls back under that code; a denial
     * may offer the settings page.
     */
    private static void handleOpenAppPermissionResult(Activity activity, String[] permissions,
                                                      @NonNull int[] grantResults,
                                                      PermissionGrant grant) {
        if (activity == null) {
            return;
        }
        LogUtils.d(LOG_TAG, "onRequestPermissionsResult permissions length:"+permissions.length);
        Map<String,Integer> perms = new HashMap<>();
        ArrayList<String> notGrantedPermissions = new ArrayList<>();
        // The same parallel-array rule applies as in handleOpenCameraPermissionResult, and empty
        // results are also treated as cancelled.
        if (grantResults.length == 0) {
            return;
        }
        for (int i=0;i<permissions.length;i++){
            LogUtils.d(LOG_TAG, "permissions: [i]:" + i+", permissions[i]"+permissions[i] + ",grantResults[i]:"+grantResults[i]);
            // Fill with results
            perms.put(permissions[i],grantResults[i]);
            // Get permissions which are not granted yet

            if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                notGrantedPermissions.add(permissions[i]);
            }
        }

        // All permissions are granted
        if (notGrantedPermissions.size()==0){
            grant.onPermissionGranted(CODE_OPEN_APP_PERMISSION);
        }
        else {
            // Below Q a denial always shows the settings dialog. On Q and above it depends on
            // showSettingsOnDenial as last set by OpenAppRequestPermissionsAPI29.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                showSettingsDialog(activity,
                        activity.getResources().getString(R.string.please_open_location_permission_new_o));
            } else {
                LogUtils.d(LOG_TAG, "openSettingActivityAPI29 permissions: [i]:");

                // Example: a first request for all three API 29 entries set the flag to true, so
                // any denial now shows the dialog. A request for two entries set it false, so the
                // denial passes with neither dialog nor callback.
                if (showSettingsOnDenial) {
                    showSettingsDialog(activity,
                            activity.getResources().getString(R.string.please_open_location_permission_new));
                }
            }
        }

    }

    /**
     * Handler for CODE_MULTI_PERMISSION results. It uses the same all-or-nothing rule as the
     * camera handler, and its dialog shows a general permissions message.
     */
    private static void handleMultiPermissionResult(Activity activity, String[] permissions,
                                                    @NonNull int[] grantResults,
                                                    PermissionGrant grant) {
        if (activity == null) {
            return;
        }
        LogUtils.d(LOG_TAG, "onRequestPermissionsResult permissions length:"+permissions.length);
        Map<String,Integer> perms = new HashMap<>();
        ArrayList<String> notGrantedPermissions = new ArrayList<>();
        // The same parallel-array rule applies as in handleOpenCameraPermissionResult, and empty
        // results are also treated as cancelled.
        if (grantResults.length == 0) {
            return;
        }
        for (int i=0;i<permissions.length;i++){
            LogUtils.d(LOG_TAG, "permissions: [i]:" + i+", permissions[i]"+permissions[i] + ",grantResults[i]:"+grantResults[i]);
            // Fill with results
            perms.put(permissions[i],grantResults[i]);
            // Get permissions which are not granted yet

            if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                notGrantedPermissions.add(permissions[i]);
            }
        }

        // All permissions are granted
        if (notGrantedPermissions.size()==0){
            grant.onPermissionGranted(CODE_MULTI_PERMISSION);
        }
        else {
            showSettingsDialog(activity, activity.getResources().getString(R.string.zthose_permission_need_granted));
        }

    }
}
