/*
 * Shows a full-screen dialog for an active alert with three panels: an on-the-way panel, a
 * four-digit PIN pad and a canceled panel. The click handlers and the request callback each leave
 * exactly one panel visible. Digit taps fill pinDigits left to right through appendDigit, and the
 * fourth digit sends the joined PIN with the status "CANCELED" through Api.updateNoonlightAlarm. A
 * status 200 reply switches to the canceled panel, posts a cancel-success event and calls
 * Api.cancelAlarm. The fragment is registered on the default EventBus from onCreate to onDestroy,
 * posts a status-check event five seconds after creation, and dismisses itself when an
 * EVENT_NOONLIGHT_STATUS event carries the message "0".
 */
package com.dorsavik.android.orbit.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;
import com.dorsavik.android.orbit.application.Api;
import com.dorsavik.android.orbit.utility.MessageEvent;
import com.dorsavik.android.orbit.utility.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class NoonlightStateFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set from getActivity() in onCreate and used as the context for both API calls and every
     * toast, so it is null until onCreate has run.
     */
    public Activity mActivity;
    /**
     * Created in onCreateDialog; initViews looks views up through it and the close button
     * dismisses through it, so it must exist before either runs.
     */
    private Dialog dialog;

    /**
     * onTheWayLayout, enterPinLayout and canceledLayout are switched only by visibility, and every
     * place that changes them sets one VISIBLE and the other two GONE.
     */
    private FrameLayout onTheWayLayout;
    private ImageView cancelAlertIcon;

    private FrameLayout canceledLayout;

    private FrameLayout enterPinLayout;
    /**
     * The four ovals mirror pinDigits slot by slot: appendDigit turns a filled slot's oval white
     * and deleteLastDigit turns a cleared slot's oval red.
     */
    private FrameLayout oval1Layout;
    private FrameLayout oval2Layout;
    private FrameLayout oval3Layout;
    private FrameLayout oval4Layout;

    private TextView num1Text;
    private TextView num2Text;
    private TextView num3Text;
    private TextView num4Text;
    private TextView num5Text;
    private TextView num6Text;
    private TextView num7Text;
    private TextView num8Text;
    private TextView num9Text;
    private TextView num0Text;
    private ImageView keyboardDelIcon;
    private ImageView closeIcon;

    /**
     * Slots are filled from index 0 upward, and an empty or null slot means not yet entered, so
     * the filled slots always form a prefix; appendDigit and deleteLastDigit both rely on that.
     */
    private String[] pinDigits = new String[4];

    /**
     * Read from the "userid" argument in onCreate and sent with the cancel request.
     */
    private String userId;


    /**
     * Stores the tapped key's displayed text in the first empty slot and whitens that slot's oval,
     * so the digit is whatever text the TextView shows.
     */
    private void appendDigit(TextView textView) {
        // A full PIN blocks further input, so after any submit, even one that failed, the user
        // must delete a digit before a new fourth digit resubmits.
        if (!TextUtils.isEmpty(pinDigits[3])) {
            return;
        }

        String digit = textView.getText().toString();
        // For example, with slots {"1","2",null,null} and key 7 the first two checks fail, slot 2
        // becomes "7" and the third oval turns white.
        if (TextUtils.isEmpty(pinDigits[0])) {
            pinDigits[0] = digit;
            oval1Layout.setBackground(getResources().getDrawable(R.drawable.oval_noonlight_white));
        } else if (TextUtils.isEmpty(pinDigits[1])) {
            pinDigits[1] = digit;
            oval2Layout.setBackground(getResources().getDrawable(R.drawable.oval_noonlight_white));
        } else if (TextUtils.isEmpty(pinDigits[2])) {
            pinDigits[2] = digit;
            oval3Layout.setBackground(getResources().getDrawable(R.drawable.oval_noonlight_white));
        } else if (TextUtils.isEmpty(pinDigits[3])) {
            pinDigits[3] = digit;
            oval4Layout.setBackground(getResources().getDrawable(R.drawable.oval_noonlight_white));

            // Only the fourth digit sends the request; there is no separate confirm key.
            submitCancelAlarm();
        }
    }

    /**
     * Joins the slots in order, e.g. {"4","0","2","9"} becomes "4029"; it is reached only after
     * slot 3 is set, and since filled slots form a prefix no slot is empty here.
     */
    private void submitCancelAlarm() {
        StringBuilder stringBuilder = new StringBuilder();
        for (String digit : pinDigits) {
            stringBuilder.append(digit);
        }

        String pinToken = stringBuilder.toString();
        // Only a JSON reply with status 200 switches to the canceled panel, notifies subscribers
        // and cancels the alert texts. Any other status shows one message, and a transport or
        // parse failure shows another.
        Api.updateNoonlightAlarm(mActivity, userId, "CANCELED", pinToken, new MyCallBack<String>() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);

                ToastUtils.showShort(mActivity, getString(R.string.protect_125));
            }

            @Override
            public void onSuccess(String result) {
                try {

                    JSONObject jsonObject = new JSONObject(result);

                    // A reply without a status key falls to the else branch, while a status value
                    // that cannot be read as an int throws JSONException and ends in the catch.
                    if (jsonObject.has("status") && jsonObject.getInt("status") == 200) {
                        onTheWayLayout.setVisibility(View.GONE);
                        enterPinLayout.setVisibility(View.GONE);
                        canceledLayout.setVisibility(View.VISIBLE);

                        // Posted so other subscribers learn of the cancel; this fragment's own
                        // onMessageEvent ignores it because the request is not
                        // EVENT_NOONLIGHT_STATUS.
                        MessageEvent messageEvent = new MessageEvent();
                        messageEvent.setRequest("EVENT_NOONLIGHT_RED_ALERT_CANCEL_SUCCESS");
                        EventBus.getDefault().post(messageEvent);

                        // The anonymous callback overrides nothing, so the outcome of this second
                        // call is not acted on here.
                        Api.cancelAlarm(mActivity, new MyCallBack<String>(){});
                    } else {
                        ToastUtils.showShort(mActivity, getString(R.string.protect_124));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ToastUtils.showShort(mActivity, getString(R.string.protect_125));
                }
            }
        });
    }

    /**
     * Clears the highest filled slot and reddens its oval, e.g. {"1","2","3",null} clears slot 2
     * and turns the third oval red; with no digit entered it returns at once.
     */
    private void deleteLastDigit() {
        if (TextUtils.isEmpty(pinDigits[0])) {
            return;
        }

        if (!TextUtils.isEmpty(pinDigits[3])) {
            pinDigits[3] = null;
            oval4Layout.setBackground(getResources().getDrawable(R.drawable.oval_noonlight_red));
        } else if (!TextUtils.isEmpty(pinDigits[2])) {
            pinDigits[2] = null;
            oval3Layout.setBackground(getResources().getDrawable(R.drawable.oval_noonlight_red));
        } else if (!TextUtils.isEmpty(pinDigits[1])) {
            pinDigits[1] = null;
            oval2Layout.setBackground(getResources().getDrawable(R.drawable.oval_noonlight_red));
        } else if (!TextUtils.isEmpty(pinDigits[0])) {
            pinDigits[0] = null;
            oval1Layout.setBackground(getResources().getDrawable(R.drawable.oval_noonlight_red));
        }
    }

    /**
     * 获取屏幕高度，单位：像素
     *
     * @param context 上下文
     * @return 屏幕高度
     */
    private int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Binds every view from the dialog's content, so it must run after setContentView; it starts
     * on the on-the-way panel and routes the ten keys, delete, close and cancel-alert icons to
     * onClick, while the ovals get no listener.
     */
    private void initViews() {
        onTheWayLayout = dialog.findViewById(R.id.fl_on_the_way);
        cancelAlertIcon = dialog.findViewById(R.id.iv_cancel_alert);

        canceledLayout = dialog.findViewById(R.id.fl_canceled);

        enterPinLayout = dialog.findViewById(R.id.fl_enter_pin);
        oval1Layout = dialog.findViewById(R.id.iv_oval_1);
        oval2Layout = dialog.findViewById(R.id.iv_oval_2);
        oval3Layout = dialog.findViewById(R.id.iv_oval_3);
        oval4Layout = dialog.findViewById(R.id.iv_oval_4);

        num1Text = dialog.findViewById(R.id.tv_num_1);
        num2Text = dialog.findViewById(R.id.tv_num_2);
        num3Text = dialog.findViewById(R.id.tv_num_3);
        num4Text = dialog.findViewById(R.id.tv_num_4);
        num5Text = dialog.findViewById(R.id.tv_num_5);
        num6Text = dialog.findViewById(R.id.tv_num_6);
        num7Text = dialog.findViewById(R.id.tv_num_7);
        num8Text = dialog.findViewById(R.id.tv_num_8);
        num9Text = dialog.findViewById(R.id.tv_num_9);
        num0Text = dialog.findViewById(R.id.tv_num_0);
        keyboardDelIcon = dialog.findViewById(R.id.iv_keyboard_del);
        closeIcon = dialog.findViewById(R.id.iv_close);

        onTheWayLayout.setVisibility(View.VISIBLE);
        enterPinLayout.setVisibility(View.GONE);
        canceledLayout.setVisibility(View.GONE);

        closeIcon.setOnClickListener(this);
        cancelAlertIcon.setOnClickListener(this);
        keyboardDelIcon.setOnClickListener(this);
        num0Text.setOnClickListener(this);
        num1Text.setOnClickListener(this);
        num2Text.setOnClickListener(this);
        num3Text.setOnClickListener(this);
        num4Text.setOnClickListener(this);
        num5Text.setOnClickListener(this);
        num6Text.setOnClickListener(this);
        num7Text.setOnClickListener(this);
        num8Text.setOnClickListener(this);
        num9Text.setOnClickListener(this);
    }

    /**
     * 获取状态栏高度，单位：像素
     *
     * @return 状态栏高度
     */
    public int getStatusBarHeight() {

        int result = 0;
        // Looks the platform's status_bar_height dimension up by name; getIdentifier returns 0
        // when no such resource exists, and the height then stays 0.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            result = getResources().getDimensionPixelSize(resId);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_cancel_alert:
                onTheWayLayout.setVisibility(View.GONE);
                enterPinLayout.setVisibility(View.VISIBLE);
                canceledLayout.setVisibility(View.GONE);
                break;
            // Close acts by panel: on the canceled panel it dismisses, on the on-the-way panel it
            // opens the PIN pad like the cancel-alert icon, and on the PIN pad it does nothing.
            case R.id.iv_close:
                if (canceledLayout.getVisibility() == View.VISIBLE) {
                    dialog.dismiss();
                } else if (onTheWayLayout.getVisibility() == View.VISIBLE) {
                    onTheWayLayout.setVisibility(View.GONE);
                    enterPinLayout.setVisibility(View.VISIBLE);
                    canceledLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.iv_keyboard_del:
                deleteLastDigit();
                break;
            // Each key passes its own TextView, whose text becomes the digit.
            case R.id.tv_num_0:
                appendDigit(num0Text);
                break;
            case R.id.tv_num_1:
                appendDigit(num1Text);
                break;
            case R.id.tv_num_2:
                appendDigit(num2Text);
                break;
            case R.id.tv_num_3:
                appendDigit(num3Text);
                break;
            case R.id.tv_num_4:
                appendDigit(num4Text);
                break;
            case R.id.tv_num_5:
                appendDigit(num5Text);
                break;
            case R.id.tv_num_6:
                appendDigit(num6Text);
                break;
            case R.id.tv_num_7:
                appendDigit(num7Text);
                break;
            case R.id.tv_num_8:
                appendDigit(num8Text);
                break;
            case R.id.tv_num_9:
                appendDigit(num9Text);
                break;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; EventBus needs at least one @Subscribe method
        // on the class, which onMessageEvent provides.
        EventBus.getDefault().register(this);

        // getArguments() is null when the fragment was made without arguments, and this line then
        // throws, so the creator must set a bundle holding "userid".
        userId = getArguments().getString("userid");

        // Captured here, before onCreateDialog reads mActivity while sizing the window.
        mActivity = getActivity();

        // The delay counts from onCreate and the runnable fires once; an EVENT_NOONLIGHT_STATUS
        // event with message "0" is what onMessageEvent turns into a dismiss.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MessageEvent messageEvent = new MessageEvent();
                messageEvent.setRequest("EVENT_NOONLIGHT_STATUS_CHECK");
                EventBus.getDefault().post(messageEvent);
            }
        }, 5000L);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built directly with the BottomDialog style and its own content view, so
        // views are found through dialog rather than getView().
        dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_noonlight_state);
        dialog.setCanceledOnTouchOutside(true);

        int height = getScreenHeight(getActivity()) / 32;

        // The window spans the full width and the screen height minus the status bar, e.g. a 2400
        // px screen with a 96 px status bar gives lp.height 2304.
        Window w = dialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = getScreenHeight(mActivity) - getStatusBarHeight();
        w.setAttributes(lp);

        // Runs last, after setContentView has created the views it looks up.
        initViews();
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the registration made in onCreate, so the bus stops delivering events once the
        // fragment is destroyed.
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

    /**
     * ThreadMode.MAIN delivers on the main thread, so dismiss() can touch the UI here; any other
     * request, or any message other than "0", is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if ("EVENT_NOONLIGHT_STATUS".equals(event.getRequest())) {
            if (event.getMessage().equals("0")) {
                dismiss();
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
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
