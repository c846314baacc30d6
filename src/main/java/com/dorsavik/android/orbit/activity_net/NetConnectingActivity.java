/*
 * Runs the screen that scans for and pairs a new Bluetooth product whose type arrives in the
 * launch intent. The main button's label (Continue, Cancel or Done) acts as the screen state: the
 * show* methods set it and doClick branches on it. Pressing Continue posts MESSAGE_STARTSCAN to
 * ScanHandler, which broadcasts a start-scan request and arms a timeout. Progress broadcasts
 * caught by bleReceiver re-arm that timeout with a window for each stage, and a timeout or failure
 * stops the scan and shows the fail state. A bound BleProfileService, held in profileService once
 * binding completes, gets status reports at each stage and answers connection queries.
 */
package com.dorsavik.android.orbit.activity_net;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.protect.DeviceNavigationPage;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.AutofitRegularTextView;
import com.dorsavik.android.orbit.ui.SelfNoTitleDoubleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.utility.LogUtils;
import com.dorsavik.android.orbit.utility.NetworkUtils;
import com.dorsavik.android.orbit.utility.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * activity to show the searching and connecting state of a new device
 *
 */
public class NetConnectingActivity extends BaseActivity {
    /**
     * Single-button dialog for the no-internet message. Any copy still showing is dismissed before
     * a new one is built, so this field holds at most one live dialog.
     */
    private SelfNoTitleSingleButtonDialog singleDialog;
    private AutofitRegularTextView readyText;
    private TextView searchingText;
    private TextView waitText;
    private TextView tryAgainText;
    /**
     * Height read from add_orbit_layout's params in onCreate and copied onto searchingLayout each
     * time a search starts.
     */
    private int layoutHeight;
    private Button cancelButton;
    /**
     * Set by serviceConnection when binding completes and cleared on disconnect or unbind, so
     * every use must allow null. It is still null while onCreate runs, because binding finishes
     * later.
     */
    private BleProfileService profileService;
    /**
     * ScanHandler message codes. In each stage handler the pending MESSAGE_TIMEOUT is removed
     * before a new one is posted, so those paths keep one deadline pending at a time.
     */
    private static final int MESSAGE_TIMEOUT = 0;
    private static final int MESSAGE_STARTSCAN = 1;

    /**
     * Launch-intent extra. It may be null, and then the text and image lookups fall back to their
     * Key defaults.
     */
    private String productType;
    /**
     * Address of the device being connected, adopted from the connecting broadcast. Connected,
     * discovery and success broadcasts are ignored unless they carry this address. It is cleared
     * on cancel and on the null-mac reset.
     */
    private String connectingAddr;
    /**
     * Original margins of productImage, read once in onCreate. Every margin getter derives from
     * these rather than from imageLayoutParams, whose margins are overwritten on each state
     * change.
     */
    private int initialMarginStart, initialMarginEnd;
    /**
     * The same params object productImage uses. Its margins are set and then reapplied through
     * setLayoutParams on every layout switch.
     */
    private ViewGroup.MarginLayoutParams imageLayoutParams;
    private Context context;
    private ImageView productImage;
    private RelativeLayout searchingLayout;
    private TextView titleText;
    /**
     * Background timer that drives LoadingDotsTask. It is cancelled and nulled wherever the dots
     * must stop, and replaced on each new search.
     */
    private Timer dotsTimer;
    private SelfNoTitleDoubleButtonDialog doubleDialog;
    /**
     * Starts at 1 in onCreate, rises by 1 on each Continue for Glasses, and is reset to 0 by a
     * Glasses scan-by-type broadcast. showConnectFail opens the trouble screen at 3 or more.
     * Example for Glasses: the first Continue makes it 2 and a failure shows "try again"; the
     * second makes it 3 and a failure opens the trouble screen.
     */
    private int failCount;
    private ScanHandler scanHandler;
    /**
     * Result of bindService, so unbindService is called only after a binding request was accepted.
     */
    private boolean serviceBound;
    /**
     * Set at the end of onCreate and cleared at the end of onDestroy, so it is non-null only while
     * this screen exists.
     */
    public static NetConnectingActivity _instance;

    /**
     * Scan deadline in milliseconds (35 s), armed when MESSAGE_STARTSCAN is handled.
     */
    private int getScanTimeout() {
        return 35000;
    }

