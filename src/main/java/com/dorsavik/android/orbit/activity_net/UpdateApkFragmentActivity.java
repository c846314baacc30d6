/*
 * Runs a three-page swipeable introduction whose last page is an account sign-up form, kept in
 * step with a row of three radio tabs. Picking a tab moves the ViewPager, and a page change checks
 * the matching tab, so both paths run the same tab listener. Choosing the last tab also stores the
 * app's version code in a database. The form sends its fields to a bound BleProfileService and
 * shows a dialog for each error code that call returns. A local broadcast receiver reports sign-up
 * results, and both the receiver and the service link exist only between onResume and onPause.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.database.ApkVersionDBManager;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.LightEditText;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen holding the pager, the sign-up form and a single shared dialog slot that each message
 * method reuses.
 */
public class UpdateApkFragmentActivity extends BaseActivity{
    protected static final String TAG = "UpdateApk";
    private MyAdapter pagerAdapter;
    private ViewPager viewPager;
    private RadioGroup tabGroup;

    /**
     * Index order in this list is the page index, which must match the order of radioIds.
     */
    private List<View> pages;
    private View pageView1;
    private View pageView2;
    private View pageView3;
    private Context context;


    private EditText emailEdit;
    private EditText passwordEdit;
    private LightEditText nameEdit;
    private ToggleButton newFeaturesToggle;
    private ToggleButton privacyToggle;
    private TextView privacyText;
    /**
     * Filled from the form on each create-account click, then reused by showSignUpError to refill
     * the fields and by openCreateAccount as intent extras.
     */
    private String email;
    private String password;
    private boolean newFeaturesAccepted;
    private boolean privacyAccepted;

    /**
     * Set only while the service is connected and this screen is resumed; a create-account click
     * does nothing while it is null.
     */
    private BleProfileService profileService;
    private boolean serviceBound;
    /**
     * Only one dialog is kept; each show method dismisses a showing one before creating the next,
     * so messages replace rather than stack.
     */
    private SelfNoTitleSingleButtonDialog dialog;

    private GestureDetector gestureDetector;
    /**
     * Entry i is the tab for page i, so the length of 3 makes 2 the last page index used by
     * onPageSelected.
     */
    private int[] radioIds = new int[]{R.id.radiogp_1,R.id.radiogp_2,R.id.radiogp_3};

    /**
     * Receives every touch that passes through dispatchTouchEvent; its fling result decides
     * whether that touch is turned into a cancel.
     */
    private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Serves the three views inflated in onCreate rather than creating new ones. Each view is its
     * own page key, so isViewFromObject compares by identity, and destroyItem only detaches a
     * view, which lets it be added again later.
     */
    public class MyAdapter extends PagerAdapter {
        private List<View> pageViews;

