/*
 * Drives the networked main screen: it gates adding a tracker on connectivity, sign-in state,
 * Bluetooth, location and permissions, and keeps the bottom action bar, arrow button and map-type
 * picker in step with the selected device. addDevice checks a cached login-state code, refreshes
 * it from BleProfileService, and either opens product selection, shows a verify or locked dialog,
 * or retries automatic login. showProtectAlert turns a contact's last protect alert into a
 * coloured map marker with a composed message. updateNetViews and refreshConnectionView share the
 * same views and selectedDevice and always post their work to the UI thread.
 */
package com.dorsavik.android.orbit.activity_net;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.facebook.AccessToken;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.adapter.DeviceListNetAdapter;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.fragment.NetLeftFragment;
import com.dorsavik.android.orbit.model.MapTagBean;
import com.dorsavik.android.orbit.model.ProtectContactBean;
import com.dorsavik.android.orbit.runtimepermissions.PermissionUtils;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.AutofitRegularTextView;
import com.dorsavik.android.orbit.ui.SelfNoTitleDoubleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.NetworkUtils;
import com.dorsavik.android.orbit.utility.ToastUtils;

/**
 * Acts as the listener for location, map readiness, Play services connection results, the
 * my-location button, the left menu's e-mail events and device-list events, so all of these
 * callbacks land on this one activity.
 */