    /**
     * Bound to the main looper in onCreate. Its messages therefore run on the same thread as the
     * LocalBroadcastManager receiver and the click handlers, which remove and re-post them.
     */
    private class ScanHandler extends Handler {
        public ScanHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Deadline reached: ask the scanner to stop for the current address, then show the
                // fail state.
                case MESSAGE_TIMEOUT: {
                    Intent intent = new Intent("com.dorsavik.android.orbit.addnewdevice_stopscan");
                    intent.putExtra("com.dorsavik.android.orbit.extra_connecting_addr", connectingAddr);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    showConnectFail();
                    break;
                }
                case MESSAGE_STARTSCAN: {
                    // The deadline is armed before the start request goes out. Any later stage
                    // broadcast replaces it with its own window.
                    scanHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, getScanTimeout());
                    Intent intent = new Intent("com.dorsavik.android.orbit.addnewdevice_startscan");
                    intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE", productType);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
                }
            }
        }
    }

    /**
     * Reacts to the add-device progress broadcasts registered in createReceiverFilter. Each stage
     * removes the pending deadline and posts a new one, so the flow fails only if one stage
     * outlasts its own window. Example: connecting at 5 s moves the deadline to 65 s, connected at
     * 20 s moves it to 30 s, and discovery at 25 s moves it to 45 s.
     */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String action = intent.getAction();
            if ("com.dorsavik.android.orbit.addnewdevice_connected".equals(action)) {
                // Checked against connectingAddr so that a connection to another device does not
                // extend this deadline.
                String connectedAddress =
                        intent.getStringExtra("com.dorsavik.android.orbit.extra_addnewdevice_connected");
                if (connectedAddress != null) {
                    if (connectedAddress.equals(connectingAddr)) {
                        scanHandler.removeMessages(MESSAGE_TIMEOUT);
                        // wait up to 10 seconds
                        scanHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, 10000);
                    }
                }
            } else if ("com.dorsavik.android.orbit.addnewdevice_discoveryservices".equals(action)) {
                // Same address check as the connected stage, with a longer window for service
                // discovery.
                String addr = intent.getStringExtra("com.dorsavik.android.orbit.extra_addnewdevice_discoveryservices");
                if (addr != null) {
                    if (addr.equals(connectingAddr)) {
                        scanHandler.removeMessages(MESSAGE_TIMEOUT);
                        // wait up to 20 seconds
                        scanHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, 20000);
                    }
                }
            } else if ("com.dorsavik.android.orbit.addnewdevice_connecting".equals(action)) {
                // This stage takes its address from the broadcast and does no address check. The
                // value becomes connectingAddr, which later stages and the success check compare
                // against.
                scanHandler.removeMessages(MESSAGE_TIMEOUT);
                connectingAddr = intent.getStringExtra("com.dorsavik.android.orbit.extra_connecting_addr");
                showConnectingState();
                if (profileService != null) {
                    // Reports the connecting stage to the service only when it is bound.
                    profileService.Command18_PostUpDateScanBle("Connecting", productType);
                }
                // wait up to 60 seconds
                scanHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, 60000);
            } else if ("com.dorsavik.android.orbit.addnewdevice_inquiredevice".equals(action)) {
                // Inquiry stage: no address check, and the window shrinks to 6 s.
                scanHandler.removeMessages(MESSAGE_TIMEOUT);
                // wait up to 6 seconds
                scanHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, 6000);
            } else if ("com.dorsavik.android.orbit.scan_device_bytype".equals(action)) {
                String type = intent.getStringExtra("com.dorsavik.android.orbit.extra_scan_device_bytype");
                // A Glasses scan-by-type broadcast starts the retry count over from 0.
                if ("Glasses".equals(type)) {
                    failCount = 0;
                }
            } else if ("com.dorsavik.android.orbit.proximity.BROADCAST_BOUND_STATE".equals(action)) {
                // The extra defaults to 0 when absent, and any value other than 255 takes the
                // failure branch.
                int bound_state = intent.getIntExtra("com.dorsavik.android.orbit.proximity.EXTRA_BOUND_STATE", 0);
                intent.getStringExtra("com.dorsavik.android.orbit.extra_connecting_addr");
                // 255: the device is already bound
                if (bound_state == 255) {
                    // Already bound: cancel the deadline, show the bounded message (which makes
                    // searchingText clickable for help), then stop the scan for this address.
                    scanHandler.removeMessages(MESSAGE_TIMEOUT);
                    showDeviceBounded();
                    Intent stopIntent = new Intent("com.dorsavik.android.orbit.addnewdevice_stopscan");
                    stopIntent.putExtra("com.dorsavik.android.orbit.extra_connecting_addr", connectingAddr);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);
                } else {
                    // Failure path: fail state, stop the scan, then show the no-internet message
                    // in a fresh single-button dialog.
                    scanHandler.removeMessages(MESSAGE_TIMEOUT);
                    showConnectFail();
                    Intent stopIntent = new Intent("com.dorsavik.android.orbit.addnewdevice_stopscan");
                    stopIntent.putExtra("com.dorsavik.android.orbit.extra_connecting_addr", connectingAddr);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);
                    // Dismissing first keeps a second no-internet dialog from stacking over the
                    // first.
                    if (singleDialog != null && singleDialog.isShowing()) {
                        singleDialog.dismiss();
                    }
                    String connectInternetStr = getResources().getString(R.string.no_connect_to_internet_add_orbit);
                    singleDialog = new SelfNoTitleSingleButtonDialog(context);
                    singleDialog.setMessage(connectInternetStr);

                    singleDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            singleDialog.dismiss();
                        }
                    });
                    singleDialog.show();
                }

            } else if ("com.dorsavik.android.orbit.addnewdevice_success".equals(action)) {
                String addr = intent.getStringExtra("com.dorsavik.android.orbit.extra_addnewdevice_success");
                // Ignores success when either address is missing, when the service is not bound,
                // or when the success is for another device.
                if (addr == null || connectingAddr == null || profileService == null) {
                    return;
                }
                if (!connectingAddr.equals(addr)) {
                    return;
                }
                // Key products only: the flag goes into private preferences (mode 0 is
                // MODE_PRIVATE) and the service is told through Command31.
                if ("Key".equals(productType)) {
                    SharedPreferences preferences = getSharedPreferences("szeureka_bleinstall", 0);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("DoubleKey Update", true);
                    editor.apply();
                    if (profileService != null) {
                        profileService.Command31_UpDateDoubleKeyPressFlag();
                    }
                }
                // showConnected cancels the deadline and the dots, then switches the button to
                // Done.
                showConnected();
            } else if ("com.dorsavik.android.orbit.addnewdevice_card_null_mac".equals(action)) {
                // The device needs a firmware update first. This does the same reset as Cancel in
                // doClick: drop pending messages, return to the ready layout, stop the scan,
                // forget the address and report "Cancel". It then offers the update dialog.
                scanHandler.removeMessages(MESSAGE_TIMEOUT);
                scanHandler.removeMessages(MESSAGE_STARTSCAN);
                scanHandler.removeMessages(MESSAGE_TIMEOUT);
                scanHandler.removeMessages(MESSAGE_STARTSCAN);
                showReadyToSearch();

                Intent stopIntent = new Intent("com.dorsavik.android.orbit.addnewdevice_stopscan");
                stopIntent.putExtra("com.dorsavik.android.orbit.extra_connecting_addr", connectingAddr);
                LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);

                // Cleared only after the stop broadcast above has sent it.
                connectingAddr = null;


                if (profileService != null) {
                    profileService.Command18_PostUpDateScanBle("Cancel", productType);
                }

                // Device details from the broadcast are handed to the update dialog. A missing
                // firmware extra becomes 0.
                String addr = intent.getStringExtra("com.dorsavik.android.orbit.extra_connecting_addr");
                String type = intent.getStringExtra("com.dorsavik.android.orbit.extra_connecting_type");
                String hardware = intent.getStringExtra("com.dorsavik.android.orbit.extra_connecting_hardware");
                int firmware = intent.getIntExtra("com.dorsavik.android.orbit.extra_connecting_firmware", 0);

                showNoMacDialog(addr, type, hardware, firmware);

            }
        }
    };

    /**
     * Lists every action bleReceiver handles. An action handled there but not added here would
     * never be delivered.
     */
    private final static IntentFilter createReceiverFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorsavik.android.orbit.addnewdevice_success");
        filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_BOUND_STATE");
        filter.addAction("com.dorsavik.android.orbit.addnewdevice_connecting");
        filter.addAction("com.dorsavik.android.orbit.addnewdevice_inquiredevice");
        filter.addAction("com.dorsavik.android.orbit.scan_device_bytype");

        filter.addAction("com.dorsavik.android.orbit.addnewdevice_connected");
        filter.addAction("com.dorsavik.android.orbit.addnewdevice_discoveryservices");
        filter.addAction("com.dorsavik.android.orbit.addnewdevice_card_null_mac");

        return filter;
    }

    /**
     * Tracks the bound service: the binder's getService gives profileService, and a disconnect
     * clears it so the null guards skip service calls.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            profileService = ((BleProfileService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            profileService = null;
        }
    };

    /**
     * Unbinds whenever a binding was requested. Clearing the field right away keeps later guarded
     * calls from reaching a released service.
     */
    private void unbindBleService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        profileService = null;
    }

    /**
     * Posted to the UI thread so it may be called off it. It leaves the button label and dots
     * timer as they are, so the button stays Cancel and LoadingDotsTask keeps animating, because
     * it accepts the connecting text.
     */
    private void showConnectingState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                readyText.setVisibility(View.GONE);
                searchingLayout.setVisibility(View.VISIBLE);
                searchingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                waitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                searchingText.setText(R.string.bleconnect_connecting);
            }
        });
    }

    /**
     * Ready state, used at start and after any reset. It sets the Continue label, stops the dots,
     * sizes the ready text by screen height and applies the ready-image margins. It touches views
     * directly, so callers must be on the main thread, as onCreate, doClick and bleReceiver are.
     */
    private void showReadyToSearch() {
        waitText.setVisibility(View.INVISIBLE);
        searchingLayout.setVisibility(View.GONE);
        // Caps the autofit text at a size chosen from the display height; see
        // getTextSizeForScreen.
        int textSize = getTextSizeForScreen();
        readyText.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        LogUtils.i("NetConnectingActivity", "\u6587\u5b57\u5927\u5c0f" + textSize);
        final String readySearchingTxt = getReadSearchingProductTxtID(productType);
        readyText.setText(readySearchingTxt);
        readyText.setVisibility(View.VISIBLE);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.addcube);

        // The Continue label is what doClick matches to start a new search.
        cancelButton.setText(R.string.button_continue);
        if (dotsTimer != null) {
            dotsTimer.cancel();
            dotsTimer.purge();
            dotsTimer = null;
        }
        // Margins come from the ready image id, so a product whose image has no case in the margin
        // switch gets the default margins.
        int marginStart = getReadyMarginStart(getReadySearchingProductImageID(productType));
        int marginEnd = getReadyMarginEnd(getReadySearchingProductImageID(productType));
        imageLayoutParams.setMarginStart(marginStart);
        imageLayoutParams.setMarginEnd(marginEnd);
        productImage.setLayoutParams(imageLayoutParams);
        productImage.setImageResource(getReadySearchingProductImageID(productType));
    }

    /**
     * Search state. It sets the Cancel label so the next press cancels, restores the searching
     * layout height, restarts the dots timer and applies the searching-image margins. If the
     * service is bound it reports "Start" and the product type.
     */
    private void showSearchingState() {
        readyText.setVisibility(View.GONE);
        searchingLayout.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.GONE);
        cancelButton.setText(R.string.cancel);
        ViewGroup.LayoutParams layoutParams = searchingLayout.getLayoutParams();
        layoutParams.height = layoutHeight;
        searchingLayout.setLayoutParams(layoutParams);
        searchingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        waitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        searchingText.setText(R.string.please_wait);
        tryAgainText.setVisibility(View.INVISIBLE);
        // Cancels any earlier timer so two tasks never write dots at once.
        if (dotsTimer != null) {
            dotsTimer.cancel();
            dotsTimer.purge();
            dotsTimer = null;
        }
        dotsTimer = new Timer();
        LoadingDotsTask loadingDotsTask = new LoadingDotsTask();
        // First tick runs immediately, then every 500 ms.
        dotsTimer.schedule(loadingDotsTask, 0, 500);

        int marginStart = getSearchingMarginStart( getSearchingProductImageID(productType));
        int marginEnd = getSearchingMarginEnd( getSearchingProductImageID(productType));
        imageLayoutParams.setMarginStart(marginStart);
        imageLayoutParams.setMarginEnd(marginEnd);
        productImage.setLayoutParams(imageLayoutParams);
        productImage.setImageResource(getSearchingProductImageID(productType));
        if (profileService != null) {
            profileService.Command18_PostUpDateScanBle("Start", productType);
            profileService.Command30_ReportType(productType);
        }
    }

    /**
     * Closes the product selection screen through its static instance, if it still exists, so
     * leaving this flow does not return to it.
     */
    private final void finishSelectActivity() {
        Activity selectActivity = NetSelectProductActivity._instance;
        if (selectActivity != null) {
            selectActivity.finish();
        }
    }

    /**
     * Picks the sp size from the pixel height of the default display: above 1920 gives 18, 800 to
     * 1920 gives 16, and below 800 gives 18. Examples: height 2340 gives 18, 1280 gives 16, 640
     * gives 18.
     */
    private int getTextSizeForScreen() {
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        if (screenSize.y > 1920) {
            return 18;
        } else if (screenSize.y >= 1280) {
            return 16;
        } else if (screenSize.y >= 800) {
            return 16;
        } else {
            return 18;
        }
    }

    /**
     * Underlines the what_can_i_do phrase in white where it appears inside device_bounded_msg. It
     * relies on that phrase being part of the message. The onCreate click listener recognises this
     * text to open the help page.
     */
    private SpannableString buildBoundedSpannable() {
        String msg = getResources().getString(
                R.string.device_bounded_msg);
        String merchant = getResources().getString(R.string.what_can_i_do);
        SpannableString s = new SpannableString(msg);
        int startIndex = msg.indexOf(merchant);
        int endIndex = startIndex + merchant.length();

        UnderlineSpan urlspan = new UnderlineSpan();
        s.setSpan(urlspan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(Color.WHITE), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Called from the timer thread, so the view update is posted to the UI thread.
     */
    private final void setWaitMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waitText.setText(msg);
                waitText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Runs on the Timer thread. dotCount steps 1, 2, 3, 0, 1 and so on, giving ".", "..", "..."
     * and "" on successive ticks. It writes waitText only while searchingText shows the
     * please-wait or connecting text, so fail, bounded and connected texts get no dots even if the
     * timer is still running.
     */
    class LoadingDotsTask extends TimerTask {

        final int totalDots = 4;
        int dotCount = 0;

        @Override
        public void run() {
            dotCount++;
            if (dotCount >= totalDots) {
                dotCount = 0;
            }
            StringBuilder waitBuilder = new StringBuilder("");
            for (int i = 0; i < dotCount; i++) {
                waitBuilder.append(".");
            }
            // Reads the view text from the timer thread. Only the write is posted to the UI
            // thread.
            String text = searchingText.getText().toString();
            if (text.contains(getResources().getString(R.string.please_wait))
                    || text.contains(getResources().getString(R.string.bleconnect_connecting))) {
                setWaitMessage(waitBuilder.toString());
            }
        }
    }

    /**
     * Drops any earlier binding first so repeated calls hold a single binding. It then starts the
     * service through startLocalService with a buttonType extra of -1, and binds with
     * BIND_AUTO_CREATE. serviceBound records whether the bind was accepted.
     */
    private void startBleService() {
        unbindBleService();
        Intent bindIntent = new Intent();
        bindIntent.putExtra("buttonType",-1);
        bindIntent.setClass(context, BleProfileService.class);
        startLocalService(context, bindIntent);
        serviceBound = bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Shows the already-bound state. The Continue label lets the user search again. The spannable
     * text doubles as the trigger for searchingText's help-link click handler.
     */
    private void showDeviceBounded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelButton.setText(R.string.button_continue);
                searchingText.setText(buildBoundedSpannable());
                searchingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                waitText.setVisibility(View.INVISIBLE);
                tryAgainText.setText(R.string.please_try_again);
                tryAgainText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fail state, posted to the UI thread. The Continue label allows a retry, and failCount picks
     * between the trouble screen and the try-again hint. The dots timer is left running, but
     * LoadingDotsTask stops writing because searchingText no longer holds the wait or connecting
     * text.
     */
    private void showConnectFail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelButton.setText(R.string.button_continue);
                searchingText.setText(R.string.connect_fail);
                waitText.setVisibility(View.INVISIBLE);
                if (failCount >= 3) {
                    Intent intent = new Intent(context, NetConnectingTroubleActivity.class);
                    intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE", productType);
                    startActivity(intent);
                } else {
                    tryAgainText.setText(R.string.please_try_again);
                    tryAgainText.setVisibility(View.VISIBLE);
                }
                if (profileService != null) {
                    profileService.Command18_PostUpDateScanBle("Fail", productType);
                }
            }
        });
    }

    private void showConnected() {
        // The deadline and dots are cancelled on the calling thread before the UI update is
        // posted, so a pending timeout cannot switch the screen to fail afterwards.
        scanHandler.removeMessages(MESSAGE_TIMEOUT);
        if (dotsTimer != null) {
            dotsTimer.cancel();
            dotsTimer.purge();
            dotsTimer = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Done label makes doClick open the next screen on the following press.
                cancelButton.setText(R.string.done);
                searchingText.setText(R.string.bleconnect_connected);
                waitText.setVisibility(View.INVISIBLE);
                tryAgainText.setVisibility(View.INVISIBLE);
                if (profileService != null) {
                    profileService.Command18_PostUpDateScanBle("Done", productType);
                }
            }
        });
    }

    /**
     * Base is initialMarginEnd / 3 * 2 in integer arithmetic, so 10 gives 3 * 2 = 6. With an
     * initial 45, the base is 30: wallet gets 60, powerbank 30, card 0, and stick-on, glasses,
     * tracker and the default get 45. Card and wallet mirror getReadyMarginStart, pushing their
     * images to opposite sides.
     */
    final int getReadyMarginEnd(int image) {
        int defaultMarginEnd = initialMarginEnd;
        defaultMarginEnd = defaultMarginEnd / 3 * 2;
        int margin = 0;
        switch (image) {
            case R.drawable.wallet_add:
                margin = defaultMarginEnd * 2;
                break;
            case R.drawable.stick_on_add:
                margin = defaultMarginEnd + defaultMarginEnd / 2;
                break;
            case R.drawable.card_add:
                margin = 0;
                break;
            case R.drawable.glasses_add:
                margin = defaultMarginEnd + defaultMarginEnd / 2;
                break;
            case R.drawable.powerbank_add:
                margin = defaultMarginEnd;
                break;
            case R.drawable.stctracker_add:
                margin = defaultMarginEnd + defaultMarginEnd / 2;
                break;
            default:
                margin = defaultMarginEnd + defaultMarginEnd / 2;
                break;
        }
        return margin;
    }

    /**
     * Same base rule as getReadyMarginEnd, mirrored: wallet gets 0 and card gets double. With an
     * initial 45, card gets 60 and stick-on, glasses, tracker and the default get 45.
     */
    final int getReadyMarginStart(int image) {
        int defaultMarginStart = initialMarginStart;
        defaultMarginStart = defaultMarginStart / 3 * 2;
        int margin = 0;
        switch (image) {
            case R.drawable.wallet_add:
                margin = 0;
                break;
            case R.drawable.stick_on_add:
                margin = defaultMarginStart + defaultMarginStart / 2;
                break;
            case R.drawable.card_add:
                margin = defaultMarginStart * 2;
                break;
            case R.drawable.glasses_add:
                margin = defaultMarginStart + defaultMarginStart / 2;
                break;
            case R.drawable.powerbank_add:
                margin = defaultMarginStart;
                break;
            case R.drawable.stctracker_add:
                margin = defaultMarginStart + defaultMarginStart / 2;
                break;
            default:
                margin = defaultMarginStart + defaultMarginStart / 2;
                break;
        }
        return margin;
    }

    /**
     * Every case uses initialMarginEnd except card_searching, which uses initialMarginStart, so
     * the card image gets the start margin on both sides.
     */
    final int getSearchingMarginEnd(int image) {
        int defaultMarginEnd = initialMarginEnd;
        int margin = 0;
        switch (image) {
            case R.drawable.wallet_searching:
                margin = defaultMarginEnd;
                break;
            case R.drawable.stick_on_searching:
                margin = defaultMarginEnd;
                break;
            case R.drawable.card_searching:
                margin = initialMarginStart;
                break;
            case R.drawable.glasses_searching:
                margin = defaultMarginEnd;
                break;
            case R.drawable.powerbank_searching:
                margin = defaultMarginEnd;
                break;
            default:
                margin = defaultMarginEnd;
                break;
        }
        return margin;
    }

    /**
     * Every branch returns initialMarginStart, so the searching image always keeps its original
     * start margin.
     */
    final int getSearchingMarginStart(int image) {
        int defaultMarginStart = initialMarginStart;
        int margin = 0;
        switch (image) {
            case R.drawable.wallet_searching:
                margin = defaultMarginStart;
                break;
            case R.drawable.stick_on_searching:
                margin = defaultMarginStart;
                break;
            case R.drawable.card_searching:
                margin = defaultMarginStart;
                break;
            case R.drawable.glasses_searching:
                margin = defaultMarginStart;
                break;
            case R.drawable.powerbank_add:
                margin = defaultMarginStart;
                break;
            default:
                margin = defaultMarginStart;
                break;
        }
        return margin;
    }


    /**
     * Both the back view and the main button go through doClick. Calling showReadyToSearch here
     * needs imageLayoutParams, the initial margins and productType to be set first, which onCreate
     * does before calling this.
     */
    void initViews() {
        cancelButton = findViewById(R.id.netbleconnecting_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick(v);
            }
        });
        showReadyToSearch();
        TextView back = findViewById( R.id.netbleconnecting_back );
        back.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                doClick( v );
            }
        } );
    }

    /**
     * The main button's current label, compared with the string resources, picks the action. So
     * the setText calls elsewhere decide what a press does, and a label matching none of the three
     * does nothing.
     */
    protected void doClick(View v) {
        switch (v.getId()) {
            case R.id.netbleconnecting_back:
                finish();
                break;
            case R.id.netbleconnecting_cancel:
                String btnString = cancelButton.getText().toString();
                if (btnString.equals(getResources().getString(R.string.button_continue))) {
                    // Continue requires a network connection. Without one, only the no-internet
                    // dialog is shown and the screen stays ready.
                    if (!NetworkUtils.isNetworkConnected( context )) {
                        if (singleDialog != null && singleDialog.isShowing()) {
                            singleDialog.dismiss();
                        }
                        String connectInternetStr = getResources().getString(R.string.no_connect_to_internet_add_orbit);
                        singleDialog = new SelfNoTitleSingleButtonDialog(context);
                        singleDialog.setMessage(connectInternetStr);
                        singleDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                            @Override
                            public void onYesClick() {
                                singleDialog.dismiss();
                            }
                        });
                        singleDialog.show();
                        return;
                    }
                    // Both codes are cleared so an older deadline cannot fire on the new search.
                    // The 10 ms delay makes ScanHandler send the start request after this click
                    // handler returns.
                    showSearchingState();
                    scanHandler.removeMessages(MESSAGE_TIMEOUT);
                    scanHandler.removeMessages(MESSAGE_STARTSCAN);
                    scanHandler.sendEmptyMessageDelayed(MESSAGE_STARTSCAN, 10);
                    if ("Glasses".equals(productType)) {
                        // Only Glasses retries are counted, so only Glasses searches can reach the
                        // trouble-screen threshold of 3.
                        failCount += 1;

                    }

                } else if (btnString.equals(getResources().getString(R.string.cancel))) {
                    // Cancel during a search. If the service is missing or reports the device as
                    // not connected, the screen resets. If the device is already connected, the
                    // press finishes the flow the same way showConnected does.
                    scanHandler.removeMessages(MESSAGE_TIMEOUT);
                    scanHandler.removeMessages(MESSAGE_STARTSCAN);

                    if (profileService == null || !profileService.isConnected(connectingAddr)) {
                        scanHandler.removeMessages(MESSAGE_TIMEOUT);
                        scanHandler.removeMessages(MESSAGE_STARTSCAN);
                        showReadyToSearch();
                        Intent stopIntent = new Intent("com.dorsavik.android.orbit.addnewdevice_stopscan");
                        stopIntent.putExtra("com.dorsavik.android.orbit.extra_connecting_addr", connectingAddr);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);

                        // Cleared after the stop broadcast has sent it, so later stage broadcasts
                        // for that address are ignored.
                        connectingAddr = null;


                        if (profileService != null) {
                            profileService.Command18_PostUpDateScanBle("Cancel", productType);
                        }
                    } else {
                        // The device is connected, so the dots stop and the Done label leads to
                        // the next screen.
                        if (dotsTimer != null) {
                            dotsTimer.cancel();
                            dotsTimer.purge();
                            dotsTimer = null;
                        }
                        cancelButton.setText(R.string.done);
                        waitText.setVisibility(View.INVISIBLE);
                        tryAgainText.setVisibility(View.INVISIBLE);
                        if (profileService != null) {
                            profileService.Command18_PostUpDateScanBle("Done", productType);
                        }
                    }
                } else if (btnString.equals(getResources().getString(R.string.done))) {
                    // Done: Protect products go to the navigation page. Other products go to the
                    // connected screen with type, address and the category from the service. The
                    // selection screen and this one are then closed.
                    if ("Protect".equals(productType)) {
                        startActivity( new Intent( activity, DeviceNavigationPage.class ) );
                    } else {
                        Intent intent = new Intent(context, NetConnectedActivity.class);
                        intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE", productType);
                        intent.putExtra("mac", connectingAddr);
                        intent.putExtra("category", profileService.getAddNewDeviceCategoryType(connectingAddr));
                        startActivity(intent);
                    }

                    finishSelectActivity();
                    finish();
                }
                break;
        }
    }

    /**
     * Picks a template by product type and replaces its "%@" placeholder with a label. Card,
     * Glasses and Lighter have their own templates; the rest share one. Unknown or null types get
     * the shared template with the Key label.
     */
    protected final String getReadSearchingProductTxtID(String productType) {
        if ("Key".equals(productType)) {
            return getResources().getString(R.string.addorbit_notification).replace("%@", "Key");
        } else if ("Wallet".equals(productType)) {
            return getResources().getString(R.string.addorbit_notification).replace("%@", "Wallet");
        } else if ("Card".equals(productType)) {
            return getResources().getString(R.string.addcard_notification).replace("%@", "Card");
        } else if ("Glasses".equals(productType)) {
            return getResources().getString(R.string.addglasse_notification).replace("%@", "Glasses");
        } else if ("Stick-On".equals(productType)) {
            return getResources().getString(R.string.addorbit_notification).replace("%@", "Stick-On");
        } else if ("PowerBank".equals(productType)) {
            return getResources().getString(R.string.addorbit_notification).replace("%@", "PowerBank");
        } else if ("Protect".equals(productType)) {
            return getResources().getString(R.string.addorbit_notification).replace("%@", "Protect");
        } else if ("Lighter".equals(productType)) {
            return getResources().getString(R.string.addorbitlighter_notification).replace("%@", "S.T.Dupont Lighter");
        } else if ("STC Tracker".equals(productType)) {
            return getResources().getString(R.string.addorbit_notification).replace("%@", "STC Tracker");
        } else if ("Renault Finder".equals( productType )) {
            return getResources().getString( R.string.addorbit_notification ).replace( "%@", "Renault Finder" );
        } else {
            return getResources().getString(R.string.addorbit_notification).replace("%@", "Key");
        }
    }

    /**
     * Ready-state image per product type; unknown or null types get key_add. The returned id is
     * also the switch key in getReadyMarginStart and getReadyMarginEnd.
     */
    protected final int getReadySearchingProductImageID(String strproducttype) {
        if ("Key".equals(strproducttype))
            return R.drawable.key_add;
        else if ("Wallet".equals(strproducttype))
            return R.drawable.wallet_add;

        else if ("Card".equals(strproducttype))
            return R.drawable.card_find_phone;

        else if ("Glasses".equals(strproducttype))
            return R.drawable.glasses_add;

        else if ("Stick-On".equals(strproducttype))
            return R.drawable.stick_on_add;

        else if ("PowerBank".equals(strproducttype))
            return R.drawable.powerbank_add;

        else if ("Protect".equals(strproducttype)) {
            return R.drawable.key_add_protect;
        } else if ("Lighter".equals(strproducttype)) {
            return R.drawable.lighter_add;
        } else if ("STC Tracker".equals(strproducttype)) {
            return R.drawable.stctracker_add;
        } else if ("Renault Finder".equals( strproducttype ))
            return R.drawable.stctracker_add;
        else
            return R.drawable.key_add;
    }

    /**
     * Searching-state image per product type; unknown or null types get key_searching. The
     * returned id is the switch key in the searching margin getters.
     */
    protected final int getSearchingProductImageID(String strproducttype) {
        if ("Key".equals(strproducttype))
            return R.drawable.key_searching;
        else if ("Wallet".equals(strproducttype))
            return R.drawable.wallet_searching;

        else if ("Card".equals(strproducttype))
            return R.drawable.card_searching;

        else if ("Glasses".equals(strproducttype))
            return R.drawable.glasses_searching;

        else if ("Stick-On".equals(strproducttype))
            return R.drawable.stick_on_searching;

        else if ("PowerBank".equals(strproducttype))
            return R.drawable.powerbank_searching;

        else if ("Protect".equals(strproducttype)) {
            return R.drawable.protect_adding;
        } else if ("Lighter".equals(strproducttype)) {
            return R.drawable.lighter_searching;
        } else if ("STC Tracker".equals(strproducttype)) {
            return R.drawable.phone_find_stctracker;
        } else if ("Renault Finder".equals( strproducttype ))
            return R.drawable.phone_find_stctracker;
        else
            return R.drawable.key_searching;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. scanHandler and context come first because the receiver and messages
        // use them. Views and the original margins are read before initViews shows the ready
        // state. The service is bound and the receiver registered once everything they touch
        // exists.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netbleconnecting);
        setActionBarColor();
        scanHandler = new ScanHandler(getMainLooper());
        context = this;
        productImage = findViewById(R.id.pt_addimage);
        productType = getIntent().getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE");
        titleText = findViewById(R.id.netconnecting_title);
        searchingLayout = findViewById(R.id.netconnecting_searchinglayout);
        searchingText = findViewById( R.id.netconnecting_searching );
        // Acts only while searchingText holds the bounded message from showDeviceBounded. It opens
        // the help page in a browser, then closes the selection screen and this one.
        searchingText.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                String strTemp = searchingText.getText().toString();

                if ( strTemp.contains( getResources().getString( R.string.device_bounded_msg ) ) ) {

                    Uri uri = Uri.parse( "https://support.tracker-help.example/hc/en-us/articles/333757041996" );
                    Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                    startActivity( intent );
                    finishSelectActivity();
                    finish();
                }
            }
        } );
        readyText = findViewById(R.id.netconnecting_ready);
        waitText = findViewById(R.id.netconnecting_searching_wait);
        tryAgainText = findViewById(R.id.netconnecting_pleastryagain);
        LinearLayout layout = findViewById(R.id.add_orbit_layout);
        // Kept so showSearchingState can restore this height on searchingLayout.
        layoutHeight = layout.getLayoutParams().height;
        imageLayoutParams = (ViewGroup.MarginLayoutParams) productImage.getLayoutParams();
        initialMarginStart = imageLayoutParams.getMarginStart();
        initialMarginEnd = imageLayoutParams.getMarginEnd();
        // Starting at 1 means two Glasses retries reach the trouble-screen threshold of 3.
        failCount = 1;
        initViews();
        startBleService();
        // Registered after the handler and views are ready, because bleReceiver uses both.
        LocalBroadcastManager.getInstance(this).registerReceiver(bleReceiver, createReceiverFilter());
        _instance = this;
    }

    @Override
    protected void onDestroy() {
        // Dialogs, pending messages and the dots timer are cleared first so nothing updates this
        // activity after it is gone.
        if (singleDialog != null) singleDialog.dismiss();
        if (doubleDialog != null) doubleDialog.dismiss();
        scanHandler.removeMessages(MESSAGE_TIMEOUT);
        scanHandler.removeMessages(MESSAGE_STARTSCAN);
        if (dotsTimer != null) {
            dotsTimer.cancel();
            dotsTimer.purge();
            dotsTimer = null;
        }
        if (profileService != null) {
            // A stop request carries the address only when one is known and the service reports
            // that device as not connected. Every other case sends a stop request without an
            // address.
            if (connectingAddr != null) {
                if (!profileService.isConnected(connectingAddr)) {
                    Intent stopIntent = new Intent("com.dorsavik.android.orbit.addnewdevice_stopscan");
                    stopIntent.putExtra("com.dorsavik.android.orbit.extra_connecting_addr", connectingAddr);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);
                } else {
                    Intent stopIntent = new Intent("com.dorsavik.android.orbit.addnewdevice_stopscan");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);
                }
            } else {
                Intent stopIntent = new Intent("com.dorsavik.android.orbit.addnewdevice_stopscan");
                LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);
            }
            // A Cancel label means a search was still running, so the service is told the screen
            // closed mid-search.
            if (cancelButton.getText().toString().equals(getResources().getString(R.string.cancel))) {
                profileService.Command18_PostUpDateScanBle("onDestroy", productType);
            }
        } else {
            Intent stopIntent = new Intent("com.dorsavik.android.orbit.addnewdevice_stopscan");
            LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);
        }
        // Unbinding comes after the last profileService use, because unbindBleService clears that
        // field.
        unbindBleService();
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleReceiver);
        _instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so returning with Bluetooth still off shows the reminder toast
        // again.
        if (!MyApplication.isBLEEnabled()) {
            ToastUtils.showShort(context, R.string.please_open_bleuttoth);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Replaces any update dialog already showing. OK opens ForceDialogOTAActivity with the given
     * address, type, hardware and firmware. Cancel only dismisses.
     */
    private void showNoMacDialog(String deviceAddr, String deviceType, String deviceHardware,
                                 int deviceFirmware) {
        if (doubleDialog != null && doubleDialog.isShowing()) {
            doubleDialog.dismiss();
        }
        doubleDialog = new SelfNoTitleDoubleButtonDialog(context);
        doubleDialog.setMessage(R.string.no_mac_need_ota);

        doubleDialog.setYesOnclickListener(R.string.ok,
                new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        Intent intent = new Intent(context, ForceDialogOTAActivity.class);
                        intent.putExtra("com.dorsavik.android.orbit.extra_connecting_addr", deviceAddr);
                        intent.putExtra("com.dorsavik.android.orbit.extra_connecting_type", deviceType);
                        intent.putExtra("com.dorsavik.android.orbit.extra_connecting_hardware", deviceHardware);
                        intent.putExtra("com.dorsavik.android.orbit.extra_connecting_firmware", deviceFirmware);
                        startActivity(intent);
                        doubleDialog.dismiss();
                    }
                });
        doubleDialog.setNoOnclickListener(R.string.cancel,
                new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {

                    @Override
                    public void onNoClick() {
                        doubleDialog.dismiss();
                    }
                });
        doubleDialog.show();
    }
}