        public MyAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }
        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }

    /**
     * Finds two link phrases inside the acceptance sentence and marks each with an underline, a
     * click handler and white text. For example, if the phrase starts at index 9 and is 5
     * characters long, all three spans cover 9 to 14. The clicks work only because onCreate sets
     * LinkMovementMethod on the TextView that shows this text.
     */
    private SpannableString buildPrivacyText(){
        String privacyText = getResources().getString(R.string.privacy_accept_txt);
        String privacystr = getResources().getString(R.string.privacy_url);
        String policy = getResources().getString(R.string.policy_rul);
        SpannableString sp = new SpannableString(privacyText);
        int start = privacyText.indexOf(privacystr);
        int length = privacystr.length();
        sp.setSpan(new UnderlineSpan(), start, start + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ClickableSpan(){
            @Override
            public void onClick(View widget) {
                // The language is checked when the link is tapped, not when the text is built, so
                // a later language change is seen.
                Uri url = Uri.parse("https://vendor.example/tos/");
                if (MyApplication.isESLanguage())
                    url = Uri.parse("https://vendor.example/tos-es");
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                startActivity(intent);
            }

        }, start, start + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.WHITE),start, start + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Same treatment as the first phrase; the two phrases are searched separately, so their
        // order in the sentence does not matter.
        int start1 = privacyText.indexOf(policy);
        int length1 = policy.length();
        sp.setSpan(new UnderlineSpan(), start1, start1 + length1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ClickableSpan(){
            @Override
            public void onClick(View widget) {
                Uri url = Uri.parse("https://www.iubenda.com/privacy-policy/PRIVACY_POLICY_ID");
                if (MyApplication.isESLanguage())
                    url = Uri.parse("https://www.iubenda.com/privacy-policy/PRIVACY_POLICY_ID_ES");
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                startActivity(intent);
            }
        }, start1, start1 + length1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.WHITE),start1, start1 + length1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }

    /**
     * Only underlines the whole string; it has no click span, and the tap is handled by the click
     * listener set on its TextView in onCreate.
     */
    private SpannableString buildAccountLink(){
        String login = getResources().getString(R.string.i_already_have_an_account);
        SpannableString sp = new SpannableString(login);
        int start = 0;
        int length = login.length();
        sp.setSpan(new UnderlineSpan(), start, start + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When the gesture detector reports that it consumed the touch, the event is passed on as
        // ACTION_CANCEL, so child views drop any press in progress instead of acting on it.
        if(gestureDetector.onTouchEvent(event)) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(event);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updateapk);
        setActionBarColor();
        // Must be set before any touch arrives, because dispatchTouchEvent uses it without a null
        // check.
        gestureDetector = new GestureDetector(this, new FlingGestureListener());
        context = this;
        tabGroup = findViewById(R.id.radiogp);
        // This listener uses viewPager, which is assigned further down; that order holds because
        // the first tab check comes from the selectPage(0) call at the end of onCreate.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radiogp_1:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.radiogp_2:
                        viewPager.setCurrentItem(1);
                        break;
                    case R.id.radiogp_3:
                        viewPager.setCurrentItem(2);
                        // Runs each time the third tab becomes checked, whether by tapping it or
                        // by swiping to the last page, so the version can be written more than
                        // once.
                        saveApkVersion();
                        break;
                }
            }
        });
        viewPager = findViewById(R.id.viewPager);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated with no parent because the pager adapter attaches and detaches these views
        // itself.
        pageView1 = layoutInflater.inflate(R.layout.updateapk_fragment_1,null);
        pageView2 = layoutInflater.inflate(R.layout.updateapk_fragment_2, null);
        pageView3 = layoutInflater.inflate(R.layout.updateapk_fragment_3,null);
        // Every form field lives in the third page's view, so lookups go through pageView3 rather
        // than the activity.
        emailEdit = pageView3.findViewById(R.id.createaccount_email);
        passwordEdit = pageView3.findViewById(R.id.createaccount_password);
        nameEdit = pageView3.findViewById(R.id.createaccount_name);
        newFeaturesToggle = pageView3.findViewById(R.id.newfeatures_update_toggle);
        privacyToggle = pageView3.findViewById(R.id.privacypolicy_upate_toggle);
        privacyText = pageView3.findViewById(R.id.update_privacypolicy);
        privacyText.setText(buildPrivacyText());
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        final Button createAccount = pageView3.findViewById(R.id.button_createaccount);
        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email and password are trimmed but the name is not, so a name made only of
                // spaces passes the empty check below and splits into an empty first name.
                email = emailEdit.getText().toString().trim();
                password = passwordEdit.getText().toString().trim();
                newFeaturesAccepted = newFeaturesToggle.isChecked();
                privacyAccepted = privacyToggle.isChecked();
                String fullName = nameEdit.getText().toString();

                // Checks run in a fixed order: privacy consent first, then a non-empty name. Email
                // and password are validated by the service call, which reports problems through
                // its return code.
                if (!privacyAccepted){
                    showPrivacyDialog();
                    return;
                }

                if (TextUtils.isEmpty(fullName)){
                    showResourceDialog(R.string.name_format_incorrect);
                    return;
                }

                String firstName="";
                String lastName="";

                // The name is split at the first space. For example, "Ann Marie Lee" gives firstName
                // "Ann" and lastName " Marie Lee", keeping the leading space. A name with no space
                // goes entirely into firstName, and lastName stays "".
                firstName = fullName;
                if (fullName.contains(" ")) {
                    firstName = fullName.substring(0, fullName.indexOf(" "));
                    lastName = fullName.substring(fullName.indexOf(" "));
                }

                // While the service is not connected the click is silently dropped, with no
                // dialog.
                if (profileService != null){
                    int command = profileService.Command1_PostEmailSignUp(email, password, firstName, lastName, newFeaturesAccepted, privacyAccepted);
                    // Zero means the request was accepted; any other value is mapped to a message
                    // by showSignUpError.
                    if (command != 0){
                        showSignUpError(command);
                    }
                }
            }
        });

        final TextView already_account = pageView3.findViewById(R.id.button_already_account);
        already_account.setText(buildAccountLink());
        already_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves for the sign-in screen and closes this one, so Back does not return to
                // the sign-up form.
                Intent newIntent = new Intent(context, NetSignInActivity.class);
                startActivity(newIntent);
                finish();
            }
        });

        pages = new ArrayList<View>();
        pages.add(pageView1);
        pages.add(pageView2);
        pages.add(pageView3);
        // The adapter keeps this same list, so the pages cannot be reordered afterwards without
        // also reordering radioIds.
        pagerAdapter = new MyAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Checking the tab triggers the tab listener, which calls setCurrentItem for the
                // page already shown and, on the last page, saves the version code.
                selectPage(arg0);
                if (arg0 == radioIds.length-1){
                    // Reaching the last page moves focus straight to the email field.
                    emailEdit.requestFocus();
                }
            }
        });
        // Checks the first tab so the tab row and pager start in step; this is the first call into
        // the tab listener.
        selectPage(0);
    }

    /**
     * Opens the next account screen with the email and password captured at the last
     * create-account click and a first-start flag, then finishes this screen.
     */
    private void openCreateAccount() {
        Intent newIntent = new Intent(context, CreatedAccountActivity.class);

        newIntent.putExtra("szeureka_blefirst_start", true);
        newIntent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL", email);
        newIntent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD", password);
        startActivity(newIntent);
        finish();
    }

    /**
     * Both actions share one receiver, which branches on the action name.
     */
    private static IntentFilter createSignUpFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_SIGNUP_STATE");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_LOGIN_STATE");
        return filter;
    }

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while the screen is
     * paused are not seen here.
     */
    private BroadcastReceiver signUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.dorsavik.android.orbit.proximity.BROADCAST_SIGNUP_STATE")) {
                // A missing state extra defaults to -1, which is treated as a failure, like any
                // other non-zero value.
                final int state = intent.getIntExtra("com.dorsavik.android.orbit.proximity.EXTRA_SIGNUP_STATE", -1);
                final String msg = intent.getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_SIGNUP_MSG");
                // State 0 is success. The user confirms a verification message, and the OK button
                // then moves on to openCreateAccount.
                if (state == 0){
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = new SelfNoTitleSingleButtonDialog(UpdateApkFragmentActivity.this.context);
                    dialog.setMessage(R.string.please_verify_youremail_firstinfo);
                    dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            openCreateAccount();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }else {
                    // The choice depends on matching this text inside the message, so a reworded
                    // message falls through to showing the raw text.
                    if (msg.contains("email already exists")) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        dialog = new SelfNoTitleSingleButtonDialog(UpdateApkFragmentActivity.this.context);
                        dialog.setMessage(R.string.createaccount_emailexits);
                        dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                            @Override
                            public void onYesClick() {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        showTextDialog(msg);
                    }
                }
            } else if (action.equals("com.dorsavik.android.orbit.proximity.BROADCAST_LOGIN_STATE")
                    && intent.getIntExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_STATE", -200) == -200) {
                // A sign-up request that failed without an HTTP answer is reported as log-in state -200.
                showResourceDialog(R.string.network_not_connected);
            }
        }
    };

    /**
     * On connect, stores the service and sets its select index and current-activity flag; the flag
     * is cleared again in releaseProfileService.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            profileService = ((BleProfileService.LocalBinder) service).getService();
            profileService.setSelectIndex(-2);
            profileService.setCurrActivity(true);
        }
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            profileService = null;
        }
    };

    /**
     * The binding made in bindProfileService is undone here even if the service never connected
     * or has disconnected, while the flag is cleared only when profileService is set.
     */
    private void releaseProfileService(){
        if (profileService != null) {
            profileService.setCurrActivity(false);
            profileService = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Releases any earlier binding first, so calling this on every resume never leaves two
     * bindings open. The service is started through startLocalService and also bound with
     * BIND_AUTO_CREATE.
     */
    private void bindProfileService(){
        releaseProfileService();
        Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(context, BleProfileService.class);
        startLocalService(context,service);
        bindService(service, serviceConnection, BIND_AUTO_CREATE);
        // Set right after bindService whatever the connection outcome, so releaseProfileService
        // always unbinds once for each bind made here.
        serviceBound = true;
    }

    /**
     * Shown when the privacy toggle is off; the form stays filled in.
     */
    private void showPrivacyDialog(){
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new SelfNoTitleSingleButtonDialog(UpdateApkFragmentActivity.this.context);
        dialog.setMessage(R.string.privacy_accept_msg);
        dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reuses the shared dialog slot to show a string resource with a single OK button that closes
     * it.
     */
    final void showResourceDialog(int resid) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new SelfNoTitleSingleButtonDialog(UpdateApkFragmentActivity.this.context);
        dialog.setMessage(resid);
        dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same as showResourceDialog but shows literal text, such as a message taken from a broadcast.
     */
    final void showTextDialog(String txt) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new SelfNoTitleSingleButtonDialog(UpdateApkFragmentActivity.this.context);
        dialog.setMessage(txt);
        dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns the installed package's versionCode, or 0 if the package lookup throws
     * NameNotFoundException.
     */
    private int getVersionCode(Context ctx) {
        int versionCode = 0;
        String packageName = ctx.getPackageName();
        PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;

        }
        return versionCode;
    }

    /**
     * Opens the version database, writes the current code and closes it again on each call, so no
     * database handle is kept by this screen.
     */
    private void saveApkVersion(){
        int apkversioncode = getVersionCode(context);
        ApkVersionDBManager apkversiondb = new ApkVersionDBManager(context);
        apkversiondb.setApkVersion(apkversioncode);
        apkversiondb.closeDB();
    }

    // Shows the message for a failed sign-up request; unknown codes are ignored
    private void showSignUpError(int command){
        // Codes -3 to -5 put back both the trimmed email and password, -100 to -102 put back only
        // the email, and -1, -2 and -103 leave the fields alone. For example, -4 restores both
        // fields and shows the empty-password message.
        switch (command){
            case -1:
                showResourceDialog(R.string.network_not_connected);
                break;
            case -2:
                showResourceDialog(R.string.email_empty);
                break;
            case -3:
                emailEdit.setText(email);
                passwordEdit.setText(password);
                showResourceDialog(R.string.email_format_incorrect);
                break;
            case -4:
                emailEdit.setText(email);
                passwordEdit.setText(password);
                showResourceDialog(R.string.password_empty);
                break;
            case -5:
                emailEdit.setText(email);
                passwordEdit.setText(password);
                showResourceDialog(R.string.password_less_length);
                break;
            case -100:
                emailEdit.setText(email);
                showResourceDialog(R.string.please_verify_youremail);
                break;
            case -101:
                emailEdit.setText(email);
                showResourceDialog(R.string.youremail_locked);
                break;
            case -102:
                emailEdit.setText(email);
                showResourceDialog(R.string.please_verify_youremail_firstinfo);
                break;
            case -103:
                showResourceDialog(R.string.please_verify_youremail_firstinfo);
                break;

        }
    }
    /**
     * arg0 must be 0 to 2, as it indexes radioIds. Checking an already checked button does not
     * fire the tab listener again.
     */
    private void selectPage(int arg0){
        tabGroup.setVisibility(View.VISIBLE);
        RadioButton rad = findViewById(radioIds[arg0]);
        rad.setChecked(true);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding here and releasing in onPause keeps the service link to the time the screen is
        // in the foreground.
        bindProfileService();
        LocalBroadcastManager.getInstance(this).registerReceiver(signUpReceiver, createSignUpFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is removed before the service is released, so no sign-up result is handled
        // after the link is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signUpReceiver);
        releaseProfileService();
    }

    @Override
    protected void onDestroy() {
        // Closes any open dialog before the window goes away, since the OK handler on the success
        // dialog finishes the activity first and closes the dialog afterwards.
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }

}
