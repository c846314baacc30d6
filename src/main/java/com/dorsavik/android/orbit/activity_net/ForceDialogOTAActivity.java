/*
 * Runs a forced firmware update over Bluetooth LE for one device, whose address, type, hardware
 * version and firmware version come from the launching intent. On resume it connects through a
 * ProximityManager. The first completed write to the product-type characteristic shows an update
 * prompt. Accepting the prompt puts the device into update mode and scans for it advertising the
 * SPOTA service at the same address. Once it is found, a connect task and four local broadcast
 * receivers feed GATT events into a SuotaManager, and its progress reports drive the progress
 * dialog and the end states. Every step is sequenced by OtaHandler messages on the main looper,
 * with timeouts that end the session with an error dialog.
 */
package com.dorsavik.android.orbit.activity_net;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.multiconnectprofile.BleManager;
import com.dorsavik.android.orbit.multiconnectprofile.ProximityManager;
import com.dorsavik.android.orbit.multiconnectprofile.ProximityManagerCallbacks;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.ui.SelfSingleButtonDialog;
import com.dorsavik.android.orbit.ui.Self_ProgressDialog;
import com.dorsavik.android.orbit.utility.Constant;
import com.dorsavik.android.suta.async.DeviceConnectTask;
import com.dorsavik.android.suta.bluetooth.BluetoothGattReceiver;
import com.dorsavik.android.suta.bluetooth.BluetoothGattSingleton;
import com.dorsavik.android.suta.bluetooth.BluetoothManager;
import com.dorsavik.android.suta.bluetooth.SuotaManager;
import com.dorsavik.android.suta.data.Statics;
import com.dorsavik.android.suta.data.Uuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Receives bleManager's connection and GATT events; only a finished characteristic write and the
 * disconnect, link loss and reconnect-failure callbacks act here.
 */
public class ForceDialogOTAActivity extends BaseActivity implements ProximityManagerCallbacks {

	/**
	 * Set by startOtaSession and cleared by releaseResources and resetOta, so getInstance returns
	 * non-null only while a session's receivers are registered.
	 */
	private static ForceDialogOTAActivity currentInstance;
	/**
	 * Holds a new SuotaManager each time startOtaSession runs and again on MSG_CONNECTED;
	 * initMainScreen fills its characteristicsQueue.
	 */
	public BluetoothManager bluetoothManager;
	private Context context;

	/**
	 * Resolved from deviceAddress in onCreate and used for both the first connection and
	 * MSG_RECONNECT.
	 */
	private BluetoothDevice targetDevice;
	private BleManager<ProximityManagerCallbacks> bleManager;

	private String deviceAddress;
	private String deviceType;
	private String hardwareVersion;
	private int firmwareVersion;
	/**
	 * Starts true and is set false when the update begins, so onResume and MSG_RECONNECT stop
	 * opening normal connections during the update.
	 */
	private boolean connectAllowed;


	private OtaHandler otaHandler;
	private TextView tvOtaState;
	private ImageView ivBack;
	private Self_ProgressDialog progressDialog=null;
	private SelfSingleButtonDialog updateDialog=null;
	private SelfNoTitleSingleButtonDialog showDialog=null;
	protected static final String TAG = "ForceDialogOTATAG";

	public static ForceDialogOTAActivity _instance = null;

	MyApplication app;
	private static final String STEP = "step";
	private static final String PROGRESS = "progess";
	private static final String ACTION_EXIT_DFU_MODE = "com.dorsavik.android.orbit.proximity.BROADCAST_ExitDFUMode";
	/**
	 * Device found by the update scan; null means not found yet, which stopScanning(true) treats
	 * as a failed scan.
	 */
	private BluetoothDevice mDevice;
	private BroadcastReceiver connectionStateReceiver;
	private BroadcastReceiver bluetoothGattReceiver;
	private BroadcastReceiver progressUpdateReceiver;
	private BroadcastReceiver progressCompleteReceiver;
	private DeviceConnectTask connectTask;

	/**
	 * Keeps the update prompt from being scheduled twice when several product-type writes
	 * complete; it is cleared on disconnect, link loss, reconnect failure and after the prompt is
	 * answered.
	 */
	private  boolean dfuStarted=false;


	/**
	 * Each call builds a new manager; the caller still has to set the callbacks and request the
	 * connection.
	 */
	protected BleManager<ProximityManagerCallbacks> initializeManager(BluetoothDevice device, String deviceType, String hardwareVersion)
	{
		final ProximityManager manager = new ProximityManager(ForceDialogOTAActivity.this,false,device,deviceType,hardwareVersion);
		return manager;
	}


