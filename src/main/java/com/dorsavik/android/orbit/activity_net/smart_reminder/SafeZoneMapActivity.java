/*
 * Lets the user place a circular zone on a Google map for the device given in the "mac" extra, set
 * its radius with a vertical seek bar, and save it under a name. The camera target is the zone
 * center: each time the camera stops, the circle moves there and the spot is reverse-geocoded into
 * the address field. Typing in that field runs a forward lookup whose results fill a list, and
 * picking one moves the camera. An existing zone, found by the "lastBean" id, opens at its stored
 * point; otherwise one location fix centers the map. Saving passes the bean to the DAO and returns
 * its id as the result.
 */
package com.dorsavik.android.orbit.activity_net.smart_reminder;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.adapter.MapLocationListAdapter;
import com.dorsavik.android.orbit.model.SafeZoneLocationBean;
import com.dorsavik.android.orbit.model.SafeZoneLocationDao;
import com.dorsavik.android.orbit.runtimepermissions.PermissionUtils;
import com.dorsavik.android.orbit.ui.EditTextDialog;
import com.dorsavik.android.orbit.ui.RegularEditText;
import com.dorsavik.android.orbit.ui.RegularTextView;
import com.dorsavik.android.orbit.ui.SelfNoTitleDoubleButtonDialog;
import com.dorsavik.android.orbit.utility.GeocoderHelper;
import com.dorsavik.android.orbit.utility.LocationHelper;
import com.dorsavik.android.orbit.utility.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SafeZoneMapActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Set at the start of onCreate, before initViews creates the geocoder helper with it, and used
     * as the context by the callbacks below.
     */
    private FragmentActivity activity; // 声明一个Activity变量

    // 权限相关
    private PermissionUtils.PermissionGrant permissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            // Runs only for the app-permission request once the map exists; if the grant arrives before
            // onMapReady, the my-location layer is turned on there instead.
            if (requestCode == PermissionUtils.CODE_OPEN_APP_PERMISSION && map != null
                    && (PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    || PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                map.setMyLocationEnabled(true); // 启用地图当前位置功能
            }
        }
    }; // 权限申请回调
    /**
     * Latest forward-geocoding results, replaced as a whole by each lookup; list item positions
     * index into whichever list was assigned last.
     */
    private List<Address> addresses = new ArrayList<>(); // 地址列表
    /**
     * Created on the first camera idle, so it is null until the map has settled once; the seek bar
     * listener and the save dialog read it.
     */
    private Circle radiusCircle; // 半径圆圈
    /**
     * Id of the zone to edit, 0 when the caller passed no "lastBean" extra; the DAO lookup with it
     * decides whether existingBean is set.
     */
    private Long lastBeanId; // 上一次的Bean ID
    private EditTextDialog nameDialog; // 输入名称的Dialog
    private SelfNoTitleDoubleButtonDialog gpsDialog; // GPS设置Dialog
    /**
     * Non-null only when editing; it decides the opening camera position and the preset name in
     * the save dialog.
     */
    private SafeZoneLocationBean existingBean; // 已存在的安全区Bean
    /**
     * Radius in meters, used both as the starting value and as the live value the seek bar writes;
     * the camera idle handler applies it to the circle.
     */
    private int minRadius = 100; // 最小半径
    /**
     * The bean that gets saved: the existing one when editing, otherwise a fresh one.
     */
    private SafeZoneLocationBean safeZoneBean; // 安全区Bean
    private SafeZoneLocationDao safeZoneDao; // 安全区Dao
    private InputMethodManager inputMethodManager; // 输入法管理器
    private String mac; // 设备MAC地址
    /**
     * Camera target from the latest idle event; while it is null, the save dialog closes without
     * saving.
     */
    private LatLng centerLatLng; //设置当前中心点的LatLng
    private ImageView backButton;
    private RegularTextView saveButton;
    private RegularEditText addressEdit;
    private ImageView clearButton;
    private ListView locationListView;
    private MapLocationListAdapter locationAdapter;
    private GoogleMap map;
    /**
     * Passed to LocationHelper; when a result with this code comes back OK, onActivityResult
     * starts location updates again.
     */
    private static int locationRequestCode = 20003; // 定位请求码
    private LocationCallback locationCallback; // 定位回调
    private VerticalSeekBar radiusSeekBar;
    private TextView radiusText;
    private LinearLayout searchLayout;
    private GeocoderHelper geocoderHelper; //地理编码辅助类

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_map); // 设置页面布局

        activity = this; // 将当前对象赋值给activity变量

        mac = getIntent().getStringExtra("mac"); // 获取传递过来的mac地址
        lastBeanId = getIntent().getLongExtra("lastBean", 0); // 获取传递过来的lastBeanId, 默认为0
        minRadius = getIntent().getIntExtra("minRadius", 100); // 获取传递过来的最小半径, 默认为100

        // initViews must run first, because initData reads addressEdit and locationListView, which
        // it binds.
        initViews(); // 初始化视图

        initData(); // 初始化数据

    }

    /**
     * Loads the zone being edited, starts the permission and location-service checks, and sets up
     * the search list adapter. Until this runs, inputMethodManager and locationAdapter are null,
     * which is why the text watcher checks the adapter before searching.
     */
    private void initData() {
        safeZoneDao = new SafeZoneLocationDao(activity); // 初始化SafeZoneLocationDao类，用于访问安全区位置数据库
        existingBean = safeZoneDao.queryById(lastBeanId); // 根据传入的lastBeanId获取已存在的SafeZoneLocationBean对象
        if (existingBean != null) {
            safeZoneBean = existingBean; // 如果已存在对象不为空，则将其赋值给safeZoneBean
        } else {
            safeZoneBean = new SafeZoneLocationBean(); // 如果已存在对象为空，则创建一个新的SafeZoneLocationBean对象
        }

        if (!PermissionUtils.checkOpenAppPermission(activity)) { // 判断是否开启了所需权限
            requestLocationPermission(); // 如果未开启，则请求权限
        }

        if (!isLocationEnabled()) { // 判断是否打开了定位服务
            showGpsSettingsDialog(); // 如果未打开，则展示打开定位服务的弹窗
        }

        inputMethodManager = (InputMethodManager) addressEdit.getContext().getSystemService(INPUT_METHOD_SERVICE); // 获取输入法管理器
        // The adapter starts with the current list; later lookups hand it each new list through
        // notifyData.
        locationAdapter = new MapLocationListAdapter(activity, addresses); // 创建MapLocationListAdapter对象
        locationListView.setAdapter(locationAdapter); // 设置listview的适配器
    }

    /**
     * Binds views and listeners and requests the map asynchronously. Some listeners use fields
     * bound further down, such as locationListView, which works because they only fire after this
     * method returns.
     */
    private void initViews() {

        geocoderHelper = new GeocoderHelper(activity); //地理编码帮助类，用于处理地理编码相关操作

        LinearLayout seekbarLayout = findViewById(R.id.seekbar_layout);
        seekbarLayout.setVisibility(View.VISIBLE);

        TextView textView = findViewById(R.id.txt_geo_title);
        textView.setText(R.string.gs_safezone);

        radiusSeekBar = findViewById(R.id.mySeekBar);
        radiusText = findViewById(R.id.tv_meters);

        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back first closes an open search list and the keyboard; only a press with the
                // list hidden leaves the screen.
                if (locationListView.getVisibility() == View.GONE) {
                    finish(); // 结束当前Activity
                } else {
                    locationListView.setVisibility(View.GONE); // 隐藏location列表
                    addressEdit.setFocusable(false); // 设置addressEdit不可聚焦
                    inputMethodManager.hideSoftInputFromWindow(addressEdit.getWindowToken(), 0); // 隐藏软键盘
                }
            }
        });
        saveButton = findViewById(R.id.tv_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNameDialog(); // 显示命名Dialog
            }
        });

        radiusText.setText(minRadius + "m"); // 显示最小半径

        // Progress 0..450 maps to a radius of 50..500 m through radius = progress + 50; for
        // example minRadius 100 starts at progress 50, and dragging to 250 gives 300 m.
        radiusSeekBar.setMax(450); // 设置最大值
        radiusSeekBar.setProgress(minRadius - 50); // 设置进度
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes before the circle exists are ignored, so neither minRadius nor the label
                // move until the map has settled once; any callback from the setProgress call
                // above does nothing for the same reason.
                if (radiusCircle != null) {
                    minRadius = progress + 50; // 计算最终半径
                    radiusCircle.setRadius(minRadius); // 设置半径圆圈的半径
                    radiusText.setText(minRadius + "m"); // 显示最终半径
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        searchLayout = findViewById(R.id.ll_search);
        addressEdit = findViewById(R.id.et_address);
        // The field starts unfocusable so a tap only fires the click listener, which opens the
        // list, then makes the field editable and shows the keyboard.
        addressEdit.setFocusable(false);
        addressEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locationListView.setVisibility(View.VISIBLE);
                addressEdit.setFocusable(true);
                addressEdit.setFocusableInTouchMode(true);
                addressEdit.requestFocus();
                addressEdit.requestFocusFromTouch();
                inputMethodManager.showSoftInput(addressEdit, 0);
            }
        });
        clearButton = findViewById(R.id.iv_del);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing fires the text watcher, which hides this button and skips the lookup
                // because the text is empty.
                addressEdit.setText(""); // 清空编辑框
            }
        });

        locationListView = findViewById(R.id.lv_location);
        locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the latest results. The camera move then ends in an idle
                // event, which also recenters the circle and sets centerLatLng.
                Address address = addresses.get(position);
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                radiusCircle.setCenter(latLng);
                // Setting the text fires the text watcher, so a forward lookup also runs for the
                // chosen address.
                addressEdit.setText(StringUtils.decodeAddress(address));
                locationListView.setVisibility(View.GONE);
                addressEdit.setFocusable(false);
                inputMethodManager.hideSoftInputFromWindow(addressEdit.getWindowToken(), 0);
            }
        });

        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Shows the clear button for non-empty text and, once initData has created the
            // adapter, queues a forward lookup for the trimmed text; each result replaces
            // addresses and refreshes the list. Empty text leaves the previous results in place.
            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s)) {
                    clearButton.setVisibility(View.VISIBLE); // 显示清空按钮
                } else {
                    clearButton.setVisibility(View.GONE); // 隐藏清空按钮
                }
                if (locationAdapter != null && !TextUtils.isEmpty(s)) {

                    geocoderHelper.addGeocoderTasks(s.toString().trim(), new GeocoderHelper.OnResult() {
                        @Override
                        public void onSucess(List<Address> result) {
                            addresses = result;
                            locationAdapter.notifyData(addresses);
                        }
                    });

                }
            }
        });


        // getMapAsync calls onMapReady later on the main thread, and map stays null until then.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * True when either the GPS or the network provider is on; initData shows the settings dialog
     * only when both are off.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsEnabled | networkEnabled;
    }

    /**
     * Below Android 10 the legacy permission array is requested, and from Android 10 on the API 29
     * array; every path reports through permissionGrant.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            requestPermissionsLegacy(); // Android 10以下的权限请求
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            requestPermissionsApi29(); // 适配Android 10版本
        } else {
            requestPermissionsApi29(); // 适配Android 10版本以上
        }
    }

    private void requestPermissionsLegacy() {
        PermissionUtils.OpenAppRequestPermissions(activity, PermissionUtils.openAppRequestPermissionsArray, permissionGrant);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void requestPermissionsApi29() {
        PermissionUtils.OpenAppRequestPermissionsAPI29(activity, PermissionUtils.openAppRequestPermissionsArrayAPI29, permissionGrant);
    }


    /**
     * Builds the name dialog once and reuses it. Its yes handler reads the circle, center and
     * address text at click time, so later changes are still saved. Saving needs a non-empty name
     * and a center from at least one camera idle; otherwise the dialog just closes.
     */
    private void showNameDialog() {
        // 创建输入安全区名称的Dialog
        if (nameDialog == null) {
            nameDialog = new EditTextDialog(activity); // 创建一个EditTextDialog对象
            nameDialog.setNoOnclickListener(new EditTextDialog.onNoOnclickListener() {
                @Override
                public void onNoClick() {
                    nameDialog.dismiss(); // 取消按钮点击事件处理器，隐藏Dialog
                }
            });
            // The preset name is applied only when the dialog is first built.
            if (existingBean != null) {
                nameDialog.setPresetText(existingBean.placeName); // 设置当前安全区名称
            }
            nameDialog.setYesOnclickListener(new EditTextDialog.onYesOnclickListener() {
                @Override
                public void onYesClick() {
                    String name = nameDialog.getInputText(); // 获取输入框中的安全区名称
                    if (!TextUtils.isEmpty(name) && centerLatLng != null) {
                        if (existingBean != null) {
                            existingBean.radius = (int) radiusCircle.getRadius(); // 更新已存在安全区的半径
                            existingBean.lat = centerLatLng.latitude; // 更新已存在安全区的纬度值
                            existingBean.lon = centerLatLng.longitude; // 更新已存在安全区的经度值
                            existingBean.loctionName = addressEdit.getText().toString().trim(); // 更新已存在安全区的位置名称
                            existingBean.placeName = name; // 更新已存在安全区的安全区名称
                            existingBean.mac = mac; // 更新已存在安全区的设备MAC地址
                        }
                        // The radius comes from the circle, so it is the last value applied by the
                        // seek bar or camera idle, truncated to whole meters; the location name is
                        // the address field's trimmed text.
                        safeZoneBean.radius = (int) radiusCircle.getRadius(); // 更新安全区的半径
                        safeZoneBean.lat = centerLatLng.latitude; // 更新安全区的纬度值
                        safeZoneBean.lon = centerLatLng.longitude; // 更新安全区的经度值
                        safeZoneBean.loctionName = addressEdit.getText().toString().trim(); // 更新安全区的位置名称
                        safeZoneBean.placeName = name; // 更新安全区的安全区名称
                        safeZoneBean.mac = mac; // 更新安全区的设备MAC地址

                        // When editing, safeZoneBean is the same object as existingBean, so the
                        // edited zone is what gets passed to add. The id put in the result is read
                        // after this call.
                        safeZoneDao.add(safeZoneBean); // 将安全区保存到数据库中

                        Intent intent = new Intent(); // 创建一个意图对象
                        intent.putExtra("id", safeZoneBean.id); // 将安全区的id放入意图中
                        setResult(RESULT_OK, intent); // 设置返回结果的意图
                        nameDialog.dismiss(); // 隐藏Dialog
                        finish(); // 结束当前的Activity
                    } else {
                        nameDialog.dismiss(); // 取消按钮点击事件处理器，隐藏Dialog
                    }
                }
            });
        }
        nameDialog.show(); // 显示Dialog
    }

    /**
     * A dialog still showing from an earlier call is closed first, and a new one is built each
     * time.
     */
    private void showGpsSettingsDialog() {
        // 提示打开定位服务的对话框
        if (gpsDialog != null) {
            if (gpsDialog.isShowing()) {
                gpsDialog.dismiss(); // 关闭已经打开的Dialog
            }
        }

        gpsDialog = new SelfNoTitleDoubleButtonDialog(activity); // 创建一个没有标题的双按钮对话框
        gpsDialog.setMessage(R.string.gps_settings_info); // 设置对话框的消息内容
        gpsDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); // 创建一个跳转到设置的意图
                activity.startActivity(intent); // 启动Activity
                gpsDialog.dismiss(); // 点击确认按钮后关闭对话框
            }
        });
        gpsDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                gpsDialog.dismiss(); // 点击取消按钮后关闭对话框
            }
        });
        gpsDialog.show(); // 显示对话框
    }

    /**
     * Asks for a single fix: the callback is built once, and after the first usable location it
     * centers the map at zoom 17 and unregisters itself. That camera move ends in an idle event,
     * which draws the circle and fills the address.
     */
    private void startLocationUpdates() {

        if (locationCallback == null) {
            // 创建一个LocationCallback对象
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // 当有新的定位结果时会调用这个方法
                    if (locationResult != null && locationResult.getLocations().size() > 0) {
                        // 获取第一个定位结果
                        Location location = locationResult.getLocations().get(0);
                        if (location != null) {
                            // 获取经纬度
                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            // 移动摄像头到指定位置
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                            LocationHelper.getInstance(activity).removeLocationUpdates(locationCallback);
                        }
                    }
                }
            };
        }
        // The request code lets a result come back through onActivityResult, which calls this
        // method again with the same callback.
        LocationHelper.getInstance(activity).addLocationUpdates(activity, locationCallback, locationRequestCode, true);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 重写onActivityResult方法，处理其他Activity的返回结果
        super.onActivityResult(requestCode, resultCode, data);

        // 判断请求码和返回结果
        if (requestCode == locationRequestCode && resultCode == RESULT_OK) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters any callback still waiting, because it removes itself only after a fix
        // arrives.
        if (gpsDialog != null) gpsDialog.dismiss();
        if (locationCallback != null) {
            LocationHelper.getInstance(activity).removeLocationUpdates(locationCallback);
        }
        super.onDestroy();
    }

    /**
     * The camera listeners are set before the first camera move below, so the idle event that
     * follows it already creates the circle and geocodes the center.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map != null) {
            // Only the fine-location grant is checked here; a grant that arrives later is handled
            // by permissionGrant.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
                // 显示定位按钮
                map.getUiSettings().setMyLocationButtonEnabled(true);
            }


            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    // 处理地图滑动停止后的经纬度获取或重新计算经纬度等操作
                    centerLatLng = map.getCameraPosition().target;

                    // On the first idle the circle is created at the camera target; after that it
                    // is only recentered. In both branches the radius ends up as minRadius, the
                    // seek bar's current value.
                    if (radiusCircle == null) {
                        CircleOptions circleOptions = new CircleOptions()
                                .center(centerLatLng)               // 设置圆心坐标
                                .radius(existingBean != null ? existingBean.radius : minRadius)      // 设置半径，单位为米
                                .strokeWidth(5)                      // 设置线宽
                                .strokeColor(Color.parseColor("#B1AEA6")) // 设置边框颜色
                                .fillColor(Color.parseColor("#59B1AEA6"));   // 设置颜色（半透明）

                        // 将圆形添加到地图上，并返回Circle对象
                        radiusCircle = map.addCircle(circleOptions);
                        radiusCircle.setRadius(minRadius);
                    } else {
                        radiusCircle.setCenter(centerLatLng);
                        radiusCircle.setRadius(minRadius);
                    }

                    // Reverse-geocodes the new center into the address field; a failure leaves the
                    // field unchanged.
                    geocoderHelper.addGeocoderTasks(centerLatLng.latitude, centerLatLng.longitude, new GeocoderHelper.OnResult() {
                        @Override
                        public void onSucess(String result) {
                            addressEdit.setText(result); // 设置地址信息
                        }

                        @Override
                        public void onFailed(String error) {

                        }
                    });
                }
            });

            googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int reason) {
                    // Only moves started by a user drag drop the queued geocoder tasks; moves made
                    // by code, such as moveCamera, keep them.
                    if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                        geocoderHelper.removeTasks();
                    }
                }
            });

            // An edited zone opens at its stored point at zoom 15; a new zone waits for one
            // location fix instead.
            if (existingBean != null) {
                LatLng latLng = new LatLng(existingBean.lat, existingBean.lon);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            } else {
                startLocationUpdates();
            }
        }
    }
}
