/*
 * Shows a settings side menu for the signed-in account. It covers alert switches, ringtone choice,
 * full name, background-running state, help and legal links, version text and logout. onAttach
 * saves the host as the OnEmailListener and works out a height unit from the screen; onCreateView
 * inflates the layout, and findViews sizes the rows and points every tappable view at onClick.
 * Sound, vibration, flashlight and ringtone choices are kept in the "szeureka_bleinstall"
 * preferences, under keys that start with the text of the email view. So updateEmail has to run
 * before updateUI or any switch change, or the values land under the wrong keys. Account actions
 * and links go to the host, while ringtone picks and the background-running screen come back
 * through onActivityResult.
 */
package com.dorsavik.android.orbit.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;
import com.dorsavik.android.orbit.activity_net.NetRunBackgroundActivity;
import com.dorsavik.android.orbit.activity_net.smart_reminder.SmartReminderListActivity;
import com.dorsavik.android.orbit.application.Api;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.ui.AutofitRegularTextView;
import com.dorsavik.android.orbit.ui.EditTextDialog;
import com.dorsavik.android.orbit.ui.RegularTextView;
import com.dorsavik.android.orbit.utility.DateUtil;

/**
 * Acts as its own OnClickListener, so one switch in onClick serves every row, icon and label that
 * findViews registers; the alert switches use the separate CheckedListener instead.
 */
public class NetLeftFragment extends Fragment implements View.OnClickListener {
    private final String tag = "MapLeftFragment";
    /**
     * Host context saved in onAttach; used for the name dialog, intents, the name update call and
     * reading the background-running flag.
     */
    private Context context;
    /**
     * The host, cast in onAttach; every account, legal and help tap in onClick is handed to it.
     */
    private OnEmailListener listener;
    /**
     * One fifteenth of the screen height in pixels. It is set in onAttach before onCreateView runs
     * and is the base for every row height in findViews.
     */
    private int screenUnit;
    /**
     * Holds the account email; its text is the prefix of every preference key, so it also decides
     * which account's settings are read and written.
     */
    private TextView emailView;
    private TextView helpCenterCountView;
    private ToggleButton soundSwitch;
    private ToggleButton vibrationSwitch;
    private ToggleButton flashlightSwitch;
    private AutofitRegularTextView ringtoneNameView;
    private TextView runBackgroundStateView;
    private RelativeLayout fullNameLayout;
    private RegularTextView userNameView;
    private EditTextDialog fullNameDialog;
    private BleConnStateData currentDevice;
    /**
     * Last ringtone URI string used. pickRingtone sets it before opening the picker, and
     * onActivityResult sets it after a pick.
     */
    private String ringtoneUri;

    /**
     * Returns the integer versionCode as text by appending it to an empty string; if the package
     * lookup fails the result stays "", so the build number in the version label is empty.
     */
    private String getVersionCode(Context ctx) {
        String versionCode = "";
        String packageName = ctx.getPackageName();
        PackageManager packageManager = ctx.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            versionCode += packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;

    }

