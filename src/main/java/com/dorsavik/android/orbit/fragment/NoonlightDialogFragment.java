/*
 * Runs a full-screen, two-step dialog for a paid emergency plan: step one asks the user to
 * activate or postpone, and step two shows monthly, yearly and coupon plan cards, a confirm action
 * and a result panel. onCreate reads the user id, activation flag and plan fields from the
 * fragment arguments. onCreateDialog then inflates the layout, binds and wires the views, and
 * starts a Play Billing client that acknowledges completed purchases. Confirming opens a second
 * dialog whose Continue calls the server and, on a true result, opens an authorization page in the
 * browser with the user id as state. If the activation flag is set, the dialog skips straight to
 * the success panel and fetches the plan's due date from the server.
 */
package com.dorsavik.android.orbit.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;
import com.dorsavik.android.orbit.activity_net.protect.DeviceInstructionActivity;
import com.dorsavik.android.orbit.application.Api;
import com.dorsavik.android.orbit.ui.BoldTextView;
import com.dorsavik.android.orbit.ui.RegularTextView;
import com.dorsavik.android.orbit.ui.SelfDoubleButtonDialog;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.MessageEvent;

import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class NoonlightDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Created in onCreateDialog; bindViews looks up every view through it and the close and later
     * actions dismiss it.
     */
    private Dialog dialog;
    public Activity mActivity;

    private String defaultText = "";
    /**
     * The empty initial strings are replaced in onCreate by the argument values, which are null
     * when their keys are absent.
     */
    private String emergencyPlan = "";
    private String emergencyPlanDueDate = "";

    /**
     * Built in setupBillingClient and used by acknowledgePurchase, which only runs from this
     * client's own purchase listener.
     */
    private BillingClient billingClient;
    /**
     * Taken from the arguments and sent as the state parameter of the authorization page opened
     * after confirmation.
     */
    private String userId;
    /**
     * Held so a new confirmation dialog can dismiss one that is still showing.
     */
    private SelfDoubleButtonDialog confirmDialog;

    /**
     * When true, bindViews jumps straight to the success result panel instead of step one.
     */
    private boolean isNoonlightActivated;



    private LinearLayout stepOneLayout;
    private RegularTextView activeText;
    private RegularTextView laterText;

    /**
     * Container for step two; it holds either the payment cards and confirm action or the result
     * panel, toggled by showPayResult.
     */
    private LinearLayout stepTwoLayout;
        //step two
        private LinearLayout payLayout;
            private RegularTextView confirmText;


        private LinearLayout payResultLayout;
            private ImageView closeImage;
            private RegularTextView expiredDayText;
            private RegularTextView findWorkText;
            private BoldTextView subResultText;

        private LinearLayout monthlyPlanLayout;
            private BoldTextView monthlyText;
            private BoldTextView monthPriceText;
            private RegularTextView perMonth1Text;
            private View line1;
            private BoldTextView start1Text;

        private LinearLayout yearlyPlanLayout;
            private BoldTextView yearlyText;
            private BoldTextView yearPriceText;
            private RegularTextView perMonth2Text;
            private View line2;
            private BoldTextView start2Text;

        private LinearLayout couponPlanLayout;
            private BoldTextView couponText;
            private View line3;
            private BoldTextView enterCodeText;

    /**
     * Full height of the default display in pixels, used with getStatusBarHeight to size the
     * window.
     */
    private int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }


    /**
     * Acknowledges only purchases in the PURCHASED state that are not yet acknowledged; pending
     * and already acknowledged purchases are skipped, so repeated calls for the same purchase send
     * nothing further.
     */
    private void acknowledgePurchase(Purchase purchase) {

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                String billingResultStr = billingResult.getResponseCode() + "";
            }
        };

        if ((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
        }
    }


    private void setupBillingClient() {
        // Receives the outcome of purchase flows; each purchase is handed to acknowledgePurchase
        // only when the response code is OK and the list is non-null.
        PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        acknowledgePurchase(purchase);
                    }
                }else {
                    String resultStr = billingResult.getResponseCode() + "";
                }
            }
        };

        // The billing library requires enablePendingPurchases before build, and the listener set
        // here is the only path by which purchases reach acknowledgePurchase.
        billingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(purchasesListener)
                .build();

        // Connection is asynchronous; the setup result arrives later in onBillingSetupFinished,
        // after onCreateDialog has already returned.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                String resultStr = billingResult.getResponseCode() + "";
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }



    /**
     * Called from onCreateDialog after bindViews; mActivity must already be set by onCreate
     * because the billing builder uses it as its context.
     */
    private void initBilling() {
        setupBillingClient();
    }

    /**
     * Must run after setContentView, since the dialog can find these views only once its content
     * is inflated. It finishes in the start state: step one visible, step two hidden and the
     * monthly card highlighted, or the success panel if the activation flag is set.
     */
    private void bindViews() {
        stepOneLayout = dialog.findViewById(R.id.ll_step_one);
        activeText = dialog.findViewById(R.id.tv_active);
        laterText = dialog.findViewById(R.id.tv_later);

        stepTwoLayout =dialog.findViewById(R.id.ll_step_two);
        confirmText = dialog.findViewById(R.id.tv_confirm);
        closeImage = dialog.findViewById(R.id.iv_close);

        payLayout = dialog.findViewById(R.id.ll_pay);

        payResultLayout = dialog.findViewById(R.id.ll_pay_result);
        expiredDayText = dialog.findViewById(R.id.tv_expired_day);
        findWorkText = dialog.findViewById(R.id.tv_find_work);
        subResultText = dialog.findViewById(R.id.tv_sub_result);

        monthlyPlanLayout = dialog.findViewById(R.id.ll_monthly_plan);
        monthlyText = dialog.findViewById(R.id.tv_monthly);
        monthPriceText = dialog.findViewById(R.id.tv_month_price);
        perMonth1Text = dialog.findViewById(R.id.tv_per_month_1);
        line1 = dialog.findViewById(R.id.v_line_1);
        start1Text = dialog.findViewById(R.id.tv_start_1);

        yearlyPlanLayout = dialog.findViewById(R.id.ll_yearly_plan);
        yearlyText = dialog.findViewById(R.id.tv_yearly);
        yearPriceText = dialog.findViewById(R.id.tv_year_price);
        perMonth2Text = dialog.findViewById(R.id.tv_per_month_2);
        line2 = dialog.findViewById(R.id.v_line_2);
        start2Text = dialog.findViewById(R.id.tv_start_2);

        couponPlanLayout = dialog.findViewById(R.id.ll_coupon_plan);
        couponText = dialog.findViewById(R.id.tv_coupon);
        line3 = dialog.findViewById(R.id.v_line_3);
        enterCodeText = dialog.findViewById(R.id.tv_enter_code);

        // Fixed values fill the placeholders of the yearly card's two format strings.
        start2Text.setText(String.format(getString(R.string.protect_115), "16.6%"));
        perMonth2Text.setText(String.format(getString(R.string.protect_114), "8.33"));

        stepOneLayout.setVisibility(View.VISIBLE);
        stepTwoLayout.setVisibility(View.GONE);

        monthlyPlanLayout.setOnClickListener(this);
        yearlyPlanLayout.setOnClickListener(this);
        couponPlanLayout.setOnClickListener(this);

        closeImage.setOnClickListener(this);
        activeText.setOnClickListener(this);
        laterText.setOnClickListener(this);
        confirmText.setOnClickListener(this);
        findWorkText.setOnClickListener(this);

        // The monthly card is highlighted by default each time the views are bound.
        updatePlanSelection(1);

        if (isNoonlightActivated ){
            // showPayResult hides step one itself, so activated users never see the activate or
            // later choice.
            showPayResult(true);
        }
    }

    /**
     * Highlights one plan card: 1 is monthly, 2 is yearly and 3 is coupon. The chosen card gets
     * the filled background with white text and divider, and the other two get the outline
     * background in the message colour. Any other value changes nothing. The choice lives only in
     * the views' colours; no field records it.
     */
    private void updatePlanSelection(int step) {
        if (step == 1) {
            monthlyPlanLayout.setBackground(getResources().getDrawable(R.drawable.rect_blue_full_shape));
            monthlyText.setTextColor(getResources().getColor(R.color.prox_white));
            monthPriceText.setTextColor(getResources().getColor(R.color.prox_white));
            perMonth1Text.setTextColor(getResources().getColor(R.color.prox_white));
            start1Text.setTextColor(getResources().getColor(R.color.prox_white));
            line1.setBackgroundColor(getResources().getColor(R.color.prox_white));

            yearlyPlanLayout.setBackground(getResources().getDrawable(R.drawable.rect_blue_shape));
            yearlyText.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            yearPriceText.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            perMonth2Text.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            start2Text.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            line2.setBackgroundColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));

            couponPlanLayout.setBackground(getResources().getDrawable(R.drawable.rect_blue_shape));
            couponText.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            enterCodeText.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            line3.setBackgroundColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
        }else  if (step == 2) {
            monthlyPlanLayout.setBackground(getResources().getDrawable(R.drawable.rect_blue_shape));
            monthlyText.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            monthPriceText.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            perMonth1Text.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            start1Text.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            line1.setBackgroundColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));

            yearlyPlanLayout.setBackground(getResources().getDrawable(R.drawable.rect_blue_full_shape));
            yearlyText.setTextColor(getResources().getColor(R.color.prox_white));
            yearPriceText.setTextColor(getResources().getColor(R.color.prox_white));
            perMonth2Text.setTextColor(getResources().getColor(R.color.prox_white));
            start2Text.setTextColor(getResources().getColor(R.color.prox_white));
            line2.setBackgroundColor(getResources().getColor(R.color.prox_white));

            couponPlanLayout.setBackground(getResources().getDrawable(R.drawable.rect_blue_shape));
            couponText.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            enterCodeText.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            line3.setBackgroundColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
        }else if (step == 3) {
            monthlyPlanLayout.setBackground(getResources().getDrawable(R.drawable.rect_blue_shape));
            monthlyText.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            monthPriceText.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            perMonth1Text.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            start1Text.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            line1.setBackgroundColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));

            yearlyPlanLayout.setBackground(getResources().getDrawable(R.drawable.rect_blue_shape));
            yearlyText.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            yearPriceText.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            perMonth2Text.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            start2Text.setTextColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));
            line2.setBackgroundColor(getResources().getColor(R.color.selSignleButtonDialog_msg_color));

            couponPlanLayout.setBackground(getResources().getDrawable(R.drawable.rect_blue_full_shape));
            couponText.setTextColor(getResources().getColor(R.color.prox_white));
            enterCodeText.setTextColor(getResources().getColor(R.color.prox_white));
            line3.setBackgroundColor(getResources().getColor(R.color.prox_white));
        }
    }

    /**
     * Dismisses any confirmation dialog still showing before building a new one, so at most one is
     * on screen. The message is filled with today's date.
     */
    private void showConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog = new SelfDoubleButtonDialog(mActivity);
        confirmDialog.setTitle(R.string.protect_118);
        Calendar c = Calendar.getInstance();
        String indecDay = "";
        // Calendar.MONTH is zero-based, so January's 0 becomes 1 before DateUtil maps it to a
        // month name; the result reads as day, month name, year separated by spaces.
        indecDay = c.get(Calendar.DAY_OF_MONTH) + " " + DateUtil.getMonthChar(c.get(Calendar.MONTH) + 1) + " " + c.get(Calendar.YEAR);
        // The term and price passed to the format are fixed strings, independent of which plan
        // card is highlighted.
        String content = String.format(getString(R.string.protect_119), "1 month", "9.99", "9.99", indecDay);
        confirmDialog.setMessage(content);
        confirmDialog.setYesOnclickListener(R.string.button_continue, new SelfDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                // The browser opens and the confirmation closes only when the server's JSON has
                // result true; a false result or a parse error, which is only printed, leaves the
                // confirmation dialog open.
                Api.setPlanForTest(mActivity, new MyCallBack<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.getBoolean("result")) {
                                // Opens the Noonlight sandbox authorization page in the browser
                                String url = "https://account-sandbox.noonlight.com/authorize?client_id=YOUR_NOONLIGHT_CLIENT_ID&scope=write:alarm%20read:alarm%20verify:pin&state=" + userId + "&response_type=code&redirect_uri=";
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The redirect address is appended to the end of the query, so
                                // redirect_uri must remain the last parameter in the base string.
                                intent.setData(Uri.parse(url + "https://api.tracker-service.example/api/e911/noonlight/callback"));
                                startActivity(intent);
                                confirmDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        confirmDialog.setNoOnclickListener(R.string.cancel, new SelfDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                // Cancel only closes the confirmation; the plan dialog underneath stays open.
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    /**
     * Looks up the platform's status bar dimension by name and returns its pixel size, or 0 when
     * the resource id is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Card clicks only change the highlight; close and later both dismiss the whole dialog;
        // confirm opens the confirmation dialog.
        switch (v.getId()) {
            case R.id.ll_monthly_plan:
                updatePlanSelection(1);
                break;
            case R.id.ll_yearly_plan:
                updatePlanSelection(2);
                break;
            case R.id.ll_coupon_plan:
                updatePlanSelection(3);
                break;
            case R.id.iv_close:
                dialog.dismiss();
                break;
            case R.id.tv_active:
                // Switches to step two without touching the payment and result layouts, so they
                // keep whatever visibility the XML or showPayResult left them with.
                stepOneLayout.setVisibility(View.GONE);
                stepTwoLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.tv_later:
                dialog.dismiss();
                break;
            case R.id.tv_confirm:
                showConfirmDialog();
                break;
            case R.id.tv_find_work:
                // Opens the device instruction screen on top, leaving this dialog in place.
                startActivity(new Intent(mActivity, DeviceInstructionActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        Bundle arg = getArguments();
        // Arguments must be supplied before the fragment is created; if getArguments returns null,
        // this line throws.
        userId = arg.getString("userid");
        // Defaults to false when the key is missing, giving the normal step-one flow.
        isNoonlightActivated = arg.getBoolean("isNoonlightActivate", false);
        emergencyPlan = arg.getString("emergencyPlan");
        emergencyPlanDueDate = arg.getString("emergencyPlanDueDate");
        // Stored before onCreateDialog runs, because billing setup, the API calls and the
        // confirmation dialog all use it as their context.
        mActivity = getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_noonlight);
        dialog.setCanceledOnTouchOutside(true);

        int dialogHeight = getScreenHeight(getActivity()) / 32;
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Centered at full width, with the height equal to the screen minus the status bar: 2400 -
        // 63 = 2337 px for a 63 px status bar.
        wlp.gravity = Gravity.CENTER;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = getScreenHeight(mActivity) - getStatusBarHeight();
        window.setAttributes(wlp);

        // bindViews must precede initBilling only for tidiness, but both must follow
        // setContentView; bindViews may already call showPayResult, which starts a server request.
        bindViews();
        initBilling();

        return dialog;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate so the default bus does not keep the destroyed
        // fragment.
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Shows step two with the result panel; it needs bindViews to have run, because every view
     * field is set there. With true it shows the success text and the expiry and instruction
     * lines, then fills the expiry date from the server. With false it shows the failure text and
     * hides those two lines.
     */
    public void showPayResult(boolean result) {
        stepOneLayout.setVisibility(View.GONE);
        stepTwoLayout.setVisibility(View.VISIBLE);

        if (result) {
            payLayout.setVisibility(View.GONE);
            payResultLayout.setVisibility(View.VISIBLE);

            subResultText.setText(getString(R.string.protect_65));

            expiredDayText.setVisibility(View.VISIBLE);
            findWorkText.setVisibility(View.VISIBLE);

            // Asynchronous: the expiry text is set only if the response contains
            // emergencyPlanDueDate, converted from GMT to local time by DateUtil; otherwise it
            // keeps its layout text.
            Api.getUserInfo(mActivity, new MyCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("emergencyPlanDueDate")) {
                            String dueDate = jsonObject.getString("emergencyPlanDueDate");
                            expiredDayText.setText(String.format(getString(R.string.protect_66), DateUtil.gmtToLocalTime(dueDate)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }else {
            payLayout.setVisibility(View.GONE);
            payResultLayout.setVisibility(View.VISIBLE);

            subResultText.setText(getString(R.string.protect_68));

            // INVISIBLE rather than GONE keeps the space of both lines, so the result panel's
            // layout does not shift between success and failure.
            expiredDayText.setVisibility(View.INVISIBLE);
            findWorkText.setVisibility(View.INVISIBLE);
        }
    }

}
