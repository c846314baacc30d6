/*
 * Shows a bottom-sheet settings dialog for one tracked device, identified by the MAC address and
 * other values read from the fragment arguments in onCreate. onCreateDialog sizes the window from
 * the screen height, shows or hides rows by device type, firmware, ringtone and volume values, and
 * sends every row click to onClick. Most choices do not change this fragment's state directly:
 * they either start a settings activity with the MAC in its extras or post a MessageEvent request
 * on EventBus. The labels change only when a matching result event reaches onMessageEvent, which
 * drops events for other MACs. onStart refreshes the separation and charge-reminder status from
 * shared preferences, and EventBus registration runs from onCreate until onDestroy.
 */
package com.dorsavik.android.orbit.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.NetAlexaSettingsActivity;
import com.dorsavik.android.orbit.activity_net.NetChargeReminderSettingsActivity;
import com.dorsavik.android.orbit.activity_net.NetMainActivity;
import com.dorsavik.android.orbit.activity_net.NetRenameActivity;
import com.dorsavik.android.orbit.activity_net.NetSafeZoneSettingsActivity;
import com.dorsavik.android.orbit.activity_net.protect.ContactListActivity;
import com.dorsavik.android.orbit.activity_net.protect.CustomMessageActivity;
import com.dorsavik.android.orbit.ui.SelfDoubleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfRingtoneDialog;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.MessageEvent;
import com.dorsavik.android.orbit.utility.NetworkUtils;
import com.dorsavik.android.orbit.utility.ToastUtils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener, so every clickable row, title and icon is routed through one
 * switch in onClick, keyed by view id.
 */
