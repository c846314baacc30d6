/*
 * Runs a screen for adding or editing one emergency contact: which alerts the contact receives,
 * and an invite sent to them by SMS. onCreate binds the views and then reads the intent; action 1
 * edits a passed ContactsBean, any other value adds a contact from a passed name and phone or from
 * a blank pre-fill form. saveContact posts contactName, phoneNumber and a semicolon-joined list of
 * the checked switches to an add or update endpoint. A first successful add stores the returned
 * contact and calls sendInvite, which registers a random shareId, builds a Branch short link and
 * opens the SMS composer. The back key and back icon both save with finishAfter set, so leaving
 * the page goes through the server call.
 */
package com.dorsavik.android.orbit.activity_net.protect;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.rilixtech.CountryCodePicker;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.Xutils.XUtil;
import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;
import com.dorsavik.android.orbit.activity_net.BaseActivity;
import com.dorsavik.android.orbit.model.CommonResultBean;
import com.dorsavik.android.orbit.model.ContactsBean;
import com.dorsavik.android.orbit.model.ContactsResultBean;
import com.dorsavik.android.orbit.ui.ActionSheetDialog;
import com.dorsavik.android.orbit.ui.ProtectSaveInfoDialog;
import com.dorsavik.android.orbit.ui.RegularEditText;
import com.dorsavik.android.orbit.ui.RegularTextView;
import com.dorsavik.android.orbit.ui.SelfDoubleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfSingleButtonDialog;
import com.dorsavik.android.orbit.utility.ToastUtils;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 添加/编辑联系人
 */

public class EditContactActivity extends BaseActivity implements View.OnClickListener {

    /**
     * View references filled by initViews; they stay null until it runs, so onCreate must call
     * initViews before anything touches them.
     */
    private ImageView backIcon;
    private RegularTextView saveButton;
    private RegularTextView nameLabel;
    private RegularEditText nameInput;
    private RegularTextView phoneLabel;
    private RegularEditText phoneInput;
    private RegularTextView emailLabel;
    private RegularEditText emailInput;
    private RegularTextView resendButton;

    private Switch checkInSwitch;
    private Switch yellowAlertSwitch;
    private Switch redAlertSwitch;
    private ImageView deleteIcon;
    private RegularTextView bottomText;

    /**
     * Pre-fill views are shown only when adding with neither name nor phone in the intent;
     * detailScroll is shown in every other case, and a successful first add swaps the two.
     */
    private LinearLayout preFillLayout;
    private RegularEditText preNameInput;
    private CountryCodePicker countryPicker;
    private RegularEditText prePhoneInput;

    private ScrollView detailScroll;
    /**
     * Branch singleton fetched in initFromIntent; link building below goes through branchObject
     * instead.
     */
    private Branch branchInstance;
    private BranchUniversalObject branchObject;
    /**
     * Ten-character id from getRandomString, sent to the createShare endpoint and embedded as
     * "invite" metadata in the Branch link so both refer to the same share.
     */
    private String shareId;
    /**
     * Map from the intent, keyed by the strings of R.string.protect_6, protect_7 and protect_8; a
     * false value stops the matching switch from being turned off for a confirmed or new contact.
     */
    private Map<String, Boolean> alertInfo;
    private String[] sheetOptions;

    private LinearLayout containerLayout;

    /**
     * The values actually posted to the server; kept apart from nameInput, whose text carries a
     * status suffix in parentheses.
     */
    private String phoneNumber = "";
    private String contactName = "";

    /**
     * 1 means editing an existing contact; 0, the default when the extra is missing, means adding.
     */
    private int actionType;

    /**
     * Null while adding until the server returns the new contact; non-null selects the update
     * endpoint, adds contactId to requests and lets the delete dialog open.
     */
    private ContactsBean contact;

    /**
     * Empty until a short link has been created; once set, sendInvite reuses it and skips the
     * server round trip.
     */
    private String inviteText;

    /**
     * Each dialog field holds the latest instance so a showing one can be dismissed before a new
     * one replaces it.
     */
    private SelfDoubleButtonDialog removeDialog;
    private SelfNoTitleSingleButtonDialog notifyDialog;
    private SelfSingleButtonDialog resultDialog;
    private ProtectSaveInfoDialog saveDialog;

