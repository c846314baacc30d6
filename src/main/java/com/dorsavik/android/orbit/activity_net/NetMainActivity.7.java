/*
 * Drives the main map screen: it builds a sliding left menu, map-type radio buttons, a pull-up
 * device list with an "add device" footer and a blinking find button, then fills the list from the
 * device connection states held by BleProfileService. The current selection lives in selectedIndex
 * and selectedDevice and is pushed to the service, the adapter and the left menu. Much follow-up
 * work is posted as numbered messages to the DfuHandler instead of running inline. Call order
 * matters: initLocationClient must create the views before initialDevicesList uses them, and
 * leftFragment must exist before loadUserInfo's callback writes to it.
 */
package com.dorsavik.android.orbit.activity_net;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;
import com.dorsavik.android.orbit.adapter.DeviceListNetAdapter;
import com.dorsavik.android.orbit.application.Api;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.fragment.NetLeftFragment;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.AutofitRegularTextView;
import com.dorsavik.android.orbit.ui.BoldTextView;
import com.dorsavik.android.orbit.ui.SelfDoubleButtonDialog;
import com.dorsavik.android.orbit.ui.Self_ProgressDialog;
import com.dorsavik.android.orbit.utility.PermissionUtil;
import com.dorsavik.android.orbit.utility.SystemUtils;
import com.dorsavik.android.suta.async.DeviceConnectTask;
import com.dorsavik.android.suta.bluetooth.BluetoothGattSingleton;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the networked map screen; it also acts as listener for location, map readiness,
 * Play services connection, the left menu's email action and device rows.
 */
