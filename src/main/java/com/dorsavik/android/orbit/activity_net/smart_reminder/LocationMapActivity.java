/*
 * Lets the user pick a spot on a map and save it, under a typed name, as a smart reminder
 * location. onCreate runs initViews, which wires the views and asks for the map asynchronously,
 * and then initData, which opens the DAO, asks for permissions, checks location providers and
 * attaches the search list adapter. Once the map is ready, a one-shot location update centres the
 * camera on the device. After that, every camera stop moves a 100 m circle to the centre and
 * reverse-geocodes it into the address box. Typed text is forward-geocoded into a list of matches,
 * and picking one moves the camera there. Save writes the current camera centre through the DAO
 * and closes the activity with RESULT_OK.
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
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.adapter.MapLocationListAdapter;
import com.dorsavik.android.orbit.model.SmartReminderLocationBean;
import com.dorsavik.android.orbit.model.SmartReminderLocationDao;
import com.dorsavik.android.orbit.runtimepermissions.PermissionUtils;
import com.dorsavik.android.orbit.ui.EditTextDialog;
import com.dorsavik.android.orbit.ui.RegularEditText;
import com.dorsavik.android.orbit.ui.RegularTextView;
import com.dorsavik.android.orbit.ui.SelfNoTitleDoubleButtonDialog;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.GeocoderHelper;
import com.dorsavik.android.orbit.utility.LocationHelper;
import com.dorsavik.android.orbit.utility.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationMapActivity extends FragmentActivity implements OnMapReadyCallback {

    private ImageView backButton;
    private RegularTextView saveButton;
    private LinearLayout searchLayout;
    private RegularEditText addressEdit;
    private ImageView clearButton;
    private ListView locationListView;
    private GoogleMap googleMap;
    private FragmentActivity activity;
    /**
     * Target of the camera when it last stopped; it stays null until the first camera idle event,
     * and saving is skipped while it is null.
     */
    private LatLng cameraCenter;
    private Circle radiusCircle;
    private GeocoderHelper geocoderHelper;
    /**
     * Starts as the list handed to the adapter; each search result replaces it, and item clicks
     * index into whichever list is current.
     */
    private List<Address> addresses = new ArrayList<>();
    private MapLocationListAdapter locationAdapter;
    private InputMethodManager inputMethodManager;
    /**
     * Passed to LocationHelper when updates start; onActivityResult restarts updates when a result
     * with this code comes back RESULT_OK.
     */
    private static int requestCode = 20003;
    private LocationCallback locationCallback;
    private EditTextDialog editDialog;
    private SelfNoTitleDoubleButtonDialog gpsSettingsDialog;
    private SmartReminderLocationDao locationDao;
    private SmartReminderLocationBean locationBean;

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void requestPermissionApi29() {
        PermissionUtils.OpenAppRequestPermissionsAPI29(this, PermissionUtils.openAppRequestPermissionsArrayAPI29,
                permissionGrant);
    }

    /**
     * Shared by both permission request paths. On a grant it turns on the map's my-location layer
     * if the map already exists and fine or coarse location is held.
     */
    private PermissionUtils.PermissionGrant permissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            // Only the app-permission request is acted on; other codes are ignored.
            if (requestCode == PermissionUtils.CODE_OPEN_APP_PERMISSION) {
                if (googleMap != null) {
                    if (PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        googleMap.setMyLocationEnabled(true);
                    }
                }
            }
        }
    };

    /**
     * The dialog is built once and reused, so its listeners are attached only on the first call.
     */
    private void showSaveDialog() {
        if (editDialog == null) {
            editDialog = new EditTextDialog(activity);
            editDialog.setNoOnclickListener(new EditTextDialog.onNoOnclickListener() {
                @Override
                public void onNoClick() {
                    editDialog.dismiss();
                }
            });
            editDialog.setYesOnclickListener(new EditTextDialog.onYesOnclickListener() {
                @Override
                public void onYesClick() {
                    // An empty name, or no camera centre yet, just closes the dialog and nothing
                    // is saved.
                    String name = editDialog.getInputText();
                    if (!TextUtils.isEmpty(name)) {
                        if (cameraCenter != null) {
                            // The stored radius of 100 matches the 100 m circle drawn in
                            // onMapReady, so the saved area is the one shown on the map.
                            locationBean.radius = 100;
                            locationBean.lat = cameraCenter.latitude;
                            locationBean.lon = cameraCenter.longitude;
                            locationBean.loctionName = name;
                            locationBean.username = DateUtil.readEmailID(activity);
                            locationDao.add(locationBean);
                            // The result is set before finish() so the calling screen sees
                            // RESULT_OK once this activity closes.
                            setResult(RESULT_OK);
                            editDialog.dismiss();
                            finish();
                        } else {
                            editDialog.dismiss();
                        }
                    } else {
                        editDialog.dismiss();
                    }
                }
            });
        }
        editDialog.show();
    }

    /**
     * Any visible earlier dialog is dismissed before a new one is built, so two prompts never
     * stack.
     */
    private void showGpsSettingsDialog() {
        if (gpsSettingsDialog != null && gpsSettingsDialog.isShowing()) {
            gpsSettingsDialog.dismiss();
        }
        gpsSettingsDialog = new SelfNoTitleDoubleButtonDialog(activity);
        gpsSettingsDialog.setMessage(R.string.gps_settings_info);
        gpsSettingsDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                // Opens the system location-source settings. Nothing here re-checks the providers
                // when the user returns.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
                gpsSettingsDialog.dismiss();
            }
        });
        gpsSettingsDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                gpsSettingsDialog.dismiss();
            }
        });
        gpsSettingsDialog.show();
    }

    /**
     * The callback is created once and reused on later calls, so the same instance can be removed
     * here, in onDestroy, or by the callback itself.
     */
    private void startLocationUpdates() {
        if (locationCallback == null) {
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Only the first location in the batch is used. After the camera moves to it
                    // at zoom 17, the callback unregisters itself, so the map is centred on the
                    // device only once per start.
                    if (locationResult != null && locationResult.getLocations().size() > 0) {
                        Location location = locationResult.getLocations().get(0);
                        if (location != null) {
                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                            LocationHelper.getInstance(activity).removeLocationUpdates(locationCallback);
                        }
                    }
                }
            };
        }
        // The flag and request code are handed to LocationHelper, and onActivityResult watches for
        // that same code.
        LocationHelper.getInstance(activity).addLocationUpdates(activity, locationCallback, requestCode, true);
    }

    private void initData() {
        locationDao = new SmartReminderLocationDao(activity);
        locationBean = new SmartReminderLocationBean();
        // Permission is requested only when checkOpenAppPermission reports it missing. The answer
        // arrives later through permissionGrant.
        if (!PermissionUtils.checkOpenAppPermission(activity)) {
            requestPermission();
        }
        if(!isLocationEnabled()){
            showGpsSettingsDialog();
        }
        // Must run after initViews, because addressEdit is assigned there.
        inputMethodManager = (InputMethodManager) addressEdit.getContext().getSystemService(INPUT_METHOD_SERVICE);
        // Until this adapter exists, the text watcher skips searching, because initViews attaches
        // the watcher before initData runs.
        locationAdapter = new MapLocationListAdapter(activity, addresses);
        locationListView.setAdapter(locationAdapter);
    }

    private void initViews() {
        geocoderHelper = new GeocoderHelper(activity);
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back first closes an open search list and its keyboard. Only when the list is
                // already hidden does it finish the activity.
                if (locationListView.getVisibility() == View.GONE) {
                    finish();
                } else {
                    locationListView.setVisibility(View.GONE);
                    addressEdit.setFocusable(false);
                    inputMethodManager.hideSoftInputFromWindow(addressEdit.getWindowToken(), 0);
                }
            }
        });

        saveButton = findViewById(R.id.tv_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveDialog();
            }
        });

        searchLayout = findViewById(R.id.ll_search);
        addressEdit = findViewById(R.id.et_address);
        // The field can't take focus until it is tapped. A tap makes it focusable, shows the
        // result list and opens the keyboard, and closing the list makes it unfocusable again.
        addressEdit.setFocusable(false);
        addressEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
            public void onClick(View v) {
                // Clearing the field fires afterTextChanged, which hides this button again and
                // starts no search because the text is empty.
                addressEdit.setText("");
            }
        });

        locationListView = findViewById(R.id.lv_location);
        locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the list from the latest search result, which is the same list the adapter
                // was last given.
                Address address = addresses.get(position);
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                // The circle must already exist here, and onCameraIdle creates it on the map's
                // first camera stop.
                radiusCircle.setCenter(latLng);
                // This setText also fires afterTextChanged, which starts a forward search for the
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

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the field has text.
                if (!TextUtils.isEmpty(s)) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
                if (locationAdapter != null) {
                    if (!TextUtils.isEmpty(s)) {
                        // Every non-empty change, including text set from reverse geocoding,
                        // queues a forward lookup of the trimmed text. The result replaces the
                        // address list and refreshes the adapter.
                        geocoderHelper.addGeocoderTasks(s.toString().trim(), new GeocoderHelper.OnResult() {
                            @Override
                            public void onSucess(List<Address> list) {
                                addresses = list;
                                locationAdapter.notifyData(addresses);
                            }
                        });
                    }
                }
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called on this activity once the map is available.
        mapFragment.getMapAsync(this);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void requestPermission() {
        // Versions below 29 request the legacy permission array. Version 29 and every later
        // version request the API-29 array.
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion < 29) {
            requestPermissionLegacy();
        } else if (currentapiVersion == 29) {
            requestPermissionApi29();
        } else {
            requestPermissionApi29();
        }
    }

    private void requestPermissionLegacy() {
        PermissionUtils.OpenAppRequestPermissions(this, PermissionUtils.openAppRequestPermissionsArray,
                permissionGrant);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this activity's own request code with RESULT_OK restarts location updates. Any
        // other result is ignored.
        if (requestCode == LocationMapActivity.requestCode && resultCode == RESULT_OK) {
            startLocationUpdates();
        }
    }

    /**
     * Returns true when either the GPS or the network provider is enabled. For example, with GPS
     * off and network on, the first check leaves result false and the second sets it true.
     */
    private boolean isLocationEnabled(){
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean result = false;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            result = true;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            result |= true;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_map);
        activity = this;
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the settings dialog from outliving the activity.
        if (gpsSettingsDialog != null) gpsSettingsDialog.dismiss();
        // Updates are removed only if they were ever started, that is, if the callback exists.
        if (locationCallback != null) {
            LocationHelper.getInstance(activity).removeLocationUpdates(locationCallback);
        }
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LocationMapActivity.this.googleMap = googleMap;
        if (googleMap != null) {
            // Only the fine-location grant turns on the my-location layer and button here.
            // permissionGrant can turn the layer on later after a grant.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                LocationMapActivity.this.googleMap.setMyLocationEnabled(true);
                LocationMapActivity.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            }
            // Runs after every camera stop, whether it came from a gesture, the first location fix
            // or a picked search result.
            LocationMapActivity.this.googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

                @Override
                public void onCameraIdle() {
                    cameraCenter = LocationMapActivity.this.googleMap.getCameraPosition().target;
                    // The circle is created on the first stop and only moved after that. It is 100
                    // m across in radius, the same value the save step stores.
                    if (radiusCircle == null) {
                        CircleOptions circleOptions = new CircleOptions()
                                .center(cameraCenter)
                                .radius(100)
                                .strokeWidth(2)
                                .strokeColor(Color.parseColor("#B1AEA6"))
                                .fillColor(Color.parseColor("#59B1AEA6"));
                        radiusCircle = LocationMapActivity.this.googleMap.addCircle(circleOptions);
                    } else {
                        radiusCircle.setCenter(cameraCenter);
                    }
                    // The address string from reverse geocoding is written into the search field,
                    // which in turn starts a forward search through the text watcher.
                    geocoderHelper.addGeocoderTasks(cameraCenter.latitude, cameraCenter.longitude, new GeocoderHelper.OnResult() {
                        @Override
                        public void onSucess(String address) {
                            addressEdit.setText(address);
                        }

                        @Override
                        public void onFailed(String desct) {

                        }
                    });
                }
            });
            googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int reason) {
                    // Pending geocoder tasks are dropped only for user gestures, so a lookup still
                    // in flight can't overwrite the field for a place the user is dragging away
                    // from. Camera moves made by the app keep their tasks.
                    if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                        geocoderHelper.removeTasks();
                    }
                }
            });
            // Started only after the map exists, because the location callback moves this map's
            // camera.
            startLocationUpdates();
        }
    }
}