public class SettingsDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onCreate by casting the hosting activity, so this dialog must be hosted by a
     * NetMainActivity or onCreate throws ClassCastException; onClick uses it as the toast context.
     */
    public NetMainActivity mActivity;

    // device parameters
    private String macAddress = "";
    /**
     * Shown in the name row, substituted into the remove-confirmation text, and updated by rename
     * and category result events.
     */
    private String deviceName = "";
    /**
     * Text of the category row; an empty string hides that row and its divider, which onCreate
     * forces for the "Lighter" type.
     */
    private String category;
    /**
     * Index of the current ringtone; 0 to 4 select one of five labels, and a negative value hides
     * the ringtone row.
     */
    private int ringtone;
    /**
     * Passed unchanged to SelfRingtoneDialog together with ringtone.
     */
    private int ringtoneMax;
    /**
     * Selects the initial distance radio button: 1 near, 2 middle, 3 far; any other value hides
     * the volume row.
     */
    private int ringtoneVolume;
    private String deviceType;
    private String firmwareVersion;
    /**
     * Boxed from a primitive Bundle read, so it is false rather than null when the argument is
     * missing, and it is forwarded to the separation settings activity.
     */
    private Boolean alarmDelayFlag;
    private String userId;
    private boolean noonlightActivated;

    // dialogs
    private Dialog dialog;

    // categories
    private TextView categoryText;

    // devices names
    private TextView nameText;

    // ringtones
    private TextView ringtoneText;
    /**
     * Kept in a field so a dialog still showing is dismissed before a new one opens, and so the
     * option callbacks can dismiss it.
     */
    private SelfRingtoneDialog ringtoneDialog;

    // distance radio group
    private RadioGroup distanceGroup;
    private RadioButton nearButton;
    private RadioButton middleButton;
    private RadioButton farButton;

    private RelativeLayout manageContactLayout;
    private RelativeLayout customMessageLayout;

    private ImageView contactDivider;
    private ImageView messageDivider;

    private TextView separationStatusText;

    private TextView chargeReminderStatusText;

    /**
     * Held so the remove confirmation can dismiss any earlier instance first and its button
     * callbacks can close it.
     */
    private SelfDoubleButtonDialog doubleButtonDialog;
    /**
     * Same reuse pattern as doubleButtonDialog, for the no-network notice.
     */
    private SelfNoTitleSingleButtonDialog singleButtonDialog;

    private RelativeLayout noonlightLayout;
    private ImageView noonlightDivider;
    private RelativeLayout chargeReminderLayout;
    private ImageView chargeReminderDivider;

    private NoonlightDialogFragment noonlightFragment;

    private RelativeLayout separationLayout;
    private ImageView separationDivider;

    // get ringtone text size
    private int ringtoneTextSize() {
        // Compares only the language code, so every Spanish locale gets the smaller size whatever
        // its country.
        final String language =  Locale.getDefault().getLanguage();
        // Sizes are in sp: 18 by default and 16 for Spanish, applied each time a ringtone label is
        // set.
        int size = 18;
        if (language.equals("es")) {
            size = 16;
        }
        return size;
    }

    /**
     * Maps the device type string to a settings image; unknown types, and a null type (the equals
     * calls are made on the literals), fall through to the key image set here.
     */
    private int getProductImageResId() {
        int id = R.mipmap.settings_key;
        if ("Key".equals(deviceType))
            id = R.mipmap.settings_key;
        else if ("Wallet".equals(deviceType))
            id = R.mipmap.settings_wallet;
        else if ("Card".equals(deviceType))
            id = R.mipmap.settings_card;
        else if ("Glasses".equals(deviceType))
            id = R.mipmap.settings_glasses;
        else if ("Stick-On".equals(deviceType))
            id = R.mipmap.settings_stick_on;
        else if ("PowerBank".equals(deviceType))
            id = R.mipmap.settings_powerbank;
        else if ("Protect".equals(deviceType))
            id = R.mipmap.settings_protect;
        else if ("Lighter".equals(deviceType))
            id = R.mipmap.settings_lighter;
        else if ("STC Tracker".equals(deviceType))
            id = R.mipmap.settings_key;
        else if ("Renault Finder".equals(deviceType))
            id = R.mipmap.settings_key;
        // Several types end on the key image as well, so only the wallet, card, glasses, stick-on,
        // power bank, protect and lighter types get their own image.
        return id;
    }

    // get screen height
    private int getScreenHeight(Context context) {
        // Returns the height in pixels from the default display metrics; every size in
        // onCreateDialog is a fraction of this value.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Reads a per-device flag whose key is the MAC followed by "ChargeReminder", for example
     * "AA:BB:CC:DD:EE:FF" gives "AA:BB:CC:DD:EE:FFChargeReminder"; it is false until something
     * stores true under that key.
     */
    private boolean isChargeReminderOn() {
        String key = macAddress + "ChargeReminder";
        // Must run while attached to an activity, since getActivity() supplies the preferences;
        // onStart meets this.
        return getActivity().getSharedPreferences("szeureka_bleinstall", 0).getBoolean(key, false);
    }

    /**
     * Same pattern as isChargeReminderOn, with the suffix "SeparationAlarm".
     */
    private boolean isSeparationAlarmOn() {
        String key = macAddress + "SeparationAlarm";
        return getActivity().getSharedPreferences("szeureka_bleinstall", 0).getBoolean(key, false);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.frameLayout_separation_layout:
            case R.id.frameLayout_separationAlarm:
            case R.id.frameLayout_seperationButton:
                // Opens the separation settings screen; the status text it affects is reread in
                // onStart when this dialog becomes visible again.
                Intent intent = new Intent(getActivity(), NetSafeZoneSettingsActivity.class);
                intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_ADDRESS", macAddress);
                intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_TYPE", deviceType);
                intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_ALARM_DELAYFLAG", alarmDelayFlag);
                getActivity().startActivity(intent);
                break;
            case R.id.frameLayout_removeorbit_button:
                // Removal needs a network connection, so with none only an informational dialog is
                // shown and nothing is posted.
                if (!NetworkUtils.isNetworkConnected(getActivity())) {
                    // Dismisses a notice still showing before a new one is created, so repeated
                    // taps never stack dialogs or leave one unreachable through the field.
                    if (singleButtonDialog != null && singleButtonDialog.isShowing()) {
                        singleButtonDialog.dismiss();
                    }
                    String message = getResources().getString(R.string.network_not_connected);
                    singleButtonDialog = new SelfNoTitleSingleButtonDialog(getActivity());
                    singleButtonDialog.setMessage(message);
                    singleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            singleButtonDialog.dismiss();
                        }
                    });
                    singleButtonDialog.show();
                }else {
                    // remove orbit button clicked
                    if (doubleButtonDialog != null && doubleButtonDialog.isShowing()) {
                        doubleButtonDialog.dismiss();
                    }
                    doubleButtonDialog = new SelfDoubleButtonDialog(getActivity());
                    doubleButtonDialog.setTitle(R.string.gs_removeorbit_title);
                    String msg = getResources().getString(R.string.gs_removeorbit_dialog);
                    // Replaces every lowercase "orbit" in the localized message with the device
                    // name, so a message without that word is shown unchanged.
                    doubleButtonDialog.setMessage(msg.replace("orbit", deviceName));
                    doubleButtonDialog.setYesOnclickListener(R.string.ok, new SelfDoubleButtonDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            // Posts two events for the same MAC, a delete request and a
                            // smart-alert removal; this dialog itself closes only when "result
                            // delete device" comes back in onMessageEvent.
                            doubleButtonDialog.dismiss();
                            MessageEvent me = new MessageEvent();
                            me.setRequest("request delete device");
                            me.setMac(macAddress);
                            EventBus.getDefault().post(me);
                            MessageEvent messageEvent = new MessageEvent();
                            messageEvent.setRequest("EVENT_SMART_ALERT_REMOVE");
                            messageEvent.setMac(macAddress);
                            EventBus.getDefault().post(messageEvent);
                        }
                    });
                    doubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfDoubleButtonDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick() {
                            doubleButtonDialog.dismiss();
                        }
                    });

                    doubleButtonDialog.show();
                }

                break;
            case R.id.frameLayout_categoryselect_layout:
            case R.id.frameLayout_categoryselect_title:
            case R.id.frameLayout_categoryselect_select:
            case R.id.frameLayout_categoryselect_button2:
                    // Starts the activity that edits the category, passing MAC, name and current
                    // category; the new value returns as a "result change category" event.
                    Intent intent1 = new Intent(getActivity(), NetAlexaSettingsActivity.class);
                    intent1.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_ADDRESS", macAddress);
                    intent1.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_NAME", deviceName);
                    intent1.putExtra("category", category);
                    getActivity().startActivity(intent1);
                break;
            case R.id.frameLayout_rename:
            case R.id.frameLayout_edit:
                    // The new name is not read back from this activity; it arrives as a "result
                    // rename orbit" event handled in onMessageEvent.
                    Intent intent2 = new Intent(getActivity(), NetRenameActivity.class);
                    intent2.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_ADDRESS", macAddress);
                    intent2.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_NAME", deviceName);
                    getActivity().startActivity(intent2);
                break;
            case R.id.frameLayout_cancel_title:
                // Dismisses the dialog built in onCreateDialog, which is the only place this field
                // is assigned.
                dialog.dismiss();
                break;
            case R.id.frameLayout_ringtone_button:
            case R.id.frameLayout_ringtone_layout:
            case R.id.frameLayout_ringtone_button2:
                    // Rebuilds the ringtone picker on every tap so it starts from the current
                    // ringtone, which onMessageEvent updates after each confirmed change.
                    if (ringtoneDialog != null && ringtoneDialog.isShowing()) {
                        ringtoneDialog.dismiss();
                    }
                    ringtoneDialog = new SelfRingtoneDialog(getActivity(), ringtone, ringtoneMax);
                    // Each of the five options closes the picker and posts "request settings
                    // ringtone" with its zero-based index (first option 0, fifth option 4); the
                    // row label changes only when the matching result event arrives.
                    ringtoneDialog.setRingtone1Listener(new SelfRingtoneDialog.onRingtone1OnclickListener() {
                        @Override
                        public void onRingtoneClick() {
                            ringtoneDialog.dismiss();
                            MessageEvent me = new MessageEvent();
                            me.setRequest("request settings ringtone");
                            me.setMac(macAddress);
                            me.setArg1(0);
                            EventBus.getDefault().post(me);
                        }
                    });
                    ringtoneDialog.setRingtone2Listener(new SelfRingtoneDialog.onRingtone2OnclickListener() {
                        @Override
                        public void onRingtoneClick() {
                            ringtoneDialog.dismiss();
                            MessageEvent me = new MessageEvent();
                            me.setRequest("request settings ringtone");
                            me.setMac(macAddress);
                            me.setArg1(1);
                            EventBus.getDefault().post(me);
                        }
                    });
                    ringtoneDialog.setRingtone3Listener(new SelfRingtoneDialog.onRingtone3OnclickListener() {
                        @Override
                        public void onRingtoneClick() {
                            ringtoneDialog.dismiss();
                            MessageEvent me = new MessageEvent();
                            me.setRequest("request settings ringtone");
                            me.setMac(macAddress);
                            me.setArg1(2);
                            EventBus.getDefault().post(me);
                        }
                    });
                    ringtoneDialog.setRingtone4Listener(new SelfRingtoneDialog.onRingtone3OnclickListener() {
                        @Override
                        public void onRingtoneClick() {
                            ringtoneDialog.dismiss();
                            MessageEvent me = new MessageEvent();
                            me.setRequest("request settings ringtone");
                            me.setMac(macAddress);
                            me.setArg1(3);
                            EventBus.getDefault().post(me);
                        }
                    });
                    ringtoneDialog.setRingtone5Listener(new SelfRingtoneDialog.onRingtone3OnclickListener() {
                        @Override
                        public void onRingtoneClick() {
                            ringtoneDialog.dismiss();
                            MessageEvent me = new MessageEvent();
                            me.setRequest("request settings ringtone");
                            me.setMac(macAddress);
                            me.setArg1(4);
                            EventBus.getDefault().post(me);
                        }
                    });
                    // Closing the picker without a choice posts nothing.
                    ringtoneDialog.setNoOnclickListener(new SelfRingtoneDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick() {
                            ringtoneDialog.dismiss();
                        }
                    });
                    ringtoneDialog.show();
                break;
            case R.id.frameLayout_chargereminder_layout:
            case R.id.chargereminder_txt:
            case R.id.chargereminderButton:
                // Reached only for the four types whose charge reminder row is wired in
                // onCreateDialog, since the other types have that row hidden and without
                // listeners.
                Intent intent_chargeReminder = new Intent(getActivity(), NetChargeReminderSettingsActivity.class);
                intent_chargeReminder.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_ADDRESS", macAddress);
                intent_chargeReminder.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_TYPE", deviceType);
                getActivity().startActivity(intent_chargeReminder);
                break;

            case R.id.rl_noonlight:
                // This row only shows a toast and starts no activity.
                ToastUtils.showShort(mActivity,"Coming Soon!");
                break;

            case R.id.rl_manage_contact:
                // Unlike the other rows, these start their activities through the fragment and
                // pass no extras, so no device MAC is sent with them.
                startActivity(new Intent(getActivity(), ContactListActivity.class));
                break;
            case R.id.rl_custom_message:
                startActivity(new Intent(getActivity(), CustomMessageActivity.class));
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the arguments are read so results for this MAC can be delivered while
        // the dialog exists; onDestroy unregisters it to end the pairing.
        EventBus.getDefault().register(this);

        // The fragment must be created with an arguments Bundle; a missing one makes every read
        // below throw.
        Bundle arguments = getArguments();
        // Missing string keys return null and missing numeric or boolean keys return 0 or false,
        // so a device without a ringtone value reads as ringtone 0, not as hidden.
        macAddress = arguments.getString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_ADDRESS");
        deviceName = arguments.getString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_NAME");
        ringtone = arguments.getInt("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_RINGTONE");
        ringtoneMax = arguments.getInt("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_RINGTONE_MAX");
        ringtoneVolume = arguments.getInt("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_RINGTONE_VOL");
        deviceType = arguments.getString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_TYPE");
        firmwareVersion = arguments.getString("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_FIRMWARE");
        alarmDelayFlag = arguments.getBoolean("com.dorsavik.android.orbit.proximity.EXTRA_ALARM_DELAYFLAG");
        userId = arguments.getString("userid");
        noonlightActivated = arguments.getBoolean("isNoonlightActivate", false);
        category = arguments.getString("category");

        // Clearing the category makes onCreateDialog hide the category row for this type, whatever
        // category was passed in.
        if ("Lighter".equals(deviceType)) {
           category = "";
        }

        mActivity = (NetMainActivity)getActivity();

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the BottomDialog style with no title and closes when the user touches outside the
        // window.
        dialog = new Dialog(getActivity(), R.style.BottomDialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_bottom);
        dialog.setCanceledOnTouchOutside(true);

        // Integer division first keeps the result whole: on a 1920-pixel screen 1920/32 = 60 and
        // 60*21 = 1260 pixels, about two thirds of the height; with 2340 pixels, 2340/32 truncates
        // to 73 and the height is 1533.
        int normalWindowHeight = getScreenHeight(getActivity()) / 32 * 21;
        Window window = dialog.getWindow();
        WindowManager.LayoutParams parms = window.getAttributes();
        // Anchors the window to the bottom edge at full width, so it opens as a sheet from below.
        parms.gravity = Gravity.BOTTOM;
        parms.width = WindowManager.LayoutParams.MATCH_PARENT;
        parms.height = normalWindowHeight;
        window.setAttributes(parms);

        FrameLayout frameLayoutParent = dialog.findViewById(R.id.frameLayoutParent);
        ViewGroup.LayoutParams vlp0 = frameLayoutParent.getLayoutParams();
        // The root layout is given the window height so its content fills the sheet exactly.
        vlp0.height = parms.height;
        frameLayoutParent.setLayoutParams(vlp0);

        LinearLayout parent = dialog.findViewById(R.id.settingsLinearLayout);
        ViewGroup.LayoutParams vlpParent= parent.getLayoutParams();
        // The settings list gets 18/32 of the screen: 60*18 = 1080 pixels on a 1920-pixel screen.
        vlpParent.height = getScreenHeight(getActivity())/32*18;
        parent.setLayoutParams(vlpParent);

        // One row is two fifteenths of the list height: 1080/15 = 72, times 2 = 144 pixels on a
        // 1920-pixel screen, so about seven and a half rows fit.
        int height_row = getScreenHeight(getActivity())/32*18/15*2;

        ScrollView parent1 = dialog.findViewById(R.id.settingsScrollLayout);
        ViewGroup.LayoutParams vlpParent1= parent1.getLayoutParams();
        // The scroll area and its inner layout are three rows high (432 pixels in the example),
        // and extra rows are reached by scrolling.
        vlpParent1.height = height_row*3;
        parent1.setLayoutParams(vlpParent1);

        LinearLayout settingsLinearLayout_sub = dialog.findViewById(R.id.settingsLinearLayout_sub);
        ViewGroup.LayoutParams params_sub= settingsLinearLayout_sub.getLayoutParams();
        params_sub.height = height_row*3;
        settingsLinearLayout_sub.setLayoutParams(params_sub);

        // Each fixed row below is set to the same row height so rows line up whatever the layout
        // file declares.
        RelativeLayout editTitle = dialog.findViewById(R.id.frameLayout_edittitle_layout);
        ViewGroup.LayoutParams vlp1 = editTitle.getLayoutParams();
        vlp1.height = height_row;
        editTitle.setLayoutParams(vlp1);

        RelativeLayout separationAlarm = dialog.findViewById(R.id.frameLayout_separation_layout);
        ViewGroup.LayoutParams vlp2 = separationAlarm.getLayoutParams();
        vlp2.height = height_row;
        separationAlarm.setLayoutParams(vlp2);

        RelativeLayout ringtoneAlarm = dialog.findViewById(R.id.frameLayout_ringtone_layout);
        ViewGroup.LayoutParams vlp3 = ringtoneAlarm.getLayoutParams();
        vlp3.height = height_row;
        ringtoneAlarm.setLayoutParams(vlp3);

        RelativeLayout chargeReminderAlarm = dialog.findViewById(R.id.frameLayout_chargereminder_layout);
        ViewGroup.LayoutParams vlp6 = chargeReminderAlarm.getLayoutParams();
        vlp6.height = height_row;
        chargeReminderAlarm.setLayoutParams(vlp6);

        RelativeLayout removeButton = dialog.findViewById(R.id.frameLayout_removeorbit_layout);
        ViewGroup.LayoutParams vlp5 = removeButton.getLayoutParams();
        vlp5.height = height_row;
        removeButton.setLayoutParams(vlp5);

        // The local name hides the category field, which is why this.category is written wherever
        // the String is meant.
        final RelativeLayout category = dialog.findViewById(R.id.frameLayout_categoryselect_layout);
        categoryText = dialog.findViewById(R.id.frameLayout_categoryselect_select);
        categoryText.setText(this.category);
        // Only an exact empty string hides the row; a null category from the arguments leaves the
        // row visible with no text.
        if ("".equals(this.category)) {
            category.setVisibility(View.GONE);
            ImageView categoryline = dialog.findViewById(R.id.frameLayout_categoryselect_divideline);
            categoryline.setVisibility(View.GONE);
        } else {
            // Listeners are attached only in the visible branch, so a hidden category row never
            // reaches onClick.
            ViewGroup.LayoutParams paramsCategory = category.getLayoutParams();
            paramsCategory.height = height_row;
            category.setLayoutParams(paramsCategory);
            category.setOnClickListener(this);
                TextView categoryTitle = dialog.findViewById(R.id.frameLayout_categoryselect_title);
                ImageView settingsImgage = dialog.findViewById(R.id.frameLayout_categoryselect_button2);

                categoryTitle.setOnClickListener(this);
                categoryText.setOnClickListener(this);
                settingsImgage.setOnClickListener(this);
        }

        ImageView productImage = dialog.findViewById(R.id.productTypeImage);
        productImage.setImageResource(getProductImageResId());
        // The image is a square whose side is 6/32 of the screen height, 360 pixels on a
        // 1920-pixel screen.
        ViewGroup.MarginLayoutParams parms2 = (ViewGroup.MarginLayoutParams) productImage.getLayoutParams();
        parms2.width = getScreenHeight(getActivity()) / 32 * 6;
        parms2.height = getScreenHeight(getActivity()) / 32 * 6;
        productImage.setLayoutParams(parms2);

        // Looks up the same separation row resized above; the separation row, its text and its
        // icon all open the separation settings.
        RelativeLayout separationAlarmButton = dialog.findViewById(R.id.frameLayout_separation_layout);
        TextView separationAlarmText = dialog.findViewById(R.id.frameLayout_separationAlarm);
        ImageView separationAlarmImgage = dialog.findViewById(R.id.frameLayout_seperationButton);

        separationAlarmButton.setOnClickListener(this);
        separationAlarmText.setOnClickListener(this);
        separationAlarmImgage.setOnClickListener(this);

        // The remove action is wired on the image only, not on its surrounding row.
        ImageView removeButtonImage = dialog.findViewById(R.id.frameLayout_removeorbit_button);
        removeButtonImage.setOnClickListener(this);

        Button cancel = dialog.findViewById(R.id.frameLayout_cancel_title);
        cancel.setOnClickListener(this);

        // editButton and nameText refer to the same view, so the listener is set on it twice and
        // the name row both shows the name and opens renaming.
        TextView editButton = dialog.findViewById(R.id.frameLayout_edit);
        editButton.setOnClickListener(this);
        nameText = dialog.findViewById(R.id.frameLayout_edit);
        nameText.setText(deviceName);
        nameText.setOnClickListener(this);

        TextView firmwareText = dialog.findViewById(R.id.frameLayout_firmware_txt);
        String firmware = getString(R.string.firmware);
        // An empty version clears the text; otherwise it reads as the localized label, a space,
        // then the version.
        if (!"".equals(firmwareVersion))
            firmwareText.setText(firmware+" "+firmwareVersion);
        else
            firmwareText.setText("");

        final RelativeLayout ringtoneButton = dialog.findViewById(R.id.frameLayout_ringtone_layout);
        final TextView ringtoneTextTitle = dialog.findViewById(R.id.frameLayout_ringtone_title);

        // Negative values hide the ringtone row; 0 to 4 choose the label, and any higher value
        // keeps the label from the layout while the row stays clickable.
        if (ringtone >= 0) {
            ringtoneText = dialog.findViewById(R.id.frameLayout_ringtone_button);
            switch (ringtone) {
                case 0:
                    ringtoneText.setText(R.string.ringtone_1);
                    ringtoneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ringtoneTextSize());
                    break;
                case 1:
                    ringtoneText.setText(R.string.ringtone_2);
                    ringtoneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ringtoneTextSize());
                    break;
                case 2:
                    ringtoneText.setText(R.string.ringtone_3);
                    ringtoneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ringtoneTextSize());
                    break;
                case 3:
                    ringtoneText.setText(R.string.ringtone_4);
                    ringtoneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ringtoneTextSize());
                    break;
                case 4:
                    ringtoneText.setText(R.string.ringtone_5);
                    ringtoneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ringtoneTextSize());
                    break;
            }
            ringtoneButton.setOnClickListener(this);
            ringtoneTextTitle.setOnClickListener(this);
            ringtoneText.setOnClickListener(this);
        }else {
            RelativeLayout ringtone = dialog.findViewById(R.id.frameLayout_ringtone_layout);
            ringtone.setVisibility(View.GONE);
            ImageView ringtoneline = dialog.findViewById(R.id.frameLayout_ringtone_divideline);
            ringtoneline.setVisibility(View.GONE);
        }

        // lighter for v3 fw, not support ringtone
        if (firmwareVersion.contains("v3.")) {
            if ("S.T.Dupont Lighter".equals(deviceType) ||
                    "Lighter".equals(deviceType)) {
                dialog.findViewById(R.id.frameLayout_ringtone_layout).setVisibility(View.GONE);
                dialog.findViewById(R.id.frameLayout_ringtone_divideline).setVisibility(View.GONE);
            }
        }

        // Only these four types keep the charge reminder row and its listeners; the rest hide the
        // row and its divider.
        if ("Wallet".equals(deviceType)
                || "PowerBank".equals(deviceType)
                || "Protect".equals(deviceType)
                || "Lighter".equals(deviceType)) {
            RelativeLayout chargereminderlayout = dialog.findViewById(R.id.frameLayout_chargereminder_layout);
            TextView chargereminderText = dialog.findViewById(R.id.chargereminder_txt);
            ImageView chargereminderImgage = dialog.findViewById(R.id.chargereminderButton);

            chargereminderlayout.setOnClickListener(this);
            chargereminderText.setOnClickListener(this);
            chargereminderImgage.setOnClickListener(this);
        } else {
            dialog.findViewById(R.id.frameLayout_chargereminder_layout).setVisibility(View.GONE);
            dialog.findViewById(R.id.chargereminder_divide).setVisibility(View.GONE);
        }

        // References kept in fields so onStart can refresh the status texts and the type check
        // below can toggle the rows.
        separationStatusText = dialog.findViewById(R.id.separationAlarm_status);
        chargeReminderStatusText = dialog.findViewById(R.id.chargereminder_status);
        manageContactLayout = dialog.findViewById(R.id.rl_manage_contact);
        customMessageLayout = dialog.findViewById(R.id.rl_custom_message);
        noonlightLayout = dialog.findViewById(R.id.rl_noonlight);
        contactDivider = dialog.findViewById(R.id.iv_divide_contact);
        messageDivider = dialog.findViewById(R.id.iv_divide_message);
        noonlightDivider = dialog.findViewById(R.id.iv_divide_noonlight);
        chargeReminderLayout = dialog.findViewById(R.id.frameLayout_chargereminder_layout);
        chargeReminderDivider = dialog.findViewById(R.id.chargereminder_divide);
        separationLayout = dialog.findViewById(R.id.frameLayout_separation_layout);
        separationDivider = dialog.findViewById(R.id.frameLayout_separation_divid);

        manageContactLayout.setOnClickListener(this);
        customMessageLayout.setOnClickListener(this);
        noonlightLayout.setOnClickListener(this);

        // For "Protect" the contact and message rows are shown and the charge reminder row is
        // hidden again, overriding the earlier type check; the noonlightLayout row is shown only
        // when DateUtil.isUSTimeZone() returns true.
        if ("Protect".equals(deviceType)) {
            manageContactLayout.setVisibility(View.VISIBLE);
            customMessageLayout.setVisibility(View.VISIBLE);
            noonlightLayout.setVisibility(View.GONE);
            contactDivider.setVisibility(View.VISIBLE);
            messageDivider.setVisibility(View.VISIBLE);
            noonlightDivider.setVisibility(View.GONE);

            chargeReminderLayout.setVisibility(View.GONE);
            chargeReminderDivider.setVisibility(View.GONE);
            separationLayout.setVisibility(View.VISIBLE);
            separationDivider.setVisibility(View.VISIBLE);

            if (DateUtil.isUSTimeZone()) {
                noonlightLayout.setVisibility(View.VISIBLE);
                noonlightDivider.setVisibility(View.VISIBLE);
            }

        } else {
            manageContactLayout.setVisibility(View.GONE);
            customMessageLayout.setVisibility(View.GONE);
            noonlightLayout.setVisibility(View.GONE);
            contactDivider.setVisibility(View.GONE);
            messageDivider.setVisibility(View.GONE);
            noonlightDivider.setVisibility(View.GONE);
        }

        RelativeLayout rl_ringtone_vol = dialog.findViewById(R.id.frameLayout_ringtone_vol_layout);
        ImageView iv_ringtone_vol = dialog.findViewById(R.id.frameLayout_ringtone_vol_divideline);

        distanceGroup = dialog.findViewById(R.id.distanceradioGroup);
        nearButton = dialog.findViewById(R.id.radioNear);
        middleButton = dialog.findViewById(R.id.radioMiddle);
        farButton = dialog.findViewById(R.id.radioFar);

        // Only values 1 to 3 show the volume row; 0 (also the value when the argument is missing)
        // and anything above 3 hide it.
        if (ringtoneVolume > 0 && ringtoneVolume < 4) {
           rl_ringtone_vol.setVisibility(View.VISIBLE);
           iv_ringtone_vol.setVisibility(View.VISIBLE);

            // The checked button gets black text and the other two the prox_red color, the same
            // rule the listener below applies on each change.
            switch (ringtoneVolume) {
                case 1:
                    // Near
                    nearButton.setTextColor(Color.BLACK);
                    middleButton.setTextColor(getResources().getColor(R.color.prox_red));
                    farButton.setTextColor(getResources().getColor(R.color.prox_red));
                    nearButton.setChecked(true);
                    break;

                case 2:
                    // Middle
                    middleButton.setTextColor(Color.BLACK);
                    nearButton.setTextColor(getResources().getColor(R.color.prox_red));
                    farButton.setTextColor(getResources().getColor(R.color.prox_red));
                    middleButton.setChecked(true);
                    break;

                case 3:
                    // Far
                    farButton.setTextColor(Color.BLACK);
                    farButton.setChecked(true);
                    nearButton.setTextColor(getResources().getColor(R.color.prox_red));
                    middleButton.setTextColor(getResources().getColor(R.color.prox_red));
                    break;

                default:

                    break;
            }

       } else {
           rl_ringtone_vol.setVisibility(View.GONE);
           iv_ringtone_vol.setVisibility(View.GONE);
       }

        // Attached after the initial setChecked calls, so restoring the saved selection posts no
        // event; only later user changes are sent.
        distanceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each choice posts "result settings ringtone vol" with 1 for near, 2 for middle
                // and 3 for far, the same numbering ringtoneVolume uses.
                switch (checkedId) {

                    case R.id.radioNear:
                        // Near
                        nearButton.setTextColor(Color.BLACK);
                        middleButton.setTextColor(getResources().getColor(R.color.prox_red));
                        farButton.setTextColor(getResources().getColor(R.color.prox_red));

                        MessageEvent me = new MessageEvent();
                        me.setRequest("result settings ringtone vol");
                        me.setMac(macAddress);
                        me.setArg1(1);
                        EventBus.getDefault().post(me);
                        break;

                    case R.id.radioMiddle:
                        // Middle
                        middleButton.setTextColor(Color.BLACK);
                        nearButton.setTextColor(getResources().getColor(R.color.prox_red));
                        farButton.setTextColor(getResources().getColor(R.color.prox_red));

                        MessageEvent me1 = new MessageEvent();
                        me1.setRequest("result settings ringtone vol");
                        me1.setMac(macAddress);
                        me1.setArg1(2);
                        EventBus.getDefault().post(me1);
                        break;

                    case R.id.radioFar:
                        // Far
                        farButton.setTextColor(Color.BLACK);
                        nearButton.setTextColor(getResources().getColor(R.color.prox_red));
                        middleButton.setTextColor(getResources().getColor(R.color.prox_red));

                        MessageEvent me2 = new MessageEvent();
                        me2.setRequest("result settings ringtone vol");
                        me2.setMac(macAddress);
                        me2.setArg1(3);
                        EventBus.getDefault().post(me2);
                        break;

                    default:
                        break;
                }
            }
        });

        // The returned dialog is also stored in the field, so cancel clicks and the delete result
        // can dismiss it later.
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        final String request = event.getRequest();
         if (request != null) {
             if (!macAddress.equals(event.getMac()))
                 return;

            // A confirmed delete for this MAC closes the whole settings sheet.
            if ("result delete device".equals(request)) {
                dialog.dismiss();
            } else if ("result rename orbit".equals(request)) {
                // The new name comes from the event message and replaces both the field and the
                // name row text.
                deviceName = event.getMessage();
                nameText.setText(deviceName);
            } else if ("result settings ringtone".equals(request)) {
                // The stored index is updated first so the next picker opens on it; an index
                // outside 0 to 4 is stored but leaves the label unchanged.
                ringtone = event.getArg1();
                switch (event.getArg1()) {
                    case 0:
                        ringtoneText.setText(R.string.ringtone_1);
                        ringtoneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ringtoneTextSize());
                        break;
                    case 1:
                        ringtoneText.setText(R.string.ringtone_2);
                        ringtoneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ringtoneTextSize());
                        break;
                    case 2:
                        ringtoneText.setText(R.string.ringtone_3);
                        ringtoneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ringtoneTextSize());
                        break;
                    case 3:
                        ringtoneText.setText(R.string.ringtone_4);
                        ringtoneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ringtoneTextSize());
                        break;
                    case 4:
                        ringtoneText.setText(R.string.ringtone_5);
                        ringtoneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ringtoneTextSize());
                        break;
                }
            } else if (request.equals("result change category")) {
                // Only an arg1 of 0 applies the change; other values leave the category and the
                // name as they are.
                if(event.getArg1() == 0) {
                    category = event.getMessage();
                    categoryText.setText(category);

                    // The name is replaced only when the event carries one, so a category change
                    // alone keeps the current name.
                    if(event.getName() != null) {
                        deviceName = event.getName();
                        nameText.setText(deviceName);
                    }

                }

            } else if (request.equals("request change category")) {

            }

        }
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
        if (isSeparationAlarmOn()){
            separationStatusText.setText(R.string.gs_new_separation_on);
        }else {
            separationStatusText.setText(R.string.gs_new_separation_off);
        }
        if (isChargeReminderOn()) {
            // Both rows use the same on and off strings; only the preference key differs.
            chargeReminderStatusText.setText(R.string.gs_new_separation_on);
        } else {
            chargeReminderStatusText.setText(R.string.gs_new_separation_off);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Forwards the payment result to noonlightFragment when that field is set; with it null the
     * call does nothing.
     */
    public void showPayResult(boolean result) {

        if (noonlightFragment != null) {
            noonlightFragment.showPayResult(result);
        }
    }
}