    /**
     * Finds the ringtone to show when none was saved: first the system default for the given type,
     * then any valid ringtone through getValidRingtoneUri. Exceptions from either lookup are
     * swallowed, so a failure just moves on to the next step, and "" is returned when both give
     * null.
     */
    private String getDefaultRingtoneUri(int type) {
        Uri defaultRingtoneUri = null;

        try {
            defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), type);
        } catch (Exception e) {
        }
        if (defaultRingtoneUri == null) {
            try {
                defaultRingtoneUri = RingtoneManager.getValidRingtoneUri(getActivity());
            } catch (Exception e) {
            }
        }

        if (defaultRingtoneUri == null || defaultRingtoneUri.toString()==null){
            return "";
        }
        return defaultRingtoneUri.toString();
    }

    /**
     * Reads the pixel height of the default display; onAttach divides it by 15 to get screenUnit.
     */
    private int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        return height;
    }

    /**
     * Works like getVersionCode but returns versionName; the result is "" when the package lookup
     * fails.
     */
    private String getVersionName(Context ctx) {
        String versionName = "";
        String packageName = ctx.getPackageName();
        PackageManager packageManager = ctx.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;


        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

    /**
     * Per-account flag read from key email + "flashlight". It defaults to true, so an account with
     * nothing stored starts with flashlight alerts on; isSoundEnabled and isVibratorEnabled use
     * the same default.
     */
    private boolean isFlashlightEnabled() {
        String email = getEmail();
        String flashlightKey = email + "flashlight";
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        boolean flashlightEnabled = sharedPreferences.getBoolean(flashlightKey, true);
        return flashlightEnabled;
    }

    private String getRingtoneUri() {
        String email = getEmail();
        // The stored "ringtonename" value is the ringtone URI string written by onActivityResult;
        // an empty string means nothing has been picked yet.
        String ringtoneKey = email + "ringtonename";
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        String ringtoneName = sharedPreferences.getString(ringtoneKey, "");
        return ringtoneName;
    }

    private String getEmail() {
        return emailView.getText().toString();
    }

    /**
     * Key is email + "sound"; returns true when nothing is stored.
     */
    private boolean isSoundEnabled() {
        String email = getEmail();
        String soundKey = email + "sound";
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        boolean soundEnabled = sharedPreferences.getBoolean(soundKey, true);
        return soundEnabled;
    }

    private boolean isVibratorEnabled() {
        String email = getEmail();
        String vibratorKey = email + "vibrator";
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        boolean vibratorEnabled = sharedPreferences.getBoolean(vibratorKey, true);
        return vibratorEnabled;
    }

    /**
     * Writes with apply(), which updates the in-memory preferences at once and writes to disk in
     * the background, so a later isFlashlightEnabled call already sees the new value.
     */
    private void setFlashlightEnabled(boolean enabled) {
        String email = getEmail();
        String flashlightKey = email + "flashlight";
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(flashlightKey, enabled);
        editor.apply();
    }

    /**
     * Stores the URI string, not a display title, under email + "ringtonename"; updateUI later
     * turns it into a title.
     */
    private void saveRingtoneUri(String name) {
        String email = getEmail();
        String ringtoneKey = email + "ringtonename";
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ringtoneKey, name);
        editor.apply();
    }

    /**
     * Same pattern as setFlashlightEnabled, under email + "sound".
     */
    private void setSoundEnabled(boolean enabled) {
        String email = getEmail();
        String soundKey = email + "sound";
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(soundKey, enabled);
        editor.apply();
    }

    /**
     * Same pattern, under email + "vibrator".
     */
    private void setVibratorEnabled(boolean enabled) {
        String email = getEmail();
        String vibratorKey = email + "vibrator";
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(vibratorKey, enabled);
        editor.apply();
    }

    /**
     * Opens the system ringtone picker with the current choice already selected: the saved URI, or
     * the default from getDefaultRingtoneUri when nothing is saved. The default and silent entries
     * are hidden, so the list holds only real ringtones.
     */
    private void pickRingtone() {
        ringtoneUri = getRingtoneUri();
        // getRingtoneUri falls back to "" when no value is stored, and that empty value sends this
        // method to the system default.
        if (ringtoneUri.equals("")) {
            ringtoneUri = getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE);
        }

        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        // Even an empty string from getDefaultRingtoneUri parses into a Uri object, so the
        // existing-URI extra is always set.
        final Uri existingUri = Uri.parse(ringtoneUri);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);

        // Request code 2 sends the result to the case in onActivityResult that also copes with a
        // null Ringtone.
        startActivityForResult(intent, 2);
    }

    /**
     * Builds the dialog once and reuses it on later taps; its listeners are attached only when it
     * is built and refer to this fragment's views.
     */
    private void showFullNameDialog() {
        if (fullNameDialog == null) {
            fullNameDialog = new EditTextDialog(context, getString(R.string.left_menu_full_name));
            fullNameDialog.setNoOnclickListener(new EditTextDialog.onNoOnclickListener() {
                @Override
                public void onNoClick() {
                    fullNameDialog.dismiss();
                }
            });
            fullNameDialog.setYesOnclickListener(new EditTextDialog.onYesOnclickListener() {
                @Override
                public void onYesClick() {
                    // An empty entry is ignored and the dialog stays open.
                    String fullName = fullNameDialog.getInputText();
                    // TextUtils.isEmpty treats null and "" alike. Text of only spaces passes: " "
                    // gives posEmpty 0, and both names trim to "".
                    if (!TextUtils.isEmpty(fullName)) {
                        // Kept so onError can put the old label back.
                        final String previousName = userNameView.getText().toString();
                        userNameView.setText(fullName);
                        fullNameDialog.dismiss();
                        // split the entered full name into first and last name
                        String firstName, lastName;
                        // Splits at the first space only. "Ann Marie Lee" gives posEmpty 3,
                        // firstName "Ann" and lastName " Marie Lee", which the trim below turns
                        // into "Marie Lee". A single word leaves lastName empty.
                        if (fullName.contains(" ")) {
                            int posEmpty = fullName.indexOf(" ");
                            firstName = fullName.substring(0, posEmpty);
                            lastName = fullName.substring(posEmpty);
                        } else {
                            firstName = fullName;
                            lastName = "";
                        }
                        // The name label is updated locally before the server call; if the update
                        // fails, onError restores the previous name.
                        Api.updateUserName(context, firstName.trim(), lastName.trim(), new MyCallBack<String>() {
                            @Override
                            public void onError(Throwable throwable, boolean b) {
                                super.onError(throwable, b);
                                // Runs only on failure; on success the label keeps the name set
                                // before the call.
                                userNameView.setText(previousName);
                            }

                            @Override
                            public void onSuccess(String result) {
                                super.onSuccess(result);
                            }
                        });
                    }
                }
            });
        }
        // show() runs on every call, including when the dialog already existed.
        fullNameDialog.show();
    }

    /**
     * Must run after onAttach, because every height here is a multiple of screenUnit. It also
     * binds the fields the public update methods use, so those methods need the view to have been
     * created first.
     */
    public void findViews(View view) {
        TextView emailTitle = view.findViewById(R.id.emailsettings_title);
        android.view.ViewGroup.LayoutParams params = emailTitle.getLayoutParams();
        // On a 1920-pixel-high screen screenUnit is 128, and this row is 128*5/5 = 128 pixels. The
        // 9/10 rows below get 128*9/10 = 115 after integer division.
        params.height = screenUnit * 5 / 5;
        emailTitle.setLayoutParams(params);

        RelativeLayout emailLayout = view.findViewById(R.id.email_user_layout);
        params = emailLayout.getLayoutParams();
        params.height = screenUnit * 9 / 10;
        emailLayout.setLayoutParams(params);

        RelativeLayout passwordLayout = view.findViewById(R.id.email_password_layout);
        params = passwordLayout.getLayoutParams();
        params.height = screenUnit * 9 / 10;
        passwordLayout.setLayoutParams(params);

        RelativeLayout notificationsLayout = view.findViewById(R.id.email_notifications_layout);
        params = notificationsLayout.getLayoutParams();
        params.height = screenUnit;
        notificationsLayout.setLayoutParams(params);

        LinearLayout soundLayout = view.findViewById(R.id.email_sound_layout);
        params = soundLayout.getLayoutParams();
        params.height = screenUnit * 9 / 10;
        soundLayout.setLayoutParams(params);

        LinearLayout vibrationLayout = view.findViewById(R.id.email_vibration_layout);
        params = vibrationLayout.getLayoutParams();
        params.height = screenUnit * 9 / 10;
        vibrationLayout.setLayoutParams(params);

        LinearLayout flashlightLayout = view.findViewById(R.id.email_flashlight_layout);
        params = flashlightLayout.getLayoutParams();
        params.height = screenUnit * 9 / 10;
        flashlightLayout.setLayoutParams(params);

        RelativeLayout ringtoneLayout = view.findViewById(R.id.mobileringtone_layout);
        params = ringtoneLayout.getLayoutParams();
        params.height = screenUnit * 9 / 10;
        ringtoneLayout.setLayoutParams(params);

        RelativeLayout helpLayout = view.findViewById(R.id.email_help_layout);
        params = helpLayout.getLayoutParams();
        params.height = screenUnit;
        helpLayout.setLayoutParams(params);

        RelativeLayout privacyPolicyLayout = view.findViewById(R.id.email_orbitkeys_privacypolicy_layout);
        params = privacyPolicyLayout.getLayoutParams();
        params.height = screenUnit * 9 / 10;
        privacyPolicyLayout.setLayoutParams(params);

        RelativeLayout termsOfServiceLayout = view.findViewById(R.id.email_orbitkey_termsofservice_layout);
        params = termsOfServiceLayout.getLayoutParams();
        params.height = screenUnit * 9 / 10;
        termsOfServiceLayout.setLayoutParams(params);

        RelativeLayout manualLayout = view.findViewById(R.id.email_manual_layout);
        params = manualLayout.getLayoutParams();
        params.height = screenUnit * 9 / 10;
        manualLayout.setLayoutParams(params);

        RelativeLayout helpCenterLayout = view.findViewById(R.id.email_helpcenter_layout);
        params = helpCenterLayout.getLayoutParams();
        params.height = screenUnit * 9 / 10;
        helpCenterLayout.setLayoutParams(params);

        RelativeLayout smart = view.findViewById(R.id.smart_layout);
        params = smart.getLayoutParams();
        params.height = screenUnit * 9 / 10;
        smart.setLayoutParams(params);

        RelativeLayout rl_smart_reminder = view.findViewById(R.id.rl_smart_reminder);
        params = rl_smart_reminder.getLayoutParams();
        params.height = screenUnit * 9 / 10;
        rl_smart_reminder.setLayoutParams(params);
        rl_smart_reminder.setOnClickListener(this);

        RelativeLayout runBackgroundLayout = view.findViewById(R.id.runbackground_layout);
        params = runBackgroundLayout.getLayoutParams();
        // Double-height row: 230 pixels for a unit of 128.
        params.height = screenUnit * 18 / 10;
        // Below Android 6.0 (API 23) the background-running row and the flashlight row are hidden.
        // The resized params are applied only where the row is shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            runBackgroundLayout.setLayoutParams(params);
        } else {
            runBackgroundLayout.setVisibility(View.GONE);
            flashlightLayout.setVisibility(View.GONE);
        }
        // From Android 8.0 (API 26) the logout block is 13/10 of the unit (166 pixels at 128);
        // older versions get 22/10 (281 pixels).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            LinearLayout mLayout = view.findViewById(R.id.logout_layout);
            params = mLayout.getLayoutParams();
            params.height = screenUnit * 13 / 10;
            mLayout.setLayoutParams(params);
        } else {
            LinearLayout mLayout = view.findViewById(R.id.logout_layout);
            params = mLayout.getLayoutParams();
            params.height = screenUnit * 22 / 10;
            mLayout.setLayoutParams(params);
        }
        LinearLayout versionLayout = view.findViewById(R.id.email_version_layout);
        params = versionLayout.getLayoutParams();
        params.height = screenUnit * 11 / 10;
        versionLayout.setLayoutParams(params);

        // emailView is bound here, and every preference accessor reads it, so none of them can run
        // before this line.
        emailView = view.findViewById(R.id.email_user);
        ImageView passwordButton = view.findViewById(R.id.email_password_button);
        passwordButton.setOnClickListener(this);
        TextView passwordTextView = view.findViewById(R.id.emailpassword);
        passwordTextView.setOnClickListener(this);

        ImageView deleteAccountButton = view.findViewById(R.id.delete_accaunt_button);
        deleteAccountButton.setOnClickListener(this);
        TextView deleteAccountTextView = view.findViewById(R.id.delete_accaunt);
        deleteAccountTextView.setOnClickListener(this);


        Button logoutButton = view.findViewById(R.id.email_logout);
        logoutButton.setOnClickListener(this);

        soundSwitch = view.findViewById(R.id.email_sound_switcher);
        vibrationSwitch = view.findViewById(R.id.email_vibration_switcher);
        flashlightSwitch = view.findViewById(R.id.email_flashlight_switcher);
        fullNameLayout = view.findViewById(R.id.rl_full_name);
        params = fullNameLayout.getLayoutParams();
        params.height = screenUnit * 9 / 10;
        fullNameLayout.setLayoutParams(params);
        fullNameLayout.setOnClickListener(this);

        userNameView = view.findViewById(R.id.tv_full_name);

        // One listener instance serves all three switches and tells them apart by view id.
        CheckedListener checkedListener = new CheckedListener();
        soundSwitch.setOnCheckedChangeListener(checkedListener);
        vibrationSwitch.setOnCheckedChangeListener(checkedListener);
        flashlightSwitch.setOnCheckedChangeListener(checkedListener);

        TextView ringtone_name_mainView = view.findViewById(R.id.email_ringtone);
        ringtoneNameView = view.findViewById(R.id.email_ringtone_name);

        TextView privacyPolicyView = view.findViewById(R.id.email_orbitkeys_privacypolicy);
        privacyPolicyView.setOnClickListener(this);
        TextView termsOfServiceView = view.findViewById(R.id.email_orbitkey_termsofservice);
        termsOfServiceView.setOnClickListener(this);
        TextView manualView = view.findViewById(R.id.email_manual);
        manualView.setOnClickListener(this);
        TextView helpCenterView = view.findViewById(R.id.email_helpcenter);
        helpCenterView.setOnClickListener(this);

        helpCenterCountView = view.findViewById(R.id.email_helpcenter_count);
        helpCenterCountView.setOnClickListener(this);

        ImageView privacyPolicyButton = view.findViewById(R.id.email_orbitkeys_privacypolicy_button);
        privacyPolicyButton.setOnClickListener(this);
        ImageView termsOfServiceButton = view.findViewById(R.id.email_orbitkey_termsofservice_button);
        termsOfServiceButton.setOnClickListener(this);
        ImageView manualButton = view.findViewById(R.id.email_manual_button);
        manualButton.setOnClickListener(this);
        ImageView helpCenterButton = view.findViewById(R.id.email_helpcenter_button);
        helpCenterButton.setOnClickListener(this);

        // The same rows resized above, looked up again so the whole row is clickable; their ids
        // match the row cases in onClick.
        RelativeLayout privacyPolicyLayout2 = view.findViewById(R.id.email_orbitkeys_privacypolicy_layout);
        privacyPolicyLayout2.setOnClickListener(this);
        RelativeLayout termsOfServiceLayout2 = view.findViewById(R.id.email_orbitkey_termsofservice_layout);
        termsOfServiceLayout2.setOnClickListener(this);
        RelativeLayout manualLayout2 = view.findViewById(R.id.email_manual_layout);
        manualLayout2.setOnClickListener(this);
        RelativeLayout helpCenterLayout2 = view.findViewById(R.id.email_helpcenter_layout);
        helpCenterLayout2.setOnClickListener(this);


        TextView versionTextView = view.findViewById(R.id.email_version_txt);
        // Builds the label from the version string resource, the version name, and then the build
        // string resource with the version code in parentheses.
        versionTextView.setText(getString(R.string.email_version_txt) + " " + getVersionName(context) + " (" + getString(R.string.email_build_txt) + " " + getVersionCode(context) + ")");

        // Shows the raw stored URI string, using whatever the email view holds at this point;
        // updateUI later replaces it with the ringtone's title.
        ringtoneNameView.setText(getRingtoneUri());
        // Sets 16 sp as the largest size the auto-fitting label may use.
        ringtoneNameView.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        ringtoneNameView.setOnClickListener(this);
        ringtone_name_mainView.setOnClickListener(this);

        ImageView ringtone_name_mainButton = view.findViewById(R.id.email_ringtone_button);
        ringtone_name_mainButton.setOnClickListener(this);

        runBackgroundLayout.setOnClickListener(this);
        TextView runBackgroundtxtView = view.findViewById(R.id.runbackground_title);
        runBackgroundtxtView.setOnClickListener(this);
        ImageView runBackgroundButton = view.findViewById(R.id.runbackground_button);
        runBackgroundButton.setOnClickListener(this);
        runBackgroundStateView = view.findViewById(R.id.runbackground_state);
        runBackgroundStateView.setOnClickListener(this);
        // Shows the stored flag at creation time; case 5 of onActivityResult and updateUI refresh
        // it later.
        if (DateUtil.readRunBackgroundFlag(context)) {
            runBackgroundStateView.setText(R.string.runbackground_on);
        } else {
            runBackgroundStateView.setText(R.string.runbackground_off);
        }
        // Before Android 8.0 the state label is hidden but keeps its space, and onClick opens the
        // settings screen without waiting for a result.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            runBackgroundStateView.setVisibility(View.INVISIBLE);
        }
    }

    public String getUserName() {
        return userNameView.getText().toString();
    }


    /**
     * Ignores any result other than RESULT_OK, so a cancelled picker keeps the previous ringtone.
     * Each ringtone case saves the picked URI for the current account and shows its title.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        final Uri pickedUri;
        Ringtone ringtone;
        switch (requestCode) {
            case 1:

                pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (pickedUri != null) {
                    ringtone = RingtoneManager.getRingtone(context, pickedUri);
                    ringtoneUri = pickedUri.toString();
                    String test = "pickedUri ad" + ringtoneUri;
                    saveRingtoneUri(ringtoneUri);
                    ringtoneNameView.setText(ringtone.getTitle(getActivity()));
                }

                break;
            case 2:
                // The picker returns the chosen URI in EXTRA_RINGTONE_PICKED_URI; a null URI
                // leaves both the preference and the label unchanged.
                pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (pickedUri != null) {
                    ringtone = RingtoneManager.getRingtone(context, pickedUri);
                    ringtoneUri = pickedUri.toString();
                    String test = "pickedUri   bb" + ringtoneUri;
                    saveRingtoneUri(ringtoneUri);
                    // getRingtone returns null when it cannot create a Ringtone for the URI. In
                    // that case the label is cleared, but the URI has already been saved.
                    ringtoneNameView.setText(ringtone != null ? ringtone.getTitle(getActivity()) : "");
                }
                break;
            case 3:
                pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (pickedUri != null) {
                    ringtone = RingtoneManager.getRingtone(context, pickedUri);
                    ringtoneUri = pickedUri.toString();
                    String test = "pickedUri cc" + ringtoneUri;
                    saveRingtoneUri(ringtoneUri);
                    ringtoneNameView.setText(ringtone.getTitle(getActivity()));
                }
                break;
            case 4:
                // Reads the URI from the intent data instead of the picker extra.
                pickedUri = data.getData();
                if (pickedUri != null) {
                    ringtone = RingtoneManager.getRingtone(context, pickedUri);
                    ringtoneUri = pickedUri.toString();
                    String test = "pickedUri dd" + ringtoneUri;
                    saveRingtoneUri(ringtoneUri);
                    ringtoneNameView.setText(ringtone.getTitle(getActivity()));
                }
                break;
            // Result of NetRunBackgroundActivity, which onClick starts for a result on Android 8.0
            // and later. The flag is read again on return so the label shows whatever that screen
            // left stored.
            case 5:
                if (DateUtil.readRunBackgroundFlag(context)) {
                    runBackgroundStateView.setText(R.string.runbackground_on);
                } else {
                    runBackgroundStateView.setText(R.string.runbackground_off);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs before onCreateView, so screenUnit is ready for findViews. A host that does not
     * implement OnEmailListener fails here with a ClassCastException that includes the host's
     * toString.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // For a 2400-pixel-high screen, screenUnit is 160.
        screenUnit = getScreenHeight(context) / 15;
        try {
            listener = (OnEmailListener) context;
        } catch (ClassCastException exception) {
            throw new ClassCastException(context.toString() + "must implement OnDeviceSelectedListener");
        }
    }

    /**
     * The icon, label and row ids of one entry share a case, so a tap anywhere on that entry does
     * the same thing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.email_password_button:
            case R.id.emailpassword:
                listener.onChangePassword();
                break;
            case R.id.delete_accaunt_button:
            case R.id.delete_accaunt:
                listener.DeleteAccount();
                break;
            case R.id.email_logout:
                listener.onLogout();
                break;
            case R.id.email_orbitkeys_privacypolicy_button:
            case R.id.email_orbitkeys_privacypolicy_layout:
            case R.id.email_orbitkeys_privacypolicy:
                listener.onPrivacyPolicy();
                break;
            case R.id.email_orbitkey_termsofservice_button:
            case R.id.email_orbitkey_termsofservice_layout:
            case R.id.email_orbitkey_termsofservice:
                listener.onTermsOfService();
                break;
            case R.id.email_manual_button:
            case R.id.email_manual_layout:
            case R.id.email_manual:
                listener.onManual();
                break;
            case R.id.email_helpcenter_button:
            case R.id.email_helpcenter_layout:
            case R.id.email_helpcenter:
            case R.id.email_helpcenter_count:
                listener.onHelpCenter();
                break;
            case R.id.email_ringtone_button:
            case R.id.email_ringtone:
            case R.id.email_ringtone_name:
                pickRingtone();
                break;
            case R.id.runbackground_button:
            case R.id.runbackground_title:
            case R.id.runbackground_layout:
            case R.id.runbackground_state:
                // From Android 8.0 the screen is started with request code 5 so the state label
                // refreshes on return; older versions just start it.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startActivityForResult(new Intent(context, NetRunBackgroundActivity.class), 5);
                } else {
                    Intent intent = new Intent(context, NetRunBackgroundActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.rl_full_name:
                showFullNameDialog();
                break;
            case R.id.rl_smart_reminder:
                startActivity(new Intent(context, SmartReminderListActivity.class));
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the root element's layout attributes are not applied; the
        // fragment system attaches the returned view.
        View view = inflater.inflate(R.layout.leftfragmentmenu, null);
        findViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void updateCurrentDevice(BleConnStateData currentDevice) {
        this.currentDevice = currentDevice;
    }

    /**
     * Sets the account whose preferences the switches and ringtone read and write; call it before
     * updateUI.
     */
    public void updateEmail(String email) {
        this.emailView.setText(email);
    }

    public void updatePassword(String s) {
    }

    /**
     * Reloads the switches, ringtone title and background state from storage for the account in
     * emailView. When setChecked changes a switch, CheckedListener fires and writes back the value
     * that was just read.
     */
    public void updateUI() {
        soundSwitch.setChecked(isSoundEnabled());
        vibrationSwitch.setChecked(isVibratorEnabled());
        flashlightSwitch.setChecked(isFlashlightEnabled());
        String ringtoneName = getRingtoneUri();
        // With no saved choice the system default is shown; if the resulting URI gives no
        // Ringtone, the label is cleared.
        if (ringtoneName.equals("")) {
            ringtoneName = getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE);
        }
        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtoneName));
        if (ringtone != null) {
            ringtoneNameView.setText(ringtone.getTitle(getActivity()));
        } else {
            ringtoneNameView.setText("");
        }
        if (DateUtil.readRunBackgroundFlag(context)) {
            runBackgroundStateView.setText(R.string.runbackground_on);
        } else {
            runBackgroundStateView.setText(R.string.runbackground_off);
        }

    }

    /**
     * Shows the unread count only when it is above zero. Zero or a negative value hides the badge
     * with INVISIBLE, so it still takes up its space.
     */
    public void updateUnReadTicket(int value) {
        new StringBuilder().append("updateUnReadTicket ").append(value);
        helpCenterCountView.setText(value + "");
        if (value > 0) {
            helpCenterCountView.setVisibility(View.VISIBLE);
        } else {
            helpCenterCountView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces the label without calling the server, unlike the dialog path in showFullNameDialog.
     */
    public void updateUserName(String fullName) {
        userNameView.setText(fullName);
    }

    /**
     * Callbacks the host activity must provide. onAttach checks this by casting, and onClick calls
     * one of them for each tapped entry.
     */
    public interface OnEmailListener {
        public void onChangePassword();

        public void onLogout();

        public void onPrivacyPolicy();

        public void onTermsOfService();

        public void onManual();

        public void onHelpCenter();

        public void DeleteAccount();
    }

    /**
     * Saves each switch change straight to the per-account key for that switch, whether the change
     * came from a user tap or from updateUI.
     */
    private class CheckedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            switch (id) {
                case R.id.email_sound_switcher:
                    setSoundEnabled(isChecked);
                    break;
                case R.id.email_vibration_switcher:
                    setVibratorEnabled(isChecked);
                    break;
                case R.id.email_flashlight_switcher:
                    setFlashlightEnabled(isChecked);
                    break;
                default:
                    break;
            }

        }

    }
}