public class NetMainActivity extends BaseSlidingFragmentActivity implements
		LocationListener, OnMapReadyCallback,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		GoogleMap.OnMyLocationButtonClickListener,
		NetLeftFragment.OnEmailListener, DeviceListNetAdapter.DeviceListener {

	private AutofitRegularTextView markText;
	private ImageButton markButton;

	private LinearLayout bottomContainer;
	private RadioGroup mapTypeGroup;
	private ImageButton arrowButton;
	
	private String email;
	private String password;

	private AccessToken accessToken;

	/**
	 * Login-state code from profileService.getEmailLogInState(); addDevice branches on 0, -100,
	 * -101 and -255 and only re-reads it when the cached value is neither -100 nor -101.
	 */
	private int defaultSignal;
	/**
	 * Each dialog field holds the one instance on screen; a showing dialog is dismissed before the
	 * field is replaced, and the click listeners read the field, so they always dismiss the newest
	 * dialog.
	 */
	private SelfNoTitleSingleButtonDialog singleButtonDialog;
	private SelfNoTitleDoubleButtonDialog confirmDialog;
	private Context context;
	
	private boolean alertReceived = false;
	private Marker alertMarker = null;
	/**
	 * Marker for the latest protect alert; showProtectAlert removes the previous one before adding
	 * a new marker.
	 */
	private Marker alarmMarker = null;
	private GoogleMap googleMap;

	private GoogleApiClient googleApiClient;
	private BleProfileService profileService;
	/**
	 * Device whose state drives the bottom bar; null hides the bar in both refreshConnectionView
	 * and updateNetViews.
	 */
	private BleConnStateData selectedDevice;
	private DeviceListNetAdapter deviceAdapter;

	/**
	 * Decides what tapping add-device does, checking in this order: network, then the cached code,
	 * then a freshly read code.
	 */
	private void addDevice() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("addDevice ").append(defaultSignal);
		String content;

		// Without a network nothing else is checked, so no verify, login or permission step runs
		// offline.
		if (!NetworkUtils.isNetworkConnected(context)) {
			if (singleButtonDialog != null && singleButtonDialog.isShowing()) {
				singleButtonDialog.dismiss();
			}
			content = getResources().getString(
					R.string.no_connect_to_internet_add_orbit);
			singleButtonDialog = new SelfNoTitleSingleButtonDialog(context);
			singleButtonDialog.setMessage(content);
			singleButtonDialog.setYesOnclickListener(R.string.ok,
					new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {

						@Override
						public void onYesClick() {
							singleButtonDialog.dismiss();
						}

					});
			singleButtonDialog.show();

		} else {
			// A cached -100 shows the verify-email dialog without re-reading the state, and asks
			// the service to check verification straight away, so the next tap can see a new code.
			if (defaultSignal == -100) {
				StringBuilder stringVERIFY = new StringBuilder();
				stringVERIFY.append("addDevice ").append("VERIFY").append(defaultSignal);
				if (confirmDialog != null && confirmDialog.isShowing()) {
					confirmDialog.dismiss();
				}

				String confirm = getResources().getString(
						R.string.verify_your_email).replace(
						"%@", email);
				confirmDialog = new SelfNoTitleDoubleButtonDialog(context);
				confirmDialog.setMessage(confirm);
				confirmDialog.setNoOnclickListener(R.string.net_verify_resend_info,
						new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {

							@Override
							public void onNoClick() {
								if (profileService != null) {
									profileService
											.Command23_ReSendVerifyLinks();
								}
								confirmDialog.dismiss();
							}
						});
				confirmDialog.setYesOnclickListener(R.string.ok,
						new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {

							@Override
							public void onYesClick() {
								confirmDialog.dismiss();
							}

						});

				confirmDialog.show();

				if (profileService != null) {
					profileService
							.Command24_CheckEmailVerified();
				}
			} else if (defaultSignal == -101) {
				// A cached -101 shows the locked dialog; the code is not refreshed here, so it
				// stays until something else updates defaultSignal.
				StringBuilder stringLOCKED = new StringBuilder();
				stringLOCKED.append("addDevice ").append("LOCKED").append(defaultSignal);
				if (singleButtonDialog != null && singleButtonDialog.isShowing()) {
					singleButtonDialog.dismiss();
				}

				content = getResources().getString(R.string.email_is_locked);
				singleButtonDialog = new SelfNoTitleSingleButtonDialog(context);
				singleButtonDialog.setMessage(content);
				singleButtonDialog.setYesOnclickListener(R.string.ok,
						new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {

							@Override
							public void onYesClick() {
								singleButtonDialog.dismiss();
							}

						});
				singleButtonDialog.show();

			}

			else {
				// The state is re-read only when the service is bound; otherwise the stale cached
				// value is used for the checks below.
				if (profileService != null) {
					defaultSignal = profileService.getEmailLogInState();
				}

				if (defaultSignal == 0) {
					
					PermissionUtils.checkOpenAppPermissionNew(context);
					
					// Preconditions are tried in a fixed order and only the first failing one is
					// handled per tap, e.g. with Bluetooth off the location and permission checks
					// are skipped until the next tap.
					if (!MyApplication.isBLEEnabled()) {
						requestEnableBluetooth();
					} else if (!isLocationServiceEnabled()) {
						requestAppPermissions();
					} else if (PermissionUtils.checkAppPermissionDeny()) {
						showPermissionDeniedDialog();
					} else if(!PermissionUtils.checkOpenAppPermissionNew(context)){
						requestAppPermissions();
					}
					else {
						
						// Product selection opens only while fewer than LINK_DEVICE_MAX devices
						// are listed; deviceAdapter must already be set, as it is dereferenced
						// here.
						if (deviceAdapter.getCount() < BleProfileService.LINK_DEVICE_MAX) {
							
							Intent intent = new Intent(context ,
									NetSelectProductActivity.class);
							startActivity(intent);

						} else {
							ToastUtils.showShort(context,
									R.string.had_max_device);
						}

					}

				} else if (defaultSignal == -100) {

					// Same verify dialog as the cached case, except that OK here also triggers
					// another verification check.
					StringBuilder stringVERIFY = new StringBuilder();
					stringVERIFY.append("addDevice ").append("VERIFY").append(
							defaultSignal);
					if (confirmDialog != null && confirmDialog.isShowing()) {
						confirmDialog.dismiss();
					}

					String confirm = getResources().getString(
							R.string.verify_your_email).replace("%@",
							email);
					confirmDialog = new SelfNoTitleDoubleButtonDialog(context);
					confirmDialog.setMessage(confirm);
					confirmDialog.setNoOnclickListener(
							R.string.net_verify_resend_info,
							new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {

								@Override
								public void onNoClick() {
									if (profileService != null) {
										profileService
												.Command23_ReSendVerifyLinks();
									}
									confirmDialog.dismiss();
								}
							});
					confirmDialog
							.setYesOnclickListener(
									R.string.ok,
									new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {

										@Override
										public void onYesClick() {
											confirmDialog.dismiss();
											if (profileService != null) {
												profileService
														.Command24_CheckEmailVerified();
											}
										}

									});
					confirmDialog.show();

					// Verification is checked once when the dialog opens, independent of which
					// button is later pressed.
					if (profileService != null) {
						profileService
								.Command24_CheckEmailVerified();
					}

				} else if (defaultSignal == -101) {

					StringBuilder stringLOCKED = new StringBuilder();
					stringLOCKED.append("addDevice ").append("LOCKED").append(defaultSignal);
					if (singleButtonDialog != null
							&& singleButtonDialog.isShowing()) {
						singleButtonDialog.dismiss();
					}

					content = getResources().getString(
							R.string.email_is_locked);
					singleButtonDialog = new SelfNoTitleSingleButtonDialog(
							context);
					singleButtonDialog.setMessage(content);
					singleButtonDialog.setYesOnclickListener(R.string.ok,
							new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {

								@Override
								public void onYesClick() {
									singleButtonDialog.dismiss();
								}

							});
					singleButtonDialog.show();

				} else if (defaultSignal == -255) {

					// not logged in: try the stored Facebook token or e-mail credentials
					if (profileService != null) {

						// A saved, unexpired Facebook token takes priority; the stored e-mail and
						// password are read only when the token is absent or expired.
						boolean isTokenValid = accessToken != null
								&& !accessToken.isExpired();
						if (isTokenValid) {
							profileService.Command2_AutoFaceBookLogIn(accessToken.getToken());

						} else {
							// Reading the stored credentials overwrites the email field, which the
							// verify dialog later inserts in place of "%@".
							email = DateUtil.readEmailID(context);
							password = DateUtil
									.readEmailPassword(context);

							// Null and empty are treated alike; both fields must be non-empty
							// before an automatic login is attempted.
							if (email == null
									|| password == null
									|| "".equals(email)
									|| "".equals(password)) {

								// Incomplete credentials are wiped and the login flag cleared, so
								// a later start does not retry with a half-stored pair.
								DateUtil.saveEmailInfo(context, "", "");
								DateUtil.saveLogInSuccess(context, false);

							} else {
								profileService.Command2_AutoLogIn(
										email, password);
							}

						}
					}

				}
			}
		}
	}

	/**
	 * Creates the location client only once; connecting it is left to the caller, and results come
	 * back through this activity's connection callbacks.
	 */
	private void buildGoogleApiClient() {

		if (googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
		}

	}
	
	private void refreshConnectionView() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// While the map-type picker is visible, set by updateNetViews(true), this refresh
				// leaves every view as it is.
				if (mapTypeGroup.getVisibility() == View.VISIBLE) {
					return;
				}

				// A device with no address or with getIsNetMac() equal to 0 gets no action bar at
				// all.
				if (profileService == null || selectedDevice == null
						|| selectedDevice.getAddress() == null
						|| selectedDevice.getIsNetMac() == 0) {

					bottomContainer.setVisibility(View.INVISIBLE);
				} else {
					String mac_address = selectedDevice.getAddress();
					int connState = profileService
							.getConnectState(mac_address);

					// Connection state 4 from the service hides the bar; any other state shows it
					// with the mark button styled.
					if (connState == 4) {

						if (bottomContainer != null) {
							bottomContainer.setVisibility(View.INVISIBLE);
						}
					} else {
						if (bottomContainer != null) {
							bottomContainer.setVisibility(View.VISIBLE);

							// Here only mark state 0 gets the red lost-settings icon; every other
							// value, including 2, gets the grey mark-lost style.
							if (selectedDevice.getMarkstate() == 0) {

								markButton
										.setImageResource(R.drawable.icon_lostsettings);
								markText.setTextColor(getResources().getColor(
										R.color.prox_netbutton_red));

							} else {

								markButton
										.setImageResource(R.drawable.icon_marklost);
								markText.setTextColor(getResources().getColor(
										R.color.prox_netbutton_gray));

							}

						}

						// The arrow button is shown only once a map instance exists.
						if (googleMap == null) {
							if (arrowButton != null) {
								arrowButton.setVisibility(View.INVISIBLE);

							}
						} else {
							if (arrowButton != null) {
								arrowButton.setVisibility(View.VISIBLE);

							}
						}

						if (mapTypeGroup != null) {
							mapTypeGroup.setVisibility(View.INVISIBLE);
						}

					}
				}

			}
		});

	}
	
	/**
	 * Returns silently when there is no last alert or its type text is empty; googleMap must
	 * already be ready, since markers are added to it directly.
	 */
	private void showProtectAlert(ProtectContactBean tempProtectContactBean) {
		if (tempProtectContactBean.getLastProtectAlert() != null) {
			if (!TextUtils.isEmpty(tempProtectContactBean
					.getLastProtectAlert().getMessageType())) {

				String messageType = tempProtectContactBean
						.getLastProtectAlert().getMessageType();
				tempProtectContactBean
						.getLastProtectAlert().getMessage();
				double lat = tempProtectContactBean.getLastProtectAlert()
						.getLatitude();
				double lng = tempProtectContactBean.getLastProtectAlert()
						.getLongitude();

				MapTagBean b = new MapTagBean();
				// The localized type text is matched against three strings and swapped for an
				// internal key that later picks the icon; an unmatched type keeps its text, leaves
				// the title as MapTagBean sets it, and gets the default marker icon.
				if (messageType
						.equals(getString(R.string.protect_7))) {
					b.title = getString(R.string.protect_7);
					messageType = "EVENT_PROTECT_YELLOW_ALERT";
				} else if (messageType
						.equals(getString(R.string.protect_6))) {
					b.title = getString(R.string.protect_6);
					messageType = "EVENT_PROTECT_CHECK_IN_ALERT";
				} else if (messageType
						.equals(getString(R.string.protect_8))) {
					b.title = getString(R.string.protect_8);
					messageType = "EVENT_PROTECT_RED_ALERT";
				}
				b.type = messageType;

				String getMsg = "";

				String displayName = tempProtectContactBean.getDisplayName();

				// Falls back to the user value when the contact has no display name.
				if (TextUtils.isEmpty(displayName)) {
					displayName = tempProtectContactBean.getUser();
				}

				// minutes since the alert
				long min = DateUtil.UTC2DataMin(DateUtil
						.getUTCTime())
						- DateUtil.UTC2DataMin(tempProtectContactBean
								.getLastProtectAlert().getDate());
				// A zero-minute difference uses a single string instead of building a duration.
				if (min == 0) {
					getMsg = getString(R.string.protect_78);
				} else {

					StringBuilder timeBuilder = new StringBuilder();
					// Splits minutes into days, hours and minutes, skipping zero parts; e.g. 1565
					// minutes gives 1 day (1565/1440), then 125 left gives 2 hours and 5 minutes.
					long day = min / (60 * 24);
					if (day > 0) {
						timeBuilder
								.append(day)
								.append(getString(R.string.protect_96));// 天
					}

					min = min % (60 * 24);

					long hour = min / 60;
					if (hour > 0) {
						timeBuilder.append(hour).append(
								getString(R.string.protect_97));// 小时
					}

					min = min % 60;
					if (min > 0) {
						timeBuilder
								.append(min)
								.append(getString(R.string.protect_79));
					}
					// The suffix is always appended, so a negative difference, where no part is
					// above zero, yields the suffix alone.
					timeBuilder.append(getString(R.string.protect_98));
					getMsg = timeBuilder.toString();
				}

				// Format arguments go in the order name, title, elapsed time, alert address, which
				// must match the placeholders in protect_77.
				b.messge = String
						.format(getString(R.string.protect_77),
								displayName, b.title, getMsg,
								tempProtectContactBean
										.getLastProtectAlert()
										.getAddress());

				b.isClose = true;				
				
				// Only one alert marker stays on the map; the previous one is removed before the
				// new one is placed.
				if(alarmMarker!=null){
					
					alarmMarker.remove();
					alertMarker=null;
				}			

				
				// 添加点
				MarkerOptions msOptions = new MarkerOptions();
				msOptions.anchor(0.5f, 0.5f);
				msOptions.infoWindowAnchor(0.5f, 0.5f);
				
				if(messageType.equals("EVENT_PROTECT_YELLOW_ALERT")){
				
					msOptions.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.yellow_alert));
					
					
				}else if(messageType.equals("EVENT_PROTECT_RED_ALERT")){
					
					
					msOptions.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.red_alert));
					
				}else if (messageType.equals("EVENT_PROTECT_CHECK_IN_ALERT")) {
					
				
					msOptions.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.green_alert));

				}
				

				LatLng latLng = new LatLng(lat, lng);
				msOptions.position(latLng);
				// The MapTagBean is attached as the marker tag so the info window can read its
				// title and message.
				alarmMarker = googleMap.addMarker(msOptions);
				
				
				alarmMarker.setTag(b);
				
		        // Zooms to level 18 on the alert, then opens its info window at once.
		        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
		        alarmMarker.showInfoWindow();
			}
		}
	}

	/**
	 * With fromSelectDevice true, the map-type picker is shown and the bar and arrow hidden; that
	 * visible picker also makes refreshConnectionView skip its updates.
	 */
	private void updateNetViews(final boolean fromSelectDevice) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (fromSelectDevice) {
					if (bottomContainer != null) {
						bottomContainer.setVisibility(View.INVISIBLE);
					}
					if (arrowButton != null) {
						arrowButton.setVisibility(View.INVISIBLE);
					}
					if (mapTypeGroup != null) {
						mapTypeGroup.setVisibility(View.VISIBLE);
					}
				} else {
					// This path reads the state cached in selectedDevice, not the service, and
					// state 4 hides the bar as in refreshConnectionView.
					if (selectedDevice == null
							|| selectedDevice.getConnState() == 4) {
						if (bottomContainer != null) {
							bottomContainer.setVisibility(View.INVISIBLE);
						}
					} else {
						if (bottomContainer != null && selectedDevice != null) {
							bottomContainer.setVisibility(View.VISIBLE);
							// Here mark states 0 and 2 both get the red lost-settings style; any
							// other value gets grey.
							if (selectedDevice.getMarkstate() == 0
									|| selectedDevice.getMarkstate() == 2) {
								markButton
										.setImageResource(R.drawable.icon_lostsettings);
								markText.setTextColor(getResources().getColor(
										R.color.prox_netbutton_red));
							} else {
								markButton
										.setImageResource(R.drawable.icon_marklost);
								markText.setTextColor(getResources().getColor(
										R.color.prox_netbutton_gray));
							}
						}
					}

					if (googleMap == null) {
						if (arrowButton != null) {
							arrowButton.setVisibility(View.INVISIBLE);
						}
					} else {
						if (arrowButton != null) {
							arrowButton.setVisibility(View.VISIBLE);
						}
					}
					if (mapTypeGroup != null) {
						mapTypeGroup.setVisibility(View.INVISIBLE);
					}
				}

			}
		});
	}
}
