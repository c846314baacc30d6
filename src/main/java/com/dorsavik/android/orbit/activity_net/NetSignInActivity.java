/*
 * Signs a user in with an email and password through the bound BleProfileService and routes them
 * onward once login succeeds. Tapping sign-in posts message 0 to a main-looper handler. The
 * handler reads the trimmed fields and asks the service to start the login. A zero return locks
 * the inputs, and a non-zero return is shown as an inline error. The outcome arrives later as a
 * local broadcast: codes 0 and -100 save the credentials and open the main or permission screen,
 * and any other code unlocks the inputs, shows the message and stores the email with an empty
 * password. The receiver and the service binding exist only between onResume and onPause.
 */
package com.dorsavik.android.orbit.activity_net;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络登录界面
 */
public class NetSignInActivity extends BaseActivity {
	protected static final String TAG = "NetSignInActivity";
	private EditText emailField;
	private EditText passwordField;
	private TextView messageView;
	private Button signInButton;
	private TextView signInBackButton;
	/**
	 * Set only by serviceConnection, so it is null until the bind completes and after any unbind
	 * or disconnect.
	 */
	private BleProfileService profileService;
	private boolean serviceBound;
	/**
	 * Trimmed values captured when sign-in is tapped; error display, credential saving and
	 * navigation all reuse these rather than rereading the fields.
	 */
	private String email;
	private String password;
	/**
	 * Mirrors the locked state; setInputsLocked is its only writer apart from onCreate.
	 */
	private boolean loading;
	private Context context;
	/**
	 * Points at the live activity from onCreate until onDestroy, for code that needs to reach it
	 * statically.
	 */
	public static NetSignInActivity _instance = null;
	private Handler handler;
	private SelfNoTitleSingleButtonDialog dialog;
	private static final int REQUEST_PERMISSIONS_CODE = 1001;
	/**
	 * A per-instance list that starts empty; it is filled only by requestBluetoothPermissions.
	 */
	private List<String> permissionsToRequest = new ArrayList<>();
	/**
	 * On Android S and later this adds the scan and connect permissions; below S the list stays
	 * empty. The result comes back tagged with REQUEST_PERMISSIONS_CODE.
	 */
	private void requestBluetoothPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN);
			permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
		}

		ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), REQUEST_PERMISSIONS_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netsignin);
		setActionBarColor();
		context = this;
		_instance = this;
		// Bound to the main looper, so handleMessage always runs on the UI thread, which it needs
		// because it touches views.
		handler = new SignInHandler(getMainLooper());
		emailField=findViewById(R.id.createaccount_email);
		passwordField=findViewById(R.id.createaccount_password);
		messageView=findViewById(R.id.signinaccount_message_title);
		signInButton=findViewById(R.id.button_signin);  
		signInBackButton=findViewById(R.id.button_signin_back);
		loading = false;
		TextView forgotPasswordTextView = findViewById(R.id.button_forgotpassword);
		// Underlined so the label reads as a link; its click is handled in onClick.
		forgotPasswordTextView.setText(buildForgotPasswordText());


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			//申请蓝牙权限代码
			requestBluetoothPermissions();
		}
	}

	/**
	 * Acts only on what == 0; every other message is ignored.
	 */
	private class SignInHandler extends Handler {
		public SignInHandler(@NonNull Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Code 0 falls into the default case of showLoginError, which hides any earlier
				// message before the new attempt.
				showLoginError(0);
				email = emailField.getText().toString().trim();
				password = passwordField.getText().toString().trim();
				// If the service has not connected yet, the tap does nothing, and the inputs stay
				// unlocked so the user can retry.
				if (profileService == null)
					return;
				// A zero return means the request was started and the result will come by
				// broadcast. Any other code goes to showLoginError, where codes it does not list
				// just hide the message.
				int ret = profileService.Command2_PostEmailLogIn(email, password);
				//获取用户id密码开始执行登录命令
				if (ret == 0) {
					getResources().getDrawable(R.anim.progress_bar_anim);
					// Stays locked until loginStateReceiver reports an outcome or onPause unlocks
					// the inputs.
					setInputsLocked(true);
				} else
					showLoginError(ret);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so the dialog does not outlive its window.
		if (dialog != null) dialog.dismiss();
		super.onDestroy();
		_instance = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration at the end of onResume, so results are only handled while
		// the activity is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginStateReceiver);
		// A result sent while paused is not received, so the inputs are unlocked here.
		setInputsLocked(false);
		unbindProfileService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// bindProfileService drops any earlier binding first, so repeated resumes keep a single
		// connection.
		bindProfileService();

		// The loading flag is cleared on pause, so the inputs come back unlocked and a new
		// login can be started.
		if (loading) {
			getResources().getDrawable(R.anim.progress_bar_anim);
		}
		setInputsLocked(loading);

		// Refills the fields from the saved credentials on every resume, replacing whatever was
		// typed before the pause.
		emailField.setText(DateUtil.readEmailID(context));
		passwordField.setText(DateUtil.readEmailPassword(context));
		emailField.requestFocus();
		LocalBroadcastManager.getInstance(this).registerReceiver(loginStateReceiver, createLoginStateFilter());
	}

	/************** 登录 *****************************************************/
	private BroadcastReceiver loginStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (action.equals("com.dorsavik.android.orbit.proximity.BROADCAST_LOGIN_STATE")) {
				// A missing extra yields -200, which the code below treats the same as a "network
				// not connected" report.
				final int commandState = intent.getIntExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_STATE", -200);
				String message = intent.getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_MSG");
				// 登录成功 去 主界面。
				if (commandState == 0) {
					navigateAfterLogin();
				} else {
					// Code 104 also shows the message in a dialog. Because 104 matches none of the
					// checks below, it then runs the final else branch as well.
					if (commandState == 104)
					{
						showMessageDialog(message, R.string.ok);
						setInputsLocked(false);
						showErrorMessage(message);
						DateUtil.saveEmailInfo(NetSignInActivity.this.context, email, "");
					}

					// Besides resetting the screen, this branch tells the service to cancel the
					// pending login request.
					if (commandState == -200) {
						showResourceDialog(R.string.network_not_connected, R.string.ok);
						setInputsLocked(false);
						showErrorMessage(message);
						DateUtil.saveEmailInfo(NetSignInActivity.this.context, email, "");

						if (profileService != null)
							profileService.Command2_PostEmailLogIn_Cancel();
					} else if (commandState == -100) {
						setInputsLocked(false);
						navigateAfterLogin();
					} else if (commandState == -101) {
						setInputsLocked(false);
						showErrorMessage(message);
						// Saving with an empty password keeps the email for the next prefill but
						// clears the stored password.
						DateUtil.saveEmailInfo(NetSignInActivity.this.context, email, "");
					} else {
						setInputsLocked(false);
						showErrorMessage(message);
						DateUtil.saveEmailInfo(NetSignInActivity.this.context, email, "");
					}
				}
			}
		}

	};
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The cast requires the binder to be the service's LocalBinder, which holds when the
			// service runs in this process.
			final BleProfileService.LocalBinder binder = (BleProfileService.LocalBinder) service;
			profileService = binder.getService();
			profileService.setSelectIndex(-2);
			// Tells the service this activity is current; unbindProfileService sends false before
			// dropping the reference.
			profileService.setCurrActivity(true);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Nulling the reference makes the sign-in handler return early until the service
			// reconnects.
			profileService = null;
		}
	};
	/*********************************************************************************/

	/**
	 * 标准的txt对话框。
	 * 
	 * @param msgID
	 *            : 消息
	 * @param yes
	 *            : 确认
	 */
	private void showResourceDialog(final int msgID, final int yes) {
		// Any dialog already showing is dismissed and replaced, so the field only ever holds the
		// latest dialog. Its single button just closes it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new SelfNoTitleSingleButtonDialog(context);
		dialog.setMessage(msgID);
		dialog.setYesOnclickListener(yes, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 标准的String对话框。
	 * @param msg
	 *            : 消息
	 * @param yes
	 *            : 确认
	 */
	private void showMessageDialog(final String msg, final int yes) {
		// Same flow as showResourceDialog, but takes literal text, such as the server message for
		// code 104.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new SelfNoTitleSingleButtonDialog(context);
		dialog.setMessage(msg);
		dialog.setYesOnclickListener(yes, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Matches only the login-state action, which is the one action the receiver handles.
	 */
	private static IntentFilter createLoginStateFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_LOGIN_STATE");
		return filter;
	}

	/**
	 * The service is told while its reference is set; the binding is undone whenever one is
	 * held, also one that has not connected yet.
	 */
	private void unbindProfileService() {
		if (profileService != null) {
			profileService.setCurrActivity(false);
			profileService = null;
		}
		if (serviceBound) {
			// Guarded by serviceBound, because unbindService throws IllegalArgumentException for a
			// connection that is not bound.
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	// 点击事件
	public void onClick(View v) {
		signInButton.getText().toString().trim();
		switch (v.getId()) {
		case R.id.button_signin: 		//登录 - 去主界面
			// Login goes through the handler instead of a direct call, which defers it until after
			// the current click event.
			handler.sendEmptyMessage(0);
			break;
		case R.id.button_forgotpassword:  // 忘记密码
			Intent forgotpasswordintent = new Intent();
			forgotpasswordintent.setClass(context, NetForgotpasswordActivity.class);
			startActivity(forgotpasswordintent);
			// Hides the inline message so it is gone when the user returns from the
			// forgot-password screen.
			showLoginError(0);
			break;
		case R.id.button_signin_back:   // 去创建新帐号
			// Opens the other login screen and finishes this one, so Back does not return here.
			Intent NetSignUpintent = new Intent( context, NetFaceBookLogInActivity.class);
			startActivity(NetSignUpintent);
			finish();
			break;
		}

	}

	private SpannableString buildForgotPasswordText() {
		String text = getResources().getString(R.string.loading_forgotpassword);
		SpannableString spannableString = new SpannableString(text);
		// The span covers the whole string; for an empty string it covers 0 to 0.
		spannableString.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}

	/**
	 * Posts to the UI thread so it can be called from any thread. For -3 to -5 it refills both
	 * fields with the values captured at submit. Code 0 and unlisted codes make the message
	 * INVISIBLE, which keeps its layout space.
	 */
	private void showLoginError(final int commandState) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (commandState) {
					case -1: // 网络未连接
						messageView.setTextColor(getResources().getColor(R.color.prox_red));
						messageView.setVisibility(View.VISIBLE);
						messageView.setText(getResources().getString(R.string.network_not_connected));
						break;
					case -2: // email输入为空
						messageView.setTextColor(getResources().getColor(R.color.prox_red));
						messageView.setVisibility(View.VISIBLE);
						messageView.setText(getResources().getString(R.string.email_empty));
						break;
					case -3: // email格式不正确
						emailField.setText(email);
						passwordField.setText(password);
						messageView.setTextColor(getResources().getColor(R.color.prox_red));
						messageView.setVisibility(View.VISIBLE);
						messageView.setText(getResources().getString(R.string.email_format_incorrect));
						break;
					case -4: // 密码为空
						emailField.setText(email);
						passwordField.setText(password);
						messageView.setTextColor(getResources().getColor(R.color.prox_red));
						messageView.setVisibility(View.VISIBLE);
						messageView.setText(getResources().getString(R.string.password_empty));
						break;
					case -5: // 密码小于6
						emailField.setText(email);
						passwordField.setText(password);
						messageView.setTextColor(getResources().getColor(R.color.prox_red));
						messageView.setVisibility(View.VISIBLE);
						messageView.setText(getResources().getString(R.string.password_less_length));
						break;
					case -100: // 邮箱没有验证
						emailField.setText(email);
						messageView.setTextColor(getResources().getColor(R.color.prox_red));
						messageView.setVisibility(View.VISIBLE);
						messageView.setText(getResources().getString(R.string.please_verify_youremail));
						break;
					case -101: // 邮箱被锁定
						emailField.setText(email);
						messageView.setTextColor(getResources().getColor(R.color.prox_red));
						messageView.setVisibility(View.VISIBLE);
						messageView.setText(getResources().getString(R.string.youremail_locked));
						break;
					case -102: // 请先验证有效邮箱！
						emailField.setText(email);
						messageView.setTextColor(getResources().getColor(R.color.prox_red));
						messageView.setVisibility(View.VISIBLE);
						messageView.setText(getResources().getString(R.string.please_verify_youremail_firstinfo));
						break;
					case -103: // 获取设备列表失败
						messageView.setTextColor(getResources().getColor(R.color.prox_red));
						messageView.setVisibility(View.VISIBLE);
						messageView.setText(getResources().getString(R.string.email_getdeviceslist_error));
						break;
					default:
						messageView.setVisibility(View.INVISIBLE);
						break;
				}
			}
		});
	}

	/**
	 * Uses the same red inline style as showLoginError, but with the server's text as given.
	 */
	private void showErrorMessage(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messageView.setTextColor(getResources().getColor(R.color.prox_red));
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(message);
			}
		});
	}

	/**
	 * True locks the inputs and sets loading, false unlocks them.
	 */
	private void setInputsLocked(final boolean locked) {
		if (locked) {
			loading = true;
			signInButton.setClickable(false);
			signInBackButton.setClickable(false);
			emailField.setClickable(false);
			passwordField.setClickable(false);
		} else {
			loading = false;
			signInButton.setClickable(true);
			signInBackButton.setClickable(true);
			passwordField.setClickable(true);
			emailField.setClickable(true);
		}
	}

	/**
	 * The service is started as well as bound, and serviceBound records whether bindService
	 * accepted the request.
	 */
	private void bindProfileService() {
		// Drops any earlier binding, so resuming does not stack a second connection.
		unbindProfileService();
		final Intent intent = new Intent();
		intent.putExtra("buttonType", -1);
		intent.setClass(context, BleProfileService.class);
		startLocalService(context, intent);
		serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * 登录完成去主界面，权限界面。
	 */
	private void navigateAfterLogin() {
		// Clears the "DoubleKey Update" flag in this preferences file after every successful
		// login.
		SharedPreferences sp = getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("DoubleKey Update", false);
		editor.apply();
		Intent intent = new Intent();
		// The permission flag picks the next screen: the main screen if it is set, otherwise the
		// permission screen. Both receive the same email, password and login flag.
		if (SharedPreferencesHelper.getInstance().getPermissionFlag()) {
			intent.setClass(context, NetMainActivity.class);
			intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL", email);
			intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD", password);
			intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_FLAG", true);
		} else {
			intent.setClass(context, NBPermissionActivity.class);
			intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL", email);
			intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD", password);
			intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_FLAG", true);
		}
		// Saving both values lets the next onResume prefill the fields with them.
		DateUtil.saveEmailInfo(context, email, password);

		startActivity(intent); // 页面跳转。
		// Finishing keeps this screen off the back stack once login has succeeded.
		finish();
	}
}
