/*
 * Runs the launch screen: it records the first-install time, reads the app version saved by an
 * earlier run and wipes the Bluetooth connection, settings and lost-item tables when that version
 * is below 74, then starts a Branch session in onStart. The Branch callback may first confirm an
 * "invite" contact through Api.confirmContact, and each branch of the callback ends in
 * routeToNextScreen. routeToNextScreen stores the current version code, then opens
 * NetFaceBookLogInActivity when no usable login is stored, or hands the saved credentials to
 * startMainWithCredentials. The static appWasRunning flag, captured in onCreate, decides whether
 * the splash layout is shown and whether routing runs at once or through a Runnable posted to
 * mainHandler.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;
import com.dorsavik.android.orbit.application.Api;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.database.ApkVersionDBManager;
import com.dorsavik.android.orbit.database.BleConnectedRecordDBManager;
import com.dorsavik.android.orbit.database.BleSettingsRecordDBManager;
import com.dorsavik.android.orbit.database.LostRecordDBManager;
import com.dorsavik.android.orbit.model.ContactsConfirmBean;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.LogUtils;
import com.dorsavik.android.orbit.utility.MessageEvent;
import com.dorsavik.android.orbit.utility.SharedPreferencesHelper;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class StartFlashActivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance in the process; onCreate reads it from
     * MyApplication before marking the app running, so it is true only when the app was already
     * running before this launch.
     */
    private static boolean appWasRunning = false;
    /**
     * Set in onCreate to true only when the saved version is 74, 75, 76 or 77.
     */
    private boolean isSpecialVersion = false;
    private Context context;
    private AccessToken accessToken;
    /**
     * Bound to the main looper; it runs the deferred routing and the delayed confirmation event.
     */
    private Handler mainHandler;

    /**
     * Each of the three managers is opened, cleared and closed in turn, so no database is left
     * open afterwards; onCreate calls this only when the saved version is below 74.
     */
    private void clearLocalRecords() {

        //清空所有的连接设置记录
        BleConnectedRecordDBManager.getInstance().openDatabase();
        BleConnectedRecordDBManager.getInstance().deleteAllRecord();
        BleConnectedRecordDBManager.getInstance().closeDatabase();

        BleSettingsRecordDBManager.getInstance().openDatabase();
        BleSettingsRecordDBManager.getInstance().deleteAllRecord();
        BleSettingsRecordDBManager.getInstance().closeDatabase();

        LostRecordDBManager.getInstance().openDatabase();
        LostRecordDBManager.getInstance().deleteAllRecord();
        LostRecordDBManager.getInstance().closeDatabase();

    }

    /**
     * Opens its own ApkVersionDBManager and closes it after one read. saveApkVersion runs only
     * when routing happens, so the value here is the version stored by an earlier launch that
     * reached routing.
     */
    private int readSavedApkVersion() {
        ApkVersionDBManager apkVersionDBManager = new ApkVersionDBManager(context);
        int apkVersion = apkVersionDBManager.getApkVersion();
        apkVersionDBManager.closeDB();
        new StringBuilder().append("getApkVersion: ").append(apkVersion);
        return apkVersion;
    }

    /**
     * Returns 0 when the package lookup fails. saveApkVersion would then store 0, and the next
     * launch, reading 0 < 74, would clear the local records.
     */
    private int getAppVersionCode(Context context) {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    private void routeToNextScreen() {
        // Stores the running build first, so the next launch's comparison in onCreate sees this
        // version rather than the older one.
        saveApkVersion();

        // A warm start routes immediately; a cold start posts the same decisions to mainHandler
        // with delay 0, which defers them until the current callback has returned.
        if (appWasRunning) {
            // An empty stored email means no successful login was recorded, so the user goes to
            // the login screen.
            if (getLoggedInEmail().equals("")) {
                Intent facebookBroadCast = null;
                // The logout broadcast goes out only when a non-expired Facebook token exists, so
                // local receivers can end that session before the login screen opens.
                if (accessToken != null && !accessToken.isExpired()) {
                    facebookBroadCast = new Intent
                            ("com.dorsavik.android.orbit.proximity.BROADCAST_LOGOUT_WITH_FACEBOOK");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(facebookBroadCast);
                }
                Intent intent = new Intent(StartFlashActivity.this, NetFaceBookLogInActivity.class);
                intent.putExtra("szeureka_blefirst_start", false);
                startActivity(intent);
                finish();
            } else {
                String loginID = "";
                String loginPassword = "";
                Intent intent = null;
                // These reads can return null, which the condition below checks before any equals
                // call.
                loginID = DateUtil.readEmailID(StartFlashActivity.this);
                loginPassword = DateUtil.readEmailPassword(StartFlashActivity.this);

                // True only when a token exists and has not expired.
                boolean hasValidFacebookToken = accessToken == null || accessToken.isExpired() ? false : true;

                // Needs a non-empty ID plus either a non-empty password or a valid Facebook token.
                // Example: ID "a@b" with password "" goes to startMainWithCredentials when the
                // token is valid, and to the login screen when the token is expired or absent.
                if (loginID != null && loginPassword != null && !"".equals(loginID) && (!"".equals(loginPassword) || hasValidFacebookToken)) {
                    startMainWithCredentials(loginID, loginPassword);
                } else {
                    Intent facebookBroadCast = null;
                    if (accessToken != null && !accessToken.isExpired()) {
                        facebookBroadCast = new Intent
                                ("com.dorsavik.android.orbit.proximity.BROADCAST_LOGOUT_WITH_FACEBOOK");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(facebookBroadCast);
                    }
                    intent = new Intent(this, NetFaceBookLogInActivity.class);
                    intent.putExtra("szeureka_blefirst_start", false);
                    startActivity(intent);
                    finish();
                }
            }
        } else {
            // Same decisions as the warm-start branch above; only the timing differs.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getLoggedInEmail().equals("")) {
                        Intent facebookBroadCast = null;
                        if (accessToken != null && !accessToken.isExpired()) {
                            facebookBroadCast = new Intent
                                    ("com.dorsavik.android.orbit.proximity.BROADCAST_LOGOUT_WITH_FACEBOOK");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(facebookBroadCast);
                        }
                        Intent intent = new Intent(StartFlashActivity.this, NetFaceBookLogInActivity.class);
                        intent.putExtra("szeureka_blefirst_start", false);
                        startActivity(intent);
                        finish();
                    } else {
                        String loginID = "";
                        String loginPassword = "";
                        Intent intent = null;
                        loginID = DateUtil.readEmailID(StartFlashActivity.this);
                        loginPassword = DateUtil.readEmailPassword(StartFlashActivity.this);
                        boolean hasValidFacebookToken = accessToken == null || accessToken.isExpired() ? false : true;
                        if (loginID != null && loginPassword != null && !"".equals(loginID) && (!"".equals(loginPassword) || hasValidFacebookToken)) {
                            startMainWithCredentials(loginID, loginPassword);
                        } else {
                            Intent facebookBroadCast = null;
                            if (accessToken != null && !accessToken.isExpired()) {
                                facebookBroadCast = new Intent
                                        ("com.dorsavik.android.orbit.proximity.BROADCAST_LOGOUT_WITH_FACEBOOK");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(facebookBroadCast);
                            }
                            intent = new Intent(StartFlashActivity.this, NetFaceBookLogInActivity.class);
                            intent.putExtra("szeureka_blefirst_start", false);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }, 0);

        }
    }

    /**
     * The permission flag chooses the screen: NetMainActivity directly when set,
     * NBPermissionActivity otherwise. Both get the same autologin flag and credential extras, and
     * finish() removes this screen from the back stack.
     */
    private void startMainWithCredentials(String loginID, String loginPassword) {
        if (SharedPreferencesHelper.getInstance().getPermissionFlag()) {
            LogUtils.i("BranchSDK", "BranchSDK guestmode");

            Intent intent = new Intent(this, NetMainActivity.class);
            intent.putExtra("szeureka_blefirst_start", false);
            intent.putExtra("autologin", true);
            intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL", loginID);
            intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD", loginPassword);
            startActivity(intent);
            finish();

        } else {
            Intent intent = new Intent(context, NBPermissionActivity.class);
            intent.putExtra("szeureka_blefirst_start", false);
            intent.putExtra("autologin", true);
            intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL", loginID);
            intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD", loginPassword);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Reads "loginsuccessemail" from the private "szeureka_bleinstall" preferences; when the key
     * is absent the "" default comes back, which the callers treat as logged out.
     */
    private String getLoggedInEmail() {
        String emailID = "";
        SharedPreferences sharedPreferences = getSharedPreferences
                ("szeureka_bleinstall", Context.MODE_PRIVATE);
        emailID = sharedPreferences.getString("loginsuccessemail", "");
        return emailID;
    }

    /**
     * Writes whatever getAppVersionCode returns, including 0 on a failed lookup.
     */
    private void saveApkVersion() {
        ApkVersionDBManager apkVersionDBManager = new ApkVersionDBManager(context);
        int apkVersion = getAppVersionCode(context);
        apkVersionDBManager.setApkVersion(apkVersion);
        apkVersionDBManager.closeDB();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setIsRunning(true) below; swapping the two would make every launch look like
        // a warm start.
        appWasRunning = MyApplication.isRunning();

        // The splash layout and action bar color are set only on a cold start; a warm start shows
        // nothing before routing.
        if (!appWasRunning) {
            setContentView(R.layout.activity_splashscreen);
            setActionBarColor();
        }
        MyApplication.setIsRunning(true);
        context = this;
        // Captured once here; the routing code and the logout broadcasts all test this copy.
        accessToken = AccessToken.getCurrentAccessToken();
        mainHandler = new Handler(getMainLooper());
        // Runs on every launch; DateUtil decides whether a timestamp is already stored.
        DateUtil.saveFirstInstalledTimeStamp(context);
        // Local records are cleared when the saved version is older than 74
        int apkVersion = readSavedApkVersion();
        // Example: saved 73 clears the three tables; saved 74 to 77 sets isSpecialVersion; saved
        // 78 or higher does neither.
        if (apkVersion < 74) {
            isSpecialVersion = false;
            clearLocalRecords();
        } else if (apkVersion == 74 || apkVersion == 75 || apkVersion == 76 || apkVersion == 77) {
            isSpecialVersion = true;
        } else {
            isSpecialVersion = false;
        }

        // Only sets up the Branch instance; the session starts in onStart with branchInitListener.
        Branch.getAutoInstance(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the activity intent makes getIntent() return the new link, which the
        // re-initialized Branch session reads.
        this.setIntent(intent);

        Branch.sessionBuilder(this).withCallback(branchInitListener).reInit();
    }

    /**
     * Each start begins a Branch session with the current intent's data URI, or null when there is
     * no intent, and branchInitListener receives the result.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Branch init
        Branch.sessionBuilder(this).withCallback(branchInitListener).withData(this.getIntent() != null ? this.getIntent().getData() : null).init();
    }

    /**
     * Shared by the onStart init and the onNewIntent reInit, so both lead into the same routing
     * decisions.
     */
    Branch.BranchReferralInitListener branchInitListener = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(@Nullable JSONObject referringParams, @Nullable BranchError error) {
            // A Branch error still routes, after logging its message, so startup continues without
            // link data.
            if (error == null) {
                // An "invite" parameter is confirmed as a protect contact before moving on
                if (referringParams == null || referringParams.toString().isEmpty() || TextUtils.isEmpty(referringParams.toString())) {
                    routeToNextScreen();
                } else {
                    try {
                        referringParams.toString();
                        // The parameters are parsed again from their string form; any
                        // JSONException here or in getString goes to the catch, which routes.
                        JSONObject jsonObject = new JSONObject(referringParams.toString());
                        if (jsonObject.has("invite")) {
                            String iString = jsonObject.getString("invite");
                            if (!TextUtils.isEmpty(iString)) {
                                // Routing waits for this network callback: an error routes at
                                // once, and a success routes after the response is checked.
                                Api.confirmContact(context, iString, new MyCallBack<String>() {
                                    @Override
                                    public void onError(Throwable error, boolean isOnCallback) {
                                        routeToNextScreen();
                                    }

                                    @Override
                                    public void onSuccess(String result) {
                                        // A response whose result is "ok" confirms the contact;
                                        // any other result routes without posting the event.
                                        ContactsConfirmBean contactsConfirm = new Gson().fromJson(result, ContactsConfirmBean.class);
                                        if (contactsConfirm != null && contactsConfirm.getResult().equals("ok")) {
                                            routeToNextScreen();
                                            // One second after routing starts, a confirmation
                                            // event goes out on EventBus carrying the owner's
                                            // display name, or the owner's email when the display
                                            // name is empty.
                                            mainHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    MessageEvent event = new MessageEvent();
                                                    event.setRequest("EVENT_CONFIRM_PROTECT_CONTACT_SUCCESS");
                                                    event.setMessage(TextUtils.isEmpty(contactsConfirm.getOwner().getDisplayName()) ? contactsConfirm.getOwner().getEmail() : contactsConfirm.getOwner().getDisplayName());
                                                    EventBus.getDefault().post(event);
                                                }
                                            }, 1000);
                                        } else {
                                            routeToNextScreen();
                                        }
                                    }
                                });
                            } else {
                                routeToNextScreen();
                            }
                        } else {
                            routeToNextScreen();
                        }
                    } catch (JSONException e) {
                        routeToNextScreen();
                    }

                }
            } else {
                LogUtils.i("BranchSDKA", "BranchSDK onInitFinished e " + error.getMessage());
                routeToNextScreen();
            }
        }
    };

}