	@Override
	public void onBatteryValueReceived(BluetoothDevice device, int value) {
		
	}

	@Override
	public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {

	}

	@Override
	public void onDeviceConnected(BluetoothDevice device) {

	}

	@Override
	public void onDeviceConnecting(BluetoothDevice device) {

	}

	@Override
	public void onDeviceDisconnected(BluetoothDevice device, int status) {
		// Clearing the flag lets the next product-type write after a reconnect schedule the prompt
		// again.
		dfuStarted = false;
	}

	@Override
	public void onDeviceDisconnecting(BluetoothDevice device) {

	}

	@Override
	public void onDeviceError(BluetoothDevice device, String errorMessage, int errorCode) {

	}

	@Override
	public void onDeviceLinklossOccur(BluetoothDevice device, int status) {
		dfuStarted = false;
	}

	@Override
	public void onDeviceNotSupported(BluetoothDevice device) {

	}

	@Override
	public void onDeviceReady(BluetoothDevice device) {

	}

	@Override
	public void onDeviceReconnectFail(BluetoothDevice device) {
		dfuStarted = false;
	}

	@Override
	public void onBluetoothTurningOff(BluetoothDevice device) {

	}

	/**
	 * The handler is created first because the later steps may post to it; the firmware extra
	 * defaults to 0 when absent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.activity_force_dialog_ota);

		otaHandler = new OtaHandler(getMainLooper());

		deviceAddress = getIntent().getStringExtra("com.dorsavik.android.orbit.extra_connecting_addr");
		deviceType = getIntent().getStringExtra("com.dorsavik.android.orbit.extra_connecting_type");
		hardwareVersion = getIntent().getStringExtra("com.dorsavik.android.orbit.extra_connecting_hardware");
		firmwareVersion = getIntent().getIntExtra("com.dorsavik.android.orbit.extra_connecting_firmware",0);
		connectAllowed = true;
		initViews();
		initDefaults();
		initFields();
		// Depends on deviceAddress having been read above; getRemoteDevice needs a valid Bluetooth
		// address string.
		targetDevice = MyApplication.getBTAdapter().getRemoteDevice(deviceAddress);

		// Closes the earlier network setup screens through their static instances when they still
		// exist.
		finishOtherActivities();
	}

	private final void finishOtherActivities() {
		Activity netSystemActivity = NetSelectProductActivity._instance;
		if (netSystemActivity != null){
			netSystemActivity.finish();
		}
		Activity netGetSsidActivity = NetConnectingActivity._instance;
		if (netGetSsidActivity != null){
			netGetSsidActivity.finish();
		}
	}

	private void initDefaults() {

	}

	/**
	 * Selects the BluetoothLeScanner-based controller; scanTimeoutRunnable is posted by
	 * startScanning and removed by stopScanning.
	 */
	private void initFields() {
		scanController = lollipopScanController;
		app = MyApplication.getInstance();
		scanning = false;
		// Stops scanning when no OTA device was found in time
		scanTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				stopScanning(true);
			}
		};
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {

	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {

	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		
	}

	/**
	 * Reacts only to writes on the product type characteristic; the first one since dfuStarted was
	 * last cleared shows the new-version prompt 1000 ms later.
	 */
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		BluetoothGattCharacteristic productTypeChara = bleManager.getProductChara();
		if (characteristic.getUuid().equals(productTypeChara.getUuid())){
			if (!dfuStarted) {
				dfuStarted = true;
				otaHandler.sendEmptyMessageDelayed(MSG_OTA_STATE_OPEN,1000);
			}
		}
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi) {

	}

	@Override
	public byte[] onNordicDeviceSafeZoonValue(BluetoothDevice device) {
		// Returns an empty array, so nothing is supplied for this value.
		return new byte[0];
	}

	/**
	 * resetOta cancels pending steps and releases the shared GATT before bleManager closes its own
	 * connection.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		resetOta();
		if (bleManager != null) {
			bleManager.closeBleGatt("onDestroy");
		}
	}
	/**
	 * Builds and connects the manager only once; later resumes keep the existing connection.
	 * Callbacks are set before the connect request so that early events reach this activity.
	 */
	protected void onResume() {
		super.onResume();
		if (this.connectAllowed)
		{
			if (this.bleManager == null) {
				this.bleManager = initializeManager(this.targetDevice,deviceType,hardwareVersion);
				this.bleManager.setGattCallbacks(this);
				this.bleManager.connectGattRequest(this.targetDevice);
			}

		}
	}
	protected void onPause() {
		super.onPause();

	}
	/**
	 * What codes for OtaHandler; resetOta removes most of them to cancel any pending step.
	 */
	private static final int MSG_SCANNING_CONNECT = 1;
	private static final int MSG_STARTOFFICALOTA = 2;
	private static final int MSG_CONNECTED_DEVICE = 3;
	private static final int MSG_SCAN_SERVICE = 4;
	private static final int MSG_STOP_OTA = 5;
	private static final int MSG_UPDATE_FINISHED = 6;
	private static final int MSG_OTA_STATE_OPEN = 7;
	private static final int MSG_CONNECTED = 8;
	private static final int MSG_START_SCAN = 9;
	private static final int MSG_RESUME_SCANNING = 10;
	private static final int MSG_REBOOT_OTA = 11;
	private static final int MSG_RECONNECT = 0x41;

	/**
	 * States accepted by ShowDFUDialog; CLOSE and EXIT share one branch.
	 */
	private static final int DFU_DIALOG_NEW_VERSION = 0;
	private static final int DFU_DIALOG_UPDATING = 1;
	private static final int DFU_DIALOG_COMPLETED = 2;
	private static final int DFU_DIALOG_FAILED = 3;
	private static final int DFU_DIALOG_CLOSE = 4;
	private static final int DFU_DIALOG_EXIT = 5;


	/**
	 * Bound to the main looper in onCreate, so the dialog and view work in handleMessage runs on
	 * the UI thread.
	 */
	private class OtaHandler extends Handler{
		public OtaHandler(@NonNull Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{

				// Blocks normal reconnects, asks the device to enter update mode, shows the
				// progress dialog, scans, and arms an overall 300000 ms (5 min) timeout.
				// handleConnectionState later shortens it to 120 s, and progress reports keep
				// pushing it back.
				case  MSG_STARTOFFICALOTA:
					connectAllowed = false;
					bleManager.writeReadyDFU();
					ShowDFUDialog(DFU_DIALOG_UPDATING);
					startScanning();
					otaHandler.sendEmptyMessageDelayed(MSG_STOP_OTA, 300000);
					break;
				// Builds a fresh manager only while Bluetooth is on and normal connections are
				// still allowed.
				case MSG_RECONNECT:
					if (MyApplication.isBLEEnabled() && connectAllowed) {
						bleManager = initializeManager(targetDevice,deviceType,hardwareVersion);
						bleManager.setGattCallbacks(ForceDialogOTAActivity.this);
						bleManager.connectGattRequest(targetDevice);
					}
					break;
				// Sent when the scan sees the matching device again after mDevice is set; the
				// false flag stops the scan without reporting a failure.
				case MSG_SCAN_SERVICE:
					stopScanning(false);
					break;
				// Timeout or failure path: stops the scan, broadcasts the exit action, dismisses
				// the dialogs, cancels the pending session steps and releases the session before
				// showing the error dialog.
				case MSG_STOP_OTA:
					stopScanning(false);
					Intent ready = new Intent(ACTION_EXIT_DFU_MODE);
					LocalBroadcastManager.getInstance(context).sendBroadcast(ready);

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (showDialog != null && showDialog.isShowing()) {
						showDialog.dismiss();
					}
					progressDialog = null;
					showDialog = null;
					otaHandler.removeMessages(MSG_CONNECTED);
					otaHandler.removeMessages(MSG_START_SCAN);
					otaHandler.removeMessages(MSG_RESUME_SCANNING);
					releaseResources();
					// Drops any further MSG_STOP_OTA already queued, so the error dialog is not
					// built a second time.
					otaHandler.removeMessages(MSG_STOP_OTA);
					mDevice = null;
					showDialog = new SelfNoTitleSingleButtonDialog(context);
					showDialog.setMessage(R.string.dfu_status_error_msg);
					showDialog.setYesOnclickListener(R.string.update_ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
						@Override
						public void onYesClick() {
							showDialog.dismiss();
							otaHandler.sendEmptyMessageDelayed(MSG_REBOOT_OTA,3000);
						}
					});
					showDialog.show();
					tvOtaState.setText(R.string.dfu_status_error_msg);
					break;

				// Same cleanup as the failure path but with no dialog of its own; the completed
				// dialog comes from the -6 progress branch in updateProgressUi.
				case MSG_UPDATE_FINISHED:
					stopScanning(false);
					Intent finish = new Intent(ACTION_EXIT_DFU_MODE);
					LocalBroadcastManager.getInstance(context).sendBroadcast(finish);
					otaHandler.sendEmptyMessageDelayed(MSG_REBOOT_OTA,3000);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (showDialog != null && showDialog.isShowing()) {
						showDialog.dismiss();
					}
					progressDialog = null;
					showDialog = null;
					otaHandler.removeMessages(MSG_CONNECTED);
					otaHandler.removeMessages(MSG_START_SCAN);
					otaHandler.removeMessages(MSG_RESUME_SCANNING);
					releaseResources();
					mDevice = null;
					break;
				case MSG_OTA_STATE_OPEN:
					ShowDFUDialog(DFU_DIALOG_NEW_VERSION);
					break;
				// Posted 1 s after initMainScreen queues the characteristics. It swaps in a new
				// SuotaManager that keeps the previous device and refresh-pending flag, loads the
				// file chosen by hardware version and device type, and starts the sequence with
				// step 1.
				case MSG_CONNECTED:
					BluetoothDevice tempDevice = bluetoothManager.getDevice();
					boolean tempRefresh = bluetoothManager.isRefreshPending();
					bluetoothManager = new SuotaManager(ForceDialogOTAActivity.this,hardwareVersion); 
					bluetoothManager.setDevice(tempDevice);
					bluetoothManager.setRefreshPending(tempRefresh);
					bluetoothManager.initParameterSettings(MyApplication.getDialogFile(hardwareVersion,deviceType), hardwareVersion,firmwareVersion);
					Intent intent = new Intent();
					intent.setAction("BluetoothGattUpdate");
					intent.putExtra(STEP, 1);
					bluetoothManager.processStep(intent);
					break;
				case MSG_START_SCAN:
					startOtaSession();
					break;
				// Runs after a disconnect or an unusable GATT; it retries the whole session 2 s
				// later unless the manager reports that the reboot signal was already sent.
				case MSG_RESUME_SCANNING:
					releaseResources();
					if (!bluetoothManager.isRebootsignalSent()){
						otaHandler.sendEmptyMessageDelayed(MSG_START_SCAN,2000);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Builds the dialog for the given DFU_DIALOG_* state; the end states also broadcast the exit
	 * action and clear both dialog fields.
	 */
	protected void ShowDFUDialog(int state) {
		switch (state)
		{
			// Not cancelable, so the user has to press the button. The update starts only if the
			// link is still up, and dfuStarted is cleared either way.
			case DFU_DIALOG_NEW_VERSION:
				updateDialog = new SelfSingleButtonDialog(context);
				updateDialog.setTitle(R.string.dfu_service_title);
				String msg = getResources().getString(R.string.update_newversion_msg);
				updateDialog.setMessage(msg);
				updateDialog.setCancelable(false);
				updateDialog.setYesOnclickListener(R.string.update_ok, new SelfSingleButtonDialog.onYesOnclickListener() {
					@Override
					public void onYesClick() {
						updateDialog.dismiss();
						if(bleManager.isConnected()){
							otaHandler.sendEmptyMessage(MSG_STARTOFFICALOTA);
						}
						dfuStarted = false;
					}
				});
				updateDialog.show();
				break;
			// Replaces any existing progress dialog, so only one is on screen.
			case DFU_DIALOG_UPDATING:
				if (progressDialog != null){
					if (progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					progressDialog = null;
				}
				progressDialog = new Self_ProgressDialog(context);
				String str = getResources().getString(R.string.update_tips_title);
				str = str + getResources().getString(R.string.title_activity_dfu);
				progressDialog.setTitle(str);
				progressDialog.show();
				break;

			// Removes the pending overall timeout first, so MSG_STOP_OTA cannot stack a second
			// error dialog on this one.
			case DFU_DIALOG_FAILED:
				final Intent beginOTA = new Intent(ACTION_EXIT_DFU_MODE);
				LocalBroadcastManager.getInstance(context).sendBroadcast(beginOTA);
				otaHandler.removeMessages(MSG_STOP_OTA);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (showDialog != null && showDialog.isShowing()) {
					showDialog.dismiss();
				}
				progressDialog = null;
				showDialog = null;

				showDialog =new SelfNoTitleSingleButtonDialog(context);
				showDialog.setMessage(R.string.dfu_status_error_msg);
				showDialog.setYesOnclickListener(R.string.update_ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
					@Override
					public void onYesClick() {
						showDialog.dismiss();
						otaHandler.sendEmptyMessageDelayed(MSG_REBOOT_OTA,3000);
					}
				});
				showDialog.show();
				tvOtaState.setText(R.string.dfu_status_error_msg);
				break;

			// Cancels the timeout as in the failure branch; pressing OK also releases the
			// session's task, GATT and receivers.
			case DFU_DIALOG_COMPLETED:
				final Intent finish = new Intent(ACTION_EXIT_DFU_MODE);
				LocalBroadcastManager.getInstance(context).sendBroadcast(finish);
				otaHandler.removeMessages(MSG_STOP_OTA);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (showDialog != null && showDialog.isShowing()) {
					showDialog.dismiss();
				}
				progressDialog = null;
				showDialog = null;

				showDialog =new SelfNoTitleSingleButtonDialog(context);
				showDialog.setMessage(R.string.dfu_status_completed);
				showDialog.setYesOnclickListener(R.string.update_ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
					@Override
					public void onYesClick() {
						showDialog.dismiss();
						releaseResources();
						otaHandler.sendEmptyMessageDelayed(MSG_REBOOT_OTA,3000);
					}
				});
				showDialog.show();
				tvOtaState.setText(R.string.dfu_status_completed);
				break;

			// Only broadcasts the exit action, schedules MSG_REBOOT_OTA and dismisses the dialogs,
			// without showing anything new.
			case DFU_DIALOG_CLOSE:
			case DFU_DIALOG_EXIT:
				final Intent exitIntent = new Intent(ACTION_EXIT_DFU_MODE);
				LocalBroadcastManager.getInstance(context).sendBroadcast(exitIntent);
				otaHandler.sendEmptyMessageDelayed(MSG_REBOOT_OTA,3000);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (showDialog != null && showDialog.isShowing()) {
					showDialog.dismiss();
				}
				progressDialog = null;
				showDialog = null;
				break;
		}
	}
	/**
	 * Validates the shared GATT. With no GATT, no service list, or neither the product type nor
	 * the orbit characteristic, it retries through MSG_RESUME_SCANNING 2 s later. Otherwise it
	 * queues the matching characteristics, starts reading them and schedules MSG_CONNECTED 1 s
	 * later.
	 */
	public void initMainScreen() {
		if(BluetoothGattSingleton.getGatt() == null){
			otaHandler.removeMessages(MSG_CONNECTED);
			otaHandler.sendEmptyMessageDelayed(MSG_RESUME_SCANNING,2000);
			return;
		}
		if(BluetoothGattSingleton.getGatt().getServices() == null){
			BluetoothGattSingleton.releaseGatt();
			otaHandler.removeMessages(MSG_CONNECTED);
			otaHandler.sendEmptyMessageDelayed(MSG_RESUME_SCANNING,2000);
			return;
		}
		// Only the product type and orbit characteristics count as a usable device
		boolean  deviceCharacteristicFound = false;
		UUID charUuid;
		// The other matches are queued only for reading and do not make the device count as
		// usable.
		for(BluetoothGattService gattService : BluetoothGattSingleton.getGatt().getServices()){

			for(BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()){

				charUuid = gattCharacteristic.getUuid();
				if (charUuid.equals(Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID)){
					bluetoothManager.characteristicsQueue.add(gattCharacteristic);
					deviceCharacteristicFound = true;
				}else if (charUuid.equals(Constant.ORBIT_CHARACTERISTIC_UUID)){
					bluetoothManager.characteristicsQueue.add(gattCharacteristic);
					deviceCharacteristicFound = true;
				}else if (charUuid.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)){
					bluetoothManager.characteristicsQueue.add(gattCharacteristic);
				}else if (charUuid.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)){
					bluetoothManager.characteristicsQueue.add(gattCharacteristic);
				}else if (charUuid.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)){
					bluetoothManager.characteristicsQueue.add(gattCharacteristic);
				}else if (charUuid.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)){
					bluetoothManager.characteristicsQueue.add(gattCharacteristic);
				}else if (charUuid.equals(Statics.SPOTA_MEM_INFO_UUID)){
					// The memory-info characteristic goes to the singleton rather than the read
					// queue.
					BluetoothGattSingleton.setSpotaMemInfoCharacteristic(gattCharacteristic);
				}
			}
		}
		if (!deviceCharacteristicFound){
			otaHandler.removeMessages(MSG_CONNECTED);
			BluetoothGattSingleton.releaseGatt();
			otaHandler.sendEmptyMessageDelayed(MSG_RESUME_SCANNING,2000);
			return;
		}

		bluetoothManager.readNextCharacteristic();
		// Removing the message before posting leaves only one MSG_CONNECTED pending when this
		// method runs again.
		otaHandler.removeMessages(MSG_CONNECTED);
		otaHandler.sendEmptyMessageDelayed(MSG_CONNECTED,1000);
	}

	/**
	 * Registers four receivers, creates a SuotaManager for mDevice and runs a DeviceConnectTask.
	 * It must be paired with releaseResources or resetOta, which unregister the receivers stored
	 * in the fields, so each call replaces the earlier set.
	 */
	private void startOtaSession() {
		if (currentInstance != null) {
			currentInstance = null;
		}
		currentInstance = this;

		connectionStateReceiver = new BluetoothGattReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				// A missing state extra gives 0, which equals BluetoothProfile.STATE_DISCONNECTED,
				// so it is handled as a disconnect.
				int newState = intent.getIntExtra("state", 0);
				handleConnectionState(newState);
			}
		};
		bluetoothGattReceiver = new BluetoothGattReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				if (bluetoothManager != null) {
					bluetoothManager.processStep(intent);
				}
			}
		};
		progressUpdateReceiver = new BluetoothGattReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				// Maps percent to a UI type: 100 or more gives -6 (completed); for example 42
				// updates the dialog to 42%; 0 or less shows 0% and still rearms the timeout.
				int progress = intent.getIntExtra(PROGRESS, 0);

					if (progress >= 100){
						updateProgressUi(-6,0,0,false,false);
					}else if (progress > 0){
						updateProgressUi(0,progress,100,false,false);
					}else {
						updateProgressUi(0,0,0,false,false);
					}

			}
		};
		progressCompleteReceiver = new BluetoothGattReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);

				// A completion broadcast takes the -8 branch, which dismisses progress and posts
				// MSG_UPDATE_FINISHED.
				updateProgressUi(-8,0,0,false,false);

			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(connectionStateReceiver, new IntentFilter("ConnectionState"));
		LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothGattReceiver, new IntentFilter("BluetoothGattUpdate"));
		LocalBroadcastManager.getInstance(this).registerReceiver(progressUpdateReceiver, new IntentFilter("ProgressUpdate"));
		LocalBroadcastManager.getInstance(this).registerReceiver(progressCompleteReceiver, new IntentFilter("ProgressComplete"));

		// The device found by the scan is published on the application object and given to the new
		// manager.
		app.device = mDevice;

		bluetoothManager = new SuotaManager(ForceDialogOTAActivity.this,hardwareVersion); 

		bluetoothManager.setDevice(app.device);

		// Connect task call back
		if(connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
			connectTask.cancel();
		}
		connectTask = null;
		connectTask = new DeviceConnectTask(this, app.device) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				super.onPostExecute(result);
			}

			@Override
			protected void onProgressUpdate(BluetoothGatt... values) {
				super.onProgressUpdate(values);
			}
		};
		connectTask.execute();

	}
	/**
	 * On disconnect it refreshes and closes the shared GATT, resets the application state and asks
	 * for a retry. On connect it replaces the overall timeout with a 120000 ms (2 min) one.
	 */
	private void handleConnectionState(int newState) {
		if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			if (BluetoothGattSingleton.getGatt() != null){
				BluetoothManager.refresh(BluetoothGattSingleton.getGatt());
				BluetoothGattSingleton.getGatt().close();
			}
			app.resetToDefaults();
			otaHandler.sendEmptyMessage(MSG_RESUME_SCANNING);
		} else if (newState == BluetoothProfile.STATE_CONNECTED){
			otaHandler.removeMessages(MSG_STOP_OTA);
			otaHandler.sendEmptyMessageDelayed(MSG_STOP_OTA,120000);
		}
	}

	/**
	 * Tears down one session attempt: the connect task, the shared GATT and the four receivers.
	 * Unlike resetOta, it leaves the scan, the dialogs and the queued messages alone.
	 */
	private void releaseResources() {
		if(connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
			connectTask.cancel();
		}
		connectTask = null;
		BluetoothGattSingleton.releaseGatt();
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothGattReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(progressUpdateReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(progressCompleteReceiver);
		} catch (IllegalArgumentException ex){
			ex.printStackTrace();
		}
		currentInstance = null;
	}
	private  boolean scanning;
	private Runnable scanTimeoutRunnable;
	private ScanController scanController;
	/**
	 * Runs its matching on the UI thread. A device counts when its advertisement lists the SPOTA
	 * service and its address equals deviceAddress, ignoring case. The first match stores it and
	 * starts the session 1 s later; a later match sends MSG_SCAN_SERVICE, which stops the scan.
	 */
	@SuppressWarnings("deprecation")
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					List<UUID> uuids = Uuid.parseFromAdvertisementData(scanRecord);
					for (UUID uuid : uuids) {
						if (uuid.equals(Statics.SPOTA_SERVICE_UUID)) {
							if (deviceAddress.toLowerCase().equals(device.getAddress().toLowerCase())) {
								if (mDevice == null) {
									mDevice = device;
									otaHandler.sendEmptyMessageDelayed(MSG_START_SCAN,1000);
								} else {
									Message message = Message.obtain();
									message.what = MSG_SCAN_SERVICE;
									otaHandler.sendMessage(message);
								}
							}
						}
					}
				}
			});
			
		}
	};
	/**
	 * Clears mDevice so that an earlier find does not count, then arms a 30000 ms scan timeout.
	 */
	private void startScanning() {
		mDevice = null;
		scanning = true;

		scanController.startScan();
		otaHandler.postDelayed(scanTimeoutRunnable,30000);
	}
	private ScanController legacyScanController = new ScanController() {

		@SuppressWarnings("deprecation")
		@Override
		public void startScan() {
			BluetoothAdapter bluetoothAdapter = MyApplication.getBTAdapter();
			bluetoothAdapter.startLeScan(leScanCallback);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void stopScan() {
			BluetoothAdapter bluetoothAdapter = MyApplication.getBTAdapter();
			bluetoothAdapter.stopLeScan(leScanCallback);
		}

	};
	/**
	 * Creates the scanner, settings, filter and callback on the first start and reuses them
	 * afterward. Results are passed to leScanCallback, so both controllers share the same matching
	 * logic.
	 */
	private ScanController lollipopScanController = new ScanController() {
		BluetoothLeScanner scanner;
		ScanCallback scanCallback;
		ScanSettings scanSettings;
		List<ScanFilter> scanFilters;

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void startScan() {
			if (scanner == null) {
				scanner = MyApplication.getBTAdapter().getBluetoothLeScanner();
				// Low-latency mode with a report delay of 0 delivers each result as it arrives
				// instead of in batches.
				scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();

				scanFilters = new ArrayList<ScanFilter>();
				scanFilters.add(new ScanFilter.Builder().setServiceUuid(Constant.OTA_ADV_SERVICE_UUID).build());

				scanCallback = new ScanCallback() {
					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						leScanCallback.onLeScan(result.getDevice(),
								result.getRssi(),
								result.getScanRecord().getBytes());
					}

					@Override
					public void onBatchScanResults(List<ScanResult> results) {
						for(ScanResult result : results) {
							leScanCallback.onLeScan(result.getDevice(),
									result.getRssi(),
									result.getScanRecord().getBytes());
						}
					}
				};
			}

			scanner.startScan(scanFilters, scanSettings, scanCallback);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void stopScan() {

			// Before any startScan the scanner is still null, so there is nothing to stop.
			if(scanner != null) {
				scanner.stopScan(scanCallback);
			}
		}
	};
	/**
	 * Lets startScanning and stopScanning run the same way whichever scanner API the controller
	 * uses.
	 */
	private interface ScanController {

		void startScan();

		void stopScan();
	}
	/**
	 * Stops only a scan that is running, and reports failure only for a timeout with no device.
	 * For example, the 30 s runnable with mDevice still null posts MSG_STOP_OTA, while the
	 * MSG_SCAN_SERVICE path passes false and reports nothing.
	 */
	private void stopScanning(boolean timeout) {
		if (scanning){
			scanning = false;
			otaHandler.removeCallbacks(scanTimeoutRunnable);
			scanController.stopScan();
		}

		if(mDevice == null && timeout) {
			otaHandler.sendEmptyMessage(MSG_STOP_OTA);
		}
	}
	/**
	 * Full teardown used by onDestroy: stops scanning, removes the queued session messages,
	 * releases the task, GATT and receivers, dismisses progress and broadcasts the exit action.
	 */
	private void resetOta() {
		stopScanning(false);
		otaHandler.removeMessages(MSG_STARTOFFICALOTA);
		otaHandler.removeMessages(MSG_SCANNING_CONNECT);
		otaHandler.removeMessages(MSG_CONNECTED_DEVICE);
		otaHandler.removeMessages(MSG_SCAN_SERVICE);
		otaHandler.removeMessages(MSG_STOP_OTA);
		otaHandler.removeMessages(MSG_UPDATE_FINISHED);
		otaHandler.removeMessages(MSG_CONNECTED);
		otaHandler.removeMessages(MSG_START_SCAN);
		otaHandler.removeMessages(MSG_RESUME_SCANNING);
		if(connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
			connectTask.cancel();
		}
		connectTask = null;
		BluetoothGattSingleton.releaseGatt();
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothGattReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(progressUpdateReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(progressCompleteReceiver);
		} catch (IllegalArgumentException ex){
			ex.printStackTrace();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;

		currentInstance = null;
		final Intent readyDFUIntent = new Intent(ACTION_EXIT_DFU_MODE);
		LocalBroadcastManager.getInstance(context).sendBroadcast(readyDFUIntent);
		otaHandler.sendEmptyMessageDelayed(MSG_REBOOT_OTA,3000);
	}
	/**
	 * Does nothing once the progress dialog has been cleared. Negative types are end states and
	 * any other type is a progress report, with the work run through runOnUiThread.
	 */
	private void updateProgressUi(final int progressType, final int progress, final int total, final boolean fromMain, final boolean dynamicFile) {
		if(progressDialog == null){
			return;
		}
		switch (progressType) {
			// -8 means the transfer finished: it cancels the timeout and posts MSG_UPDATE_FINISHED
			// for cleanup.
			case -8:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							otaHandler.removeMessages(MSG_STOP_OTA);
							otaHandler.sendEmptyMessage(MSG_UPDATE_FINISHED);
						}
					});
					break;
			case -7:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent exitIntent = new Intent(ACTION_EXIT_DFU_MODE);
							LocalBroadcastManager.getInstance(context).sendBroadcast(exitIntent);
							otaHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									ShowDFUDialog(DFU_DIALOG_EXIT);
									otaHandler.sendEmptyMessageDelayed(MSG_REBOOT_OTA,3000);
								}
							}, 200);
						}
					});
					break;
			// -6 broadcasts the exit action and shows the completed dialog 200 ms later.
			case -6:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent exitIntent = new Intent(ACTION_EXIT_DFU_MODE);
							LocalBroadcastManager.getInstance(context).sendBroadcast(exitIntent);
							otaHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									ShowDFUDialog(DFU_DIALOG_COMPLETED);
									otaHandler.sendEmptyMessageDelayed(MSG_REBOOT_OTA,3000);
								}
							}, 200);
						}
					});
					break;
			case -5:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

						}
					});
				break;
			case -4:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

						}
					});
				break;
			case -3:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

						}
					});
					break;
			case -2:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

						}
					});
					break;
			case -1:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

						}
					});
					break;
			// With fromMain set it fails at once through MSG_STOP_OTA. Otherwise it shows the tips
			// title followed by the percent, for example "…42%", and pushes the timeout out to 120
			// s so that steady progress keeps the session alive.
			default:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (fromMain) {
								otaHandler.removeMessages(MSG_STOP_OTA);
								otaHandler.sendEmptyMessage(MSG_STOP_OTA);
							}else{
								String newStr = getResources().getString(R.string.update_tips_title);
								newStr = newStr + progress+"%";
								progressDialog.setProgress(progress,newStr);
								otaHandler.removeMessages(MSG_STOP_OTA);
								otaHandler.sendEmptyMessageDelayed(MSG_STOP_OTA,120000);
							}
						}
					});
				break;
		}
	}

	/**
	 * Returns null whenever no session is active, as tracked by currentInstance.
	 */
	public static ForceDialogOTAActivity getInstance() {
		return currentInstance;
	}

	/**
	 * The back icon finishes the activity, and onDestroy then runs resetOta.
	 */
	private void initViews() {
		setActionBarColor(R.color.colorSettinsSafeZooBackground);
		tvOtaState = findViewById(R.id.ota_state);
		ivBack = findViewById(R.id.iv_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}




}