    /**
     * initViews must run first: initFromIntent sets visibility and switch states on those views
     * and may call saveContact, which reads them.
     */
    @Override
    protected void onDestroy() {
        if (removeDialog != null) removeDialog.dismiss();
        if (notifyDialog != null) notifyDialog.dismiss();
        if (resultDialog != null) resultDialog.dismiss();
        if (saveDialog != null) saveDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_contact);

        initViews();
        initFromIntent();
    }

    // 显示分享面板, 选择渠道并关闭后结束页面
    private boolean shareChannelSelected = false;
    /**
     * Opens Branch's share sheet for branchObject, so it needs createShareLink to have set that
     * object first. The page closes with RESULT_OK only if a channel was picked before the sheet
     * closed; dismissing it without a choice leaves the page open.
     */
    private void showShareSheet() {
        LinkProperties linkProperties = new LinkProperties()
                .addControlParameter("custom", "yes");
        ShareSheetStyle shareSheetStyle = new ShareSheetStyle(activity, getString(R.string.protect_87), getString(R.string.protect_88))
                .setCopyUrlStyle(ContextCompat.getDrawable(this, android.R.drawable.ic_menu_send), getString(R.string.protect_89), getString(R.string.protect_90))
                .setMoreOptionStyle(ContextCompat.getDrawable(this, android.R.drawable.ic_menu_search), getString(R.string.protect_91))
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.HANGOUT)
                .setAsFullWidthStyle(true)
                .setSharingTitle(getString(R.string.protect_92));
        branchObject.showShareSheet(this, linkProperties, shareSheetStyle, new Branch.BranchLinkShareListener() {
            @Override
            public void onShareLinkDialogLaunched() {
            }
            @Override
            public void onShareLinkDialogDismissed() {
                // shareChannelSelected is set in onChannelSelected, which fires before the
                // dismissal callback when the user picks an app.
                if (shareChannelSelected) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
            @Override
            public void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {
            }

            @Override
            public void onChannelSelected(String channelName) {
                shareChannelSelected = true;
            }
        });

    }

    // 创建分享连接
    private void createShareLink() {
        // Closes the save prompt before the asynchronous link request so it is not left over the
        // SMS composer.
        if (saveDialog != null) {
            saveDialog.dismiss();
        }
        // 创建分享
        branchObject = new BranchUniversalObject()
                .setCanonicalIdentifier("orbit")
                .setTitle("Orbit")
                .setContentDescription(getString(R.string.protect_93))
                .setContentImageUrl("https://cdn.branch.io/branch-assets/1546486908746-og_image.png")
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setContentMetadata(new ContentMetadata().addCustomMetadata("invite", shareId));
        // Link creation is asynchronous; the SMS intent is built only inside the callback, once a
        // URL exists.
        LinkProperties linkProperties = new LinkProperties()
                .addControlParameter("custom_data", "yes");
        branchObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    // Example: with a returned URL u, inviteText becomes the protect_88 text, a
                    // newline, then u; it is cached so a later resend skips the server.
                    inviteText = getString(R.string.protect_88) + "\n" + url;
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("smsto:" + phoneNumber));
                    intent.putExtra("sms_body", inviteText);
                    // Request code 0x43f is the one onActivityResult checks to show the result
                    // dialog after the composer returns.
                    startActivityForResult(intent, 0x43f);
                } else {
                    new StringBuilder().append("BranchSDKA error ").append(error.getMessage());
                    ToastUtils.showShort(activity, String.valueOf(error.getMessage()));
                }
            }
        });

    }

    private ActionSheetDialog.OnSheetItemClickListener sheetClickListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onClick(int arg0) {
            if (arg0 == 1) {
                Uri uri = Uri.parse("mailto:" + emailInput.getText().toString());
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.protect_94));
                intent.putExtra(Intent.EXTRA_TEXT, inviteText);
                startActivity(Intent.createChooser(intent, getString(R.string.protect_95)));
            }
            if (arg0 == 2) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:" + phoneInput.getText().toString()));
                intent.putExtra("sms_body", inviteText);
                startActivityForResult(intent, 0x43f);
            }
            if (arg0 == 3) {
                showShareSheet();
            }

        }
    };


    // 显示删除联系人弹窗
    private void showDeleteDialog() {
        // Only an existing contact can be deleted: one being edited, or one just returned by a
        // successful add.
        if (contact == null) {
            return;
        }
        // Dismisses a dialog still showing before a new one is created, so two are never stacked.
        if (removeDialog != null && removeDialog.isShowing()) {
            removeDialog.dismiss();
        }
        removeDialog = new SelfDoubleButtonDialog(activity);
        removeDialog.setTitle(R.string.gs_removeorbit_title);
        removeDialog.setMessage(getString(R.string.protect_61) + contact.getName() + "?");
        removeDialog.setYesOnclickListener(R.string.ok, new SelfDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                // Session cookie and host flag come from the same preferences file used by every
                // request here; session may be null if no cookie was stored.
                SharedPreferences sharedPreferences = getSharedPreferences("szeureka_bleinstall", 0);
                String session = sharedPreferences.getString("Cookie", null);
                boolean httpFlag = sharedPreferences.getBoolean("httpflag", false);
                String urlGetContacts = XUtil.getOrbitHost(httpFlag) + "/e911/deleteContactById";
                Map<String, Object> paramsGetContacts = new HashMap<>();
                paramsGetContacts.put("Accept", "application/json, text/plain, */*");
                paramsGetContacts.put("Cookie", session);
                paramsGetContacts.put("contactId", contact.getContactId());
                // Errors and cancellation are ignored, so a failed delete leaves the page open
                // with the contact still shown.
                XUtil.Post(session, urlGetContacts, paramsGetContacts, new MyCallBack<String>() {
                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {

                    }

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onSuccess(String s) {
                        Gson gson = new Gson();
                        CommonResultBean commonResultBean = gson.fromJson(s, CommonResultBean.class);
                        if (commonResultBean != null) {
                            // Only a result of "ok" closes the page, and RESULT_OK tells the
                            // caller the list changed.
                            if (commonResultBean.result.equals("ok")) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    }
                });
                // The dialog closes right away, before the response arrives, while the delete
                // request runs in the background.
                removeDialog.dismiss();
            }
        });
        removeDialog.setNoOnclickListener(R.string.cancel, new SelfDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                removeDialog.dismiss();
            }
        });
        removeDialog.show();
    }

    // 从上一页面获取数据并初始化
    // 判断是编辑还是添加联系人
    private void initFromIntent() {
        // Option labels kept for an action sheet.
        sheetOptions = new String[] {
        getString(R.string.protect_84), getString(R.string.protect_85), getString(R.string.protect_86)};
        // The unchecked cast trusts the caller to put a String-to-Boolean map under "alertInfo".
        alertInfo = (Map<String, Boolean>) getIntent().getSerializableExtra("alertInfo");
        branchInstance = Branch.getInstance();
        actionType = getIntent().getIntExtra("action", 0);
        // Edit mode: the contact is already stored, so no save button and no pre-fill form.
        if (actionType == 1) {
            preFillLayout.setVisibility(View.GONE);
            detailScroll.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
            contact = (ContactsBean) getIntent().getSerializableExtra("bean");
            phoneNumber = contact.getPhoneNumber();
            contactName = contact.getName();
            // Each stored type is matched against the localized labels; a match turns its switch
            // on. setChecked(true) calls the listeners with isChecked true, so no notify dialog
            // appears here.
            for (String type : contact.getMessageType()) {
                if (getString(R.string.protect_6).equals(type)) {
                    checkInSwitch.setChecked(true);
                } else if (getString(R.string.protect_7).equals(type)) {
                    yellowAlertSwitch.setChecked(true);
                } else if (getString(R.string.protect_8).equals(type)) {
                    redAlertSwitch.setChecked(true);
                }
            }
            // Both branches show the delete controls; a confirmed contact hides resend and gets
            // the protect_58 suffix, an unconfirmed one keeps resend and gets protect_59.
            if (contact.getConfirmedFlag() == 1) {
                deleteIcon.setVisibility(View.VISIBLE);
                bottomText.setText(getString(R.string.protect_21));
                resendButton.setVisibility(View.INVISIBLE);
                nameInput.setText(contactName + "(" + getString(R.string.protect_58) + ")");
            } else {
                deleteIcon.setVisibility(View.VISIBLE);
                bottomText.setText(getString(R.string.protect_21));
                resendButton.setVisibility(View.VISIBLE);
                nameInput.setText(contactName + "(" + getString(R.string.protect_59) + ")");
            }
        } else {
            // Add mode: nothing exists on the server yet, so delete and resend start hidden.
            resendButton.setVisibility(View.INVISIBLE);
            deleteIcon.setVisibility(View.INVISIBLE);
            bottomText.setVisibility(View.INVISIBLE);
            phoneNumber = getIntent().getStringExtra("phone");
            contactName = getIntent().getStringExtra("name");
            // A new contact starts with all three alerts enabled.
            redAlertSwitch.setChecked(true);
            yellowAlertSwitch.setChecked(true);
            checkInSwitch.setChecked(true);
            // With neither value from the intent, the blank pre-fill form is shown and the save
            // button is the only way forward.
            if (TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(contactName)) {
                preFillLayout.setVisibility(View.VISIBLE);
                detailScroll.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
            } else {
                saveButton.setVisibility(View.GONE);
                nameInput.setText(contactName + "(" + getString(R.string.protect_59) + ")");
                preFillLayout.setVisibility(View.GONE);
                detailScroll.setVisibility(View.VISIBLE);

                // With a name or phone from the intent, the add request is sent at once; on
                // success it triggers the SMS invite.
                saveContact(false);
            }
        }
    }

    // 初始化页面上的控件
    private void initViews() {
        // Looks up every view and wires the listeners; focus, switch and click handlers all read
        // fields that initFromIntent sets later.
        setActionBarColor(R.color.colorSettinsSafeZooBackground);
        backIcon = findViewById(R.id.iv_back);
        saveButton = findViewById(R.id.tv_save);
        nameLabel = findViewById(R.id.tv_name);
        nameInput = findViewById(R.id.et_name);
        phoneLabel = findViewById(R.id.tv_phone);
        phoneInput = findViewById(R.id.et_phone);
        emailLabel = findViewById(R.id.tv_email);
        emailInput = findViewById(R.id.et_email);
        resendButton = findViewById(R.id.tv_resend);
        checkInSwitch = findViewById(R.id.sw_checkin);
        yellowAlertSwitch = findViewById(R.id.sw_yellow_alert);
        redAlertSwitch = findViewById(R.id.sw_red_alert);
        deleteIcon = findViewById(R.id.iv_del);
        bottomText = findViewById(R.id.iv_bottom_text);

        preFillLayout = findViewById(R.id.ll_pre_fill);
        preNameInput = findViewById(R.id.et_pre_name);
        countryPicker = findViewById(R.id.ccp);
        prePhoneInput = findViewById(R.id.et_pre_phone);
        detailScroll = findViewById(R.id.sl_detail);

        containerLayout = findViewById(R.id.ll_container);

        // Touching the background moves focus to the container, so nameInput loses focus and its
        // listener saves the edited name and restores the suffix. Returning false lets the touch
        // carry on, so scrolling still works.
        containerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                containerLayout.setFocusable(true);
                containerLayout.setFocusableInTouchMode(true);
                containerLayout.requestFocus();
                return false;
            }
        });
        detailScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                containerLayout.setFocusable(true);
                containerLayout.setFocusableInTouchMode(true);
                containerLayout.requestFocus();
                return false;
            }
        });

        // Gaining focus shows the bare name for editing; losing focus stores the text in
        // contactName and appends the status suffix again. Example: typing "Ann" and leaving gives
        // "Ann(" + protect_59 text + ")" for a new or unconfirmed contact.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    nameInput.setText(contactName);
                } else {
                    contactName = nameInput.getText().toString();
                    if (contact == null) {
                        nameInput.setText(contactName + "(" + getString(R.string.protect_59) + ")");
                    } else if (contact.getConfirmedFlag() == 1){
                        nameInput.setText(contactName + "(" + getString(R.string.protect_58) + ")");
                    } else {
                        nameInput.setText(contactName + "(" + getString(R.string.protect_59) + ")");
                    }

                }
            }
        });

        // An unconfirmed contact's switches toggle freely. Otherwise, turning one off while
        // alertInfo holds false for it turns it back on and explains why; the reverting
        // setChecked(true) calls this listener with isChecked true, so it does not loop.
        checkInSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (contact != null && contact.getConfirmedFlag() == 0) {
                    return;
                }
                if (!isChecked && !alertInfo.get(getString(R.string.protect_6))) {
                    checkInSwitch.setChecked(true);
                    showNotifyDialog();
                }
            }

        });

        yellowAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (contact != null && contact.getConfirmedFlag() == 0) {
                    return;
                }
                if (!isChecked && !alertInfo.get(getString(R.string.protect_7))) {
                    yellowAlertSwitch.setChecked(true);
                    showNotifyDialog();
                }
            }
        });

        redAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (contact != null && contact.getConfirmedFlag() == 0) {
                    return;
                }
                if (!isChecked && !alertInfo.get(getString(R.string.protect_8))) {
                    redAlertSwitch.setChecked(true);
                    showNotifyDialog();
                }
            }
        });

        // All taps go to onClick, which switches on the view id.
        backIcon.setOnClickListener(this);
        deleteIcon.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        bottomText.setOnClickListener(this);
        resendButton.setOnClickListener(this);

        // Confirming the save prompt sends a save that keeps the page open.
        saveDialog = new ProtectSaveInfoDialog(activity);
        saveDialog.setYesOnclickListener(new ProtectSaveInfoDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                saveContact(false);
            }
        });
    }

    // 保存联系人信息
    private void saveContact(final boolean finishAfter) {

        // When adding and leaving, an empty pre-fill name or phone closes the page without a
        // request. The pre-fill inputs stay empty when name and phone came from the intent, so
        // leaving then also sends nothing until the add has returned the contact.
        if (finishAfter && actionType == 0 && contact == null) {
            if (TextUtils.isEmpty(preNameInput.getText().toString())
                    || TextUtils.isEmpty(prePhoneInput.getText().toString())) {
                finish();
                return;
            }
        }

        SharedPreferences sharedPreferences = getSharedPreferences("szeureka_bleinstall", 0);
        String session = sharedPreferences.getString("Cookie", null);
        boolean httpFlag = sharedPreferences.getBoolean("httpflag", false);
        Map<String, Object> paramsGetContacts = new HashMap<>();
        paramsGetContacts.put("Accept", "application/json, text/plain, */*");
        paramsGetContacts.put("Cookie", session);

        // 判断是否是编辑联系人
        String urlGetContacts = contact == null ?
                XUtil.getOrbitHost(httpFlag) + "/e911/addContact" :
                XUtil.getOrbitHost(httpFlag) + "/e911/updateContactById";
        // Posts the stored fields, not the view text, so the status suffix shown in nameInput is
        // never sent.
        paramsGetContacts.put("name", contactName);
        paramsGetContacts.put("phoneNumber", phoneNumber);

        // 拼接联系人类型
        StringBuilder stringBuilder = new StringBuilder();
        if (checkInSwitch.isChecked()) {
            stringBuilder.append(getString(R.string.protect_6));
        }
        if (yellowAlertSwitch.isChecked()) {
            if (!TextUtils.isEmpty(stringBuilder.toString())) {
                stringBuilder.append(";");
            }
            stringBuilder.append(getString(R.string.protect_7));
        }
        if (redAlertSwitch.isChecked()) {
            if (!TextUtils.isEmpty(stringBuilder.toString())) {
                stringBuilder.append(";");
            }
            stringBuilder.append(getString(R.string.protect_8));
        }

        paramsGetContacts.put("messageType", stringBuilder.toString());
        // Only the update endpoint gets the id.
        if (contact != null) {
            paramsGetContacts.put("contactId", contact.getContactId());
        }
        XUtil.Post(session, urlGetContacts, paramsGetContacts, new MyCallBack<String>() {
            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // On a network error the page closes when leaving or editing; a failed add that
                // was not leaving stays open so the user can retry.
                if (finishAfter) {
                    finish();
                } else {
                    if (actionType == 1) {
                        finish();
                    }
                }
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String s) {
                Gson gson = new Gson();
                ContactsResultBean contactsResultBean = gson.fromJson(s, ContactsResultBean.class);
                // A null parse or any result other than "ok" counts as failure.
                if (contactsResultBean != null && contactsResultBean.getResult().equals("ok")) {

                    if (finishAfter) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // First add: keep the returned contact so later saves update it, switch to
                        // the detail layout, then send the invite.
                        if (actionType == 0) {
                            contact = contactsResultBean.getContact();
                            detailScroll.setVisibility(View.VISIBLE);
                            resendButton.setVisibility(View.VISIBLE);
                            deleteIcon.setVisibility(View.VISIBLE);
                            bottomText.setVisibility(View.VISIBLE);
                            preFillLayout.setVisibility(View.GONE);
                            saveButton.setVisibility(View.GONE);
                            sendInvite();
                        } else {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                } else {
                    // A refused save closes the page only when leaving; otherwise the form stays
                    // open.
                    if (finishAfter) {
                        finish();
                    }

                }
            }
        });
    }

    // 向服务器请求创建分享, 并通过短信发送邀请
    private void sendInvite() {
        // The server is asked only until inviteText exists; after that, resend opens the composer
        // with the cached text.
        if (TextUtils.isEmpty(inviteText)) {
            SharedPreferences sharedPreferences = getSharedPreferences("szeureka_bleinstall", 0);
            String session = sharedPreferences.getString("Cookie", null);
            boolean httpFlag = sharedPreferences.getBoolean("httpflag", false);
            Map<String, Object> paramsGetContacts = new HashMap<>();
            String urlGetContacts = XUtil.getOrbitHost(httpFlag) + "/branch/createShare";
            paramsGetContacts.put("Accept", "application/json, text/plain, */*");
            paramsGetContacts.put("Cookie", session);
            // contact must be non-null here; sendInvite is reached only after a successful add or
            // from the resend button, which is visible only for a stored contact.
            paramsGetContacts.put("contactId", contact.getContactId());
            paramsGetContacts.put("action", "invite");
            // A fresh shareId per request; createShareLink reads this field, so it must be set
            // before the response arrives.
            shareId = getRandomString();
            paramsGetContacts.put("shareId", shareId);
            XUtil.Post(session, urlGetContacts, paramsGetContacts, new MyCallBack<String>() {
                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                    ToastUtils.showShort(activity, String.valueOf(throwable.getMessage()));
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(String s) {
                    Gson gson = new Gson();
                    CommonResultBean commonResultBean = gson.fromJson(s, CommonResultBean.class);
                    if (commonResultBean != null) {
                        if (commonResultBean.result.equals("ok")) {
                            // The link is built only after the server accepts the share, so the
                            // link metadata and the server record carry the same shareId.
                            createShareLink();
                        }
                    }
                }
            });
        } else {
            // Cached path: the same SMS intent and request code as createShareLink.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + phoneNumber));
            intent.putExtra("sms_body", inviteText);
            startActivityForResult(intent, 0x43f);
        }
    }

    /**
     * Replaces any result dialog still showing with a new one holding the given title and message.
     */
    private void showResultDialog(String title, String message) {
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }
        resultDialog = new SelfSingleButtonDialog(activity);
        resultDialog.setTitle(title);
        resultDialog.setMessage(message);
        resultDialog.setYesOnclickListener(R.string.ok, new SelfSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                resultDialog.dismiss();
            }
        });
        resultDialog.show();
    }

    // 生成10位长度包含大小写字母和数字的随机字符串
    public static String getRandomString() {
        // 62 characters: 26 lower-case letters, 26 upper-case letters and 10 digits.
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            // nextInt(62) returns 0 to 61, exactly the valid indexes of str; SecureRandom makes
            // shareId hard to guess.
            int number = random.nextInt(62);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The composer's resultCode is ignored; any return from request 0x43f shows the same
        // result dialog.
        if (requestCode == 0x43f) {
            showResultDialog(getString(R.string.protect_109), getString(R.string.protect_110));
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the key itself never closes the page; saveContact decides
        // through its finish paths, and a cancelled request leaves the page open.
        saveContact(true);
    }

    @Override
    public void onClick(View v) {
        // The back icon behaves like the back key; the delete icon and bottom text both open the
        // delete dialog.
        switch (v.getId()) {
            case R.id.iv_back:
                saveContact(true);
                break;
            case R.id.tv_save:
                // Save acts only when adding with the pre-fill form visible; each empty input
                // stops it with its own toast.
                if (actionType == 0) {
                    if (preFillLayout.getVisibility() == View.VISIBLE) {
                        if (TextUtils.isEmpty(preNameInput.getText().toString())) {
                            ToastUtils.showShort(activity, getString(R.string.protect_38));
                            return;
                        }
                        if (TextUtils.isEmpty(prePhoneInput.getText().toString())) {
                            ToastUtils.showShort(activity, getString(R.string.protect_39));
                            return;
                        }
                        nameInput.setText(preNameInput.getText().toString() + "(" + getString(R.string.protect_59) + ")");
                        // Example: picker code "44" and input "7700900" give "+447700900"; the
                        // preselected country counts even if it was never changed.
                        phoneNumber = "+" + countryPicker.getSelectedCountryCode() + prePhoneInput.getText().toString();
                        contactName = preNameInput.getText().toString();
                        saveContact(false);
                    }
                }
                break;
            case R.id.iv_del:
                showDeleteDialog();
                break;
            case R.id.tv_resend:
                sendInvite();
                break;
            case R.id.iv_bottom_text:
                showDeleteDialog();
                break;
        }
    }

    /**
     * 支持深度链接分享.
     */
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, including the one in onStart, read this new
        // intent.
        super.onNewIntent(intent);
        setIntent(intent);
        // Branch is re-initialised only when the new intent carries branch_force_new_session set
        // to true.
        if (intent != null && intent.hasExtra("branch_force_new_session") && intent.getBooleanExtra("branch_force_new_session", false)) {
            Branch.sessionBuilder(this).withCallback(new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {
                    if (error != null) {
                        error.getMessage();
                    } else if (referringParams != null) {
                        referringParams.toString();
                    }
                }
            }).reInit();
        }

    }

    /**
     * 支持深度链接分享.
     */
    protected void onStart() {
        // Starts a Branch session on every start, passing the current intent's data URI so a link
        // that opened this page can be resolved.
        super.onStart();

        // Branch init
        Branch.sessionBuilder(this).withCallback(new Branch.BranchUniversalReferralInitListener() {
            @Override
            public void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties, BranchError error) {
                if (error != null) {
                    new StringBuilder().append("branch init failed. Caused by -").append(error.getMessage());
                } else {
                    if (branchUniversalObject != null) {
                        new StringBuilder().append("title ").append(branchUniversalObject.getTitle());
                        new StringBuilder().append("CanonicalIdentifier ").append(branchUniversalObject.getCanonicalIdentifier());
                        new StringBuilder().append("metadata ").append(branchUniversalObject.getContentMetadata().convertToJson());
                    }
                    if (linkProperties != null) {
                        new StringBuilder().append("Channel ").append(linkProperties.getChannel());
                        new StringBuilder().append("control params ").append(linkProperties.getControlParams());
                    }

                }
            }
        }).withData(this.getIntent().getData()).init();
    }


    /**
     * Replaces any notify dialog still showing with one holding the protect_75 message; a switch
     * listener opens it after undoing a forbidden switch-off.
     */
    public void showNotifyDialog() {
        if (notifyDialog != null && notifyDialog.isShowing()) {
            notifyDialog.dismiss();
        }
        notifyDialog = new  SelfNoTitleSingleButtonDialog(activity);
        notifyDialog.setMessage(R.string.protect_75);
        notifyDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                notifyDialog.dismiss();
            }
        });
        notifyDialog.show();
    }
}