public class NetMainActivity extends BaseSlidingFragmentActivity implements LocationListener,
        OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener,
        NetLeftFragment.OnEmailListener,
        DeviceListNetAdapter.DeviceListener {
    /**
     * Static handle to the activity; releaseResources2 sets it back to null so it no longer points
     * at a screen that has been torn down.
     */
    private static NetMainActivity instance;
    private GoogleMap googleMap;
    /**
     * Connection state per device, keyed by address; initialDevicesList fills it, and a later
     * entry with the same address replaces the earlier one.
     */
    private Map<String, BleConnStateData> connStateMap;
    /**
     * Index into the profile service's device managers, not a list row position; it is -1 when the
     * list is empty.
     */
    private int selectedIndex;//记录在profileService里面的index
    private int unreadTicketCount;
    private SlidingMenu slidingMenu;
    private BleConnStateData selectedDevice;
    /**
     * Cancelled in releaseResources2 if its AsyncTask status is not FINISHED, then dropped.
     */
    private DeviceConnectTask connectTask;//用于连接的thread
    private BleProfileService profileService;
    private String deviceModel = "";
    private BroadcastReceiver connectionStateReceiver;
    private BoldTextView alertTextView;
    private RelativeLayout noDeviceLayout;
    private TextView noDeviceText;
    private RelativeLayout contentLayout;
    private ImageButton infoButton;
    private BroadcastReceiver connectionReceiver;
    private ImageButton callButton;
    private ImageButton arrowButton;//右下角叉号下面，地图跟随或无跟随的更改按钮.
    private LinearLayout bottomLayout;
    private RelativeLayout pullUpLayout;
    private ListView deviceListView;
    private ScrollView scrollView;
    private LinearLayout bottomContainer1;
    private RadioGroup mapTypeGroup;
    private RadioButton firstRadioButton, satelliteRadio, hybridRadio;
    private Animation blinkAnimation;
    private BroadcastReceiver bluetoothGattReceiver;
    private SelfDoubleButtonDialog doubleButtonDialog2;
    private String password;
    private String userName;
    private String email;
    private BroadcastReceiver alarmReceiver;
    private ImageView footTopDivide;
    private boolean connecting = false;
    private View bleWarningView;
    private TextView featuresPermissionText;
    private DfuHandler handler;
    /**
     * Starts at -1 and is handed to profileService.dfuConnectAddr during teardown.
     */
    private int dfuDeviceIndex = -1;
    /**
     * Posted on the handler elsewhere; checkPendingConnection removes it so it can't fire after
     * the pending callback is cancelled.
     */
    private Runnable timeoutRunnable;
    private Context context;
    private AutofitRegularTextView markText;
    private Button findButton;
    private View emptyView;
    private BluetoothDevice targetDevice;
    /**
     * Holds the callback for a connection wait; it is only meaningful while callbackPending is
     * true.
     */
    private PendingCallback pendingCallback;
    private boolean callbackPending = false;
    private Self_ProgressDialog progressDialog = null;
    private NetLeftFragment leftFragment;
    private DeviceListNetAdapter deviceAdapter;

    /**
     * Callback for a pending connection; checkPendingConnection calls onCancel when it abandons
     * the wait.
     */
    private interface PendingCallback {
        void onCancel();

        void onFinish();
    }

    /**
     * Listens for Bluetooth adapter broadcasts, but ACTION_STATE_CHANGED matches an empty case, so
     * a received state change does nothing here.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    //蓝牙状态变化在这里不做处理
                    break;
            }
        }
    }

    //Device列表点击事件。
    private class DeviceItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Passes the tapped row position together with true to selectDevice.
            selectDevice(position, true);
        }
    }

    /**
     * Shows a yes/no dialog only when Google Play services is available. Otherwise it returns
     * without showing anything.
     */
    private void showRateOrHelpDialog() {
        if (!SystemUtils.isGooglePlayServiceAvailable(context))
            return;

        // Dismisses an earlier copy first so the old dialog is not left showing under the new one.
        if (doubleButtonDialog2 != null && doubleButtonDialog2.isShowing()) {
            doubleButtonDialog2.dismiss();
        }
        doubleButtonDialog2 = new SelfDoubleButtonDialog(context);
        doubleButtonDialog2.setTitle(R.string.title_playstorerateorhelpme);
        doubleButtonDialog2.setMessage(R.string.msg_playstorerateorhelpme);
        doubleButtonDialog2.setYesOnclickListener(R.string.answer_yes,
                new SelfDoubleButtonDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        doubleButtonDialog2.dismiss();
                        // Removes any queued message 25 before posting a new one 100 ms later, so
                        // repeated taps leave only one in the queue.
                        handler.removeMessages(25);
                        handler.sendEmptyMessageDelayed(25, 100);
                    }
                });
        doubleButtonDialog2.setNoOnclickListener(R.string.answer_no,
                new SelfDoubleButtonDialog.onNoOnclickListener() {
                    @Override
                    public void onNoClick() {
                        doubleButtonDialog2.dismiss();
                        // The "no" answer follows the same pattern with message 24.
                        handler.removeMessages(24);
                        handler.sendEmptyMessageDelayed(24, 100);
                    }
                });
        doubleButtonDialog2.show();
    }

    /**
     * 初始化界面
     */
    private void initLocationClient() {
        // Looks up and wires the screen's views: the device list, its footer, the pull-up handle,
        // the map-type radio buttons and the find-button animation. It ends by starting the
        // contact and user-info loads.
        deviceAdapter = new DeviceListNetAdapter(context);

        scrollView = findViewById(R.id.listview_layout);

        bottomLayout = findViewById(R.id.listview_lineerlayout);
        // Returning true consumes every touch on the scroll view, so the user can't scroll it by
        // dragging. Its position changes only through code such as collapsePanel.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        collapsePanel();

        pullUpLayout = findViewById(R.id.net_pulluplayout);

        deviceListView = findViewById(R.id.net_devicelistview);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        emptyView = mInflater.inflate(R.layout.netlistviewfoot, null, false);

        // The footer is added here, before initialDevicesList calls setAdapter; older ListView
        // versions only accept footers added before the adapter is set.
        deviceListView.addFooterView(emptyView);
        // Every part of the footer runs this same click logic. On API 31 and above, the add-device
        // flow runs only once BLUETOOTH_SCAN is granted, and otherwise PermissionUtil asks for
        // permissions. Below 31 that runtime permission does not exist, so the flow starts
        // straight away.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= 31)
                {
                    int permissionCheck1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
                    if (permissionCheck1 == PackageManager.PERMISSION_GRANTED)
                    {
                        handleAddDevice();
                    }
                    else {
                        PermissionUtil permissionUtil = new PermissionUtil();
                        permissionUtil.checkPermissions(NetMainActivity.this);
                    }
                }
                else
                {
                    handleAddDevice();
                }

            }
        });
        // This divider stays visible only while the list is empty; initialDevicesList hides it
        // once devices exist.
        footTopDivide = emptyView.findViewById(R.id.listview_foot_topdivide);
        footTopDivide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= 31)
                {
                    int permissionCheck1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
                    if (permissionCheck1 == PackageManager.PERMISSION_GRANTED)
                    {
                        handleAddDevice();
                    }
                    else {
                        PermissionUtil permissionUtil = new PermissionUtil();
                        permissionUtil.checkPermissions(NetMainActivity.this);
                    }

                }
                else
                {
                    handleAddDevice();
                }

            }
        });
        ImageView footBottomDivide = emptyView.findViewById(R.id.listview_foot_bottomdivide);
        footBottomDivide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= 31)
                {
                    int permissionCheck1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
                    if (permissionCheck1 == PackageManager.PERMISSION_GRANTED)
                    {
                        handleAddDevice();
                    }
                    else {
                        PermissionUtil permissionUtil = new PermissionUtil();
                        permissionUtil.checkPermissions(NetMainActivity.this);
                    }

                }
                else
                {
                    handleAddDevice();
                }

            }
        });
        contentLayout = emptyView.findViewById(R.id.listview_foot_layout);
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= 31)
                {
                    int permissionCheck1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
                    if (permissionCheck1 == PackageManager.PERMISSION_GRANTED)
                    {
                        handleAddDevice();
                    }
                    else {
                        PermissionUtil permissionUtil = new PermissionUtil();
                        permissionUtil.checkPermissions(NetMainActivity.this);
                    }

                }
                else
                {
                    handleAddDevice();
                }

            }
        });
        // The image and the button inside the footer get their own listeners because a child that
        // handles clicks does not pass the tap up to the footer's listener.
        ImageView img = emptyView.findViewById(R.id.map_addorbit);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= 31)
                {
                    int permissionCheck1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
                    if (permissionCheck1 == PackageManager.PERMISSION_GRANTED)
                    {
                        handleAddDevice();
                    }
                    else {
                        PermissionUtil permissionUtil = new PermissionUtil();
                        permissionUtil.checkPermissions(NetMainActivity.this);
                    }

                }
                else
                {
                    handleAddDevice();
                }

            }
        });
        Button button = emptyView.findViewById(R.id.map_addneworbit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= 31)
                {
                    int permissionCheck1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
                    if (permissionCheck1 == PackageManager.PERMISSION_GRANTED)
                    {
                        handleAddDevice();
                    }
                    else {
                        PermissionUtil permissionUtil = new PermissionUtil();
                        permissionUtil.checkPermissions(NetMainActivity.this);
                    }

                }
                else
                {
                    handleAddDevice();
                }

            }
        });

        callButton = findViewById(R.id.map_camera_button);

        View pullUpIconBg = findViewById(R.id.net_pullupicon_background);
        View pullUpIcon = findViewById(R.id.net_pullupicon_imageview);
        // The layout, its background and its icon all send touches to onPullUpTouch, so a drag
        // that starts on any of them is handled the same way.
        pullUpLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPullUpTouch(v, event);
            }
        });
        pullUpIconBg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPullUpTouch(v, event);
            }
        });

        pullUpIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPullUpTouch(v, event);
            }
        });

        findButton = findViewById(R.id.map_find_button);
        bottomContainer1 = findViewById(R.id.map_netbutton_layout);
        infoButton = findViewById(R.id.map_netbutton_info);
        markText = findViewById(R.id.map_netbutton_tv);
        // Caps the autofit label at 16 sp; it can shrink below that but never grow past it.
        markText.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        // For Spanish the label is widened by 10% in integer math. For example, 215 px becomes
        // 215*11/10 = 236. Layout constants survive unchanged: -1*11/10 = -1 and -2*11/10 = -2.
        if(isSpanishLocale())
        {
            ViewGroup.LayoutParams param = markText.getLayoutParams();
            param.width = param.width * 11/10;
            markText.setLayoutParams(param);
        }

        arrowButton = findViewById(R.id.map_typebutton);
        mapTypeGroup = findViewById(R.id.map_radioGroup);
        firstRadioButton = findViewById(R.id.map_radioNormal);
        satelliteRadio = findViewById(R.id.map_radioSatellite);
        hybridRadio = findViewById(R.id.map_radioHybrid);
        alertTextView = findViewById(R.id.tv_cancel_alert);
        // Runs before the listeners below are attached, so anything it changes on these buttons
        // does not fire onCheckedChanged or the click handlers.
        restoreMapType();
        // A click on any map-type radio button refreshes the net views, whether or not the checked
        // button changed.
        firstRadioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateNetViews(false);
            }
        });
        satelliteRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateNetViews(false);
            }
        });
        hybridRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateNetViews(false);
            }
        });

        mapTypeGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group,
                                                 int checkedId) {//arrowbutton的各种设置
                        // If the map is not ready yet, the choice is neither saved nor coloured;
                        // only the views are refreshed.
                        if(googleMap == null)
                        {
                            updateNetViews(false);
                            return;
                        }
                        // Each case stores the chosen map type, turns the chosen button's text
                        // white and the other two gray, and applies the type to the map.
                        switch (checkedId) {
                            case R.id.map_radioHybrid:
                                saveMapSelection(GoogleMap.MAP_TYPE_HYBRID);
                                firstRadioButton
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_map_gray));
                                satelliteRadio
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_map_gray));
                                hybridRadio
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_white));
                                if (googleMap != null)
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                break;
                            case R.id.map_radioNormal:
                                saveMapSelection(GoogleMap.MAP_TYPE_NORMAL);
                                firstRadioButton
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_white));
                                satelliteRadio
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_map_gray));
                                hybridRadio
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_map_gray));
                                if(googleMap!=null)
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                break;
                            case R.id.map_radioSatellite:
                                saveMapSelection(GoogleMap.MAP_TYPE_SATELLITE);
                                firstRadioButton
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_map_gray));
                                satelliteRadio
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_white));
                                hybridRadio
                                        .setTextColor(getResources().getColor(
                                                R.color.prox_map_gray));
                                if(googleMap!=null)
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                break;
                        }

                    }
                });

        /** 下面时设置寻找按钮的渐变动画 ***/
        blinkAnimation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
        // The alpha runs from 1 to 0 over 500 ms and then reverses, so one full blink of the find
        // button takes 1 s and repeats until clearAnimation.
        blinkAnimation.setDuration(500); // duration - half a second
        blinkAnimation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
        blinkAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        blinkAnimation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in

        noDeviceLayout = findViewById(R.id.map_nodevice_layout);
        noDeviceText = findViewById(R.id.map_nodevice_tv);

        loadProtectContacts(null);
        // Runs asynchronously; the name reaches userName and the left menu only when the request
        // succeeds.
        loadUserInfo();
        bleWarningView = findViewById(R.id.rl_permission_layout);
        featuresPermissionText = bleWarningView.findViewById(R.id.features_permission);

    }

    /**
     * Reuses the left fragment saved under "mContent" when the activity is recreated, and creates
     * a new one only when none was saved. It then sets up the sliding menu.
     */
    private void restoreState(Bundle savedInstanceState) {
        //滑动栏初始化
        if (savedInstanceState != null) {
            leftFragment = (NetLeftFragment) getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }
        if (leftFragment == null) {
            leftFragment = new NetLeftFragment();
        }
        setBehindContentView(R.layout.menu_frame_left);
        // replace, rather than add, keeps only one fragment in the menu frame even when a restored
        // fragment is put back.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, leftFragment).commit();

        // customize the SlidingMenu
        slidingMenu = getSlidingMenu();
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(null);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        // With a scroll scale of 0 the menu stays put while the content slides over it.
        slidingMenu.setBehindScrollScale(0.0f);//打开时，滑动界面拖拽的滑动效果，1.0f为跟随手指，0.0f固定不滑动
        // Every time the menu opens it receives the cached user fields, the selection and the
        // unread count. Values that arrive from async loads after an earlier open therefore show
        // up on the next open.
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                //刷新左侧菜单的用户信息和未读票数
                leftFragment.updateUserName(userName);
                leftFragment.updateEmail(email);
                leftFragment.updatePassword(password);
                leftFragment.updateCurrentDevice(selectedDevice);
                leftFragment.updateUI();
                leftFragment.updateUnReadTicket(unreadTicketCount);
            }
        });
        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
            }
        });
    }

    /**
     * Returns false without starting anything when Play services is missing, so the caller can
     * tell whether the store page was opened.
     */
    private boolean openPlayStore() {
        if (!SystemUtils.isGooglePlayServiceAvailable(context))
            return false;

        String appPackageName = "com.dorsavik.android.orbit";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        return true;
    }

    /**
     * Joins firstName and lastName with one space, for example "Ana" and "Ruiz" give "Ana Ruiz".
     * If either key is missing, getString throws JSONException, which is logged, and userName
     * keeps its old value.
     */
    private void loadUserInfo() {
        Api.getUserInfo(context, new MyCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    String fullName = object.getString("firstName") + " " + object.getString("lastName");
                    leftFragment.updateUserName(fullName);
                    userName = fullName;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * ACTION_SENDTO with a mailto URI restricts the chooser to email apps; the subject and body
     * come from string resources.
     */
    private void sendHelpEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:help@support.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_emailhelp_title));
        startActivity(intent);
    }

    /**
     * Rebuilds the device list from the profile service and picks the selected device. Message 12
     * is re-posted 500 ms ahead even when the service is still null; in that case the list is left
     * unchanged.
     */
    private void initialDevicesList() {
        handler.removeMessages(12);
        handler.sendEmptyMessageDelayed(12, 500);
        if (profileService == null)
            return;

        // Raw list of BleConnStateData; every element is cast below.
        List connStateList = profileService.getConnStateList();
        for (int i = 0; i < connStateList.size(); i++) {
            BleConnStateData data = (BleConnStateData) connStateList.get(i);
            connStateMap.put(data.getAddress(), data);
        }
        deviceAdapter.setList(connStateList);
        deviceListView.setOnItemClickListener(new DeviceItemClickListener());
        deviceListView.setAdapter(deviceAdapter);
        if (deviceAdapter.getCount() > 0) {
            new StringBuilder().append("initialDevicesList: ").append(selectedIndex);
            // The stored index is kept only if it lies within the service's manager count. For
            // example, with 2 managers a stored 3 fails, and the first row plus its service index
            // are used instead.
            if (selectedIndex >= 0 && selectedIndex < profileService.bleMangerLength()) {
                selectedDevice = profileService.getDeviceManager(selectedIndex);
            } else {
                selectedDevice = (BleConnStateData) deviceAdapter.getItem(0);
                selectedIndex = profileService.getBleDeviceIndex(selectedDevice.getAddress());
            }
            // If the manager at a valid index is null, the code falls back to the first row in the
            // same way, so selectedDevice is never null past this point.
            if (selectedDevice == null) {
                selectedDevice = (BleConnStateData) deviceAdapter.getItem(0);
                selectedIndex = profileService.getBleDeviceIndex(selectedDevice.getAddress());
            }
            // Converts the device to its row position so the adapter can highlight that row.
            int position = deviceAdapter.getPosition(selectedDevice);
            deviceAdapter.setClickPosition(position);
            new StringBuilder().append("initialDevicesList position ").append(position);
            // Keeps the service's selection in step with this screen's selectedIndex.
            profileService.setSelectIndex(selectedIndex);
            updateViewState();
            updateSelectedAddress(selectedDevice.getAddress());
            leftFragment.updateCurrentDevice(selectedDevice);
            // When rows exist the footer's top divider is hidden; the empty branch shows it again.
            footTopDivide.setVisibility(View.INVISIBLE);
            // Devices whose product type is "Protect" have no call button; every other type shows
            // it.
            if ("Protect".equals(((BleConnStateData) connStateList.get(deviceAdapter.getClickPosition())).getProductType())) {
                callButton.setVisibility(View.GONE);
            } else {
                callButton.setVisibility(View.VISIBLE);
            }
            // The find button uses its active background only when the selected manager exists and
            // reports a connection; otherwise it uses the no-device background.
            if (profileService != null && profileService.getDeviceManager(selectedIndex) != null
                    && profileService.getDeviceManager(selectedIndex).isConnected()) {
                findButton.setBackground(getResources().getDrawable(R.drawable.findbutton_bg));
            } else {
                findButton.setBackground(getResources().getDrawable(R.drawable.findbutton_bg_nodevcie));
            }
        } else {
            // With no devices the selection is cleared to null and -1, the find button's blinking
            // stops and the bottom button row is hidden.
            selectedDevice = null;
            selectedIndex = -1;
            findButton.clearAnimation();
            if (bottomContainer1 != null)
                bottomContainer1.setVisibility(View.INVISIBLE);
            footTopDivide.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The flag is cleared before onCancel runs, so a pending callback is cancelled at most once.
     * Its timeout is removed so it can't fire afterwards.
     */
    private void checkPendingConnection(boolean reconnect) {
        if (callbackPending) {
            callbackPending = false;
            handler.removeCallbacks(timeoutRunnable);
            pendingCallback.onCancel();
        }
        // Message 5 is sent only when the caller asks for a reconnect, no target device is set and
        // deviceModel is non-empty.
        if (targetDevice == null && !"".equals(deviceModel) && reconnect) {
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * Tears down the screen's Bluetooth work. It passes false so that no reconnect message is
     * sent, and it removes queued messages 1–6 and 8–10 so they don't run after teardown.
     */
    private void releaseResources2() {
        checkPendingConnection(false);
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.removeMessages(8);
        handler.removeMessages(9);
        handler.removeMessages(10);
        if (profileService != null)
            profileService.dfuConnectAddr(dfuDeviceIndex);
        // A task whose status is FINISHED is not cancelled; either way the field is cleared so no
        // later code reaches the old task.
        if (connectTask != null && !connectTask.getStatus().equals(AsyncTask.Status.FINISHED))
        {
            connectTask.cancel();
        }
        connectTask = null;

        // Releases the shared GATT held by BluetoothGattSingleton after the connect task is
        // stopped.
        BluetoothGattSingleton.releaseGatt();

        // All four unregister calls share one try, so an exception from one of them skips the ones
        // after it.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothGattReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(alarmReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Dismisses the progress dialog only if it is still showing, then drops the reference.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = null;
        instance = null;

        // Broadcasts the exit-DFU action locally, then posts message 11 to run 3 s later; it was
        // not among the messages removed above.
        Intent in = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode");
        LocalBroadcastManager.getInstance(context).sendBroadcast(in);
        handler.sendEmptyMessageDelayed(11, 3000);

    }
}
