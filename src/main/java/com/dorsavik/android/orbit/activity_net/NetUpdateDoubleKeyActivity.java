/*
 * Shows a screen with a partly bolded instruction and an animated GIF. Its OK button acts only
 * once BleProfileService is bound. It sends the service the double-key update command, opens the
 * main screen with the saved email and password for automatic login, then finishes. The service is
 * started and bound in onResume and unbound in onPause, so profileService is null before the
 * connection completes and after a pause. While it is null, OK does nothing.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.utility.DateUtil;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class NetUpdateDoubleKeyActivity extends BaseActivity {
    private Context context;
    private BleProfileService profileService;
    /**
     * Records bindService's return so unbindProfileService only unbinds a binding that was
     * accepted.
     */
    private boolean serviceBound;
    protected static final String TAG = "NetUpdateDoubleKeyActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updatedoublekey);
        setActionBarColor();
        context = NetUpdateDoubleKeyActivity.this;
        TextView findphone = findViewById(R.id.doublekey_msg_1);
        findphone.setText(buildFindPhoneText());
        Button ok = findViewById(R.id.doublekey_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping before the service connects is ignored, and the screen stays up.
                if(profileService == null)
                    return;
                profileService.Command31_UpDateDoubleKeyPressFlag();
                // The credentials come from storage, not from this screen, and are passed on with
                // the autologin extra.
                String netEmailID = DateUtil.readEmailID(context);
                String netEmailPassword = DateUtil.readEmailPassword(context);
                Intent intent = new Intent(context, NetMainActivity.class);	//去主界面
                intent.putExtra("szeureka_blefirst_start", false);			//蓝牙第一次运行
                intent.putExtra("autologin", true);							//自动登录
                intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL", netEmailID);			// 邮箱地址/id
                intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD", netEmailPassword);	//邮箱密码
                startActivity(intent);				//跳转页面
                finish();
            }
        });

        GifImageView imageView = findViewById(R.id.gif1);
        try {
            GifDrawable gifDrawable = new GifDrawable(getResources(), R.drawable.appflash);
            // Sets the number of times the animation replays.
            gifDrawable.setLoopCount(100);
            imageView.setImageDrawable(gifDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Bolds the first occurrence of each of the two substrings within the message. If a substring
     * is missing, indexOf gives -1, and setSpan then throws for the negative start.
     */
    private SpannableString buildFindPhoneText() {
        String contentString = getResources().getString(R.string.find_your_phone_msg);
        String subString1 = getResources().getString(R.string.find_your_phone_submsg_1);
        String subString2 = getResources().getString(R.string.find_your_phone_submsg_2);

        final SpannableString highlightSpan = new SpannableString(contentString);

        int i = contentString.indexOf(subString1);
        int l = subString1.length();
        highlightSpan.setSpan(new StyleSpan(Typeface.BOLD), i, i + l, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        i = contentString.indexOf(subString2);
        l = subString2.length();
        highlightSpan.setSpan(new StyleSpan(Typeface.BOLD), i, i + l, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return highlightSpan;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops any earlier binding first, so a second resume without a pause does not leave two
        // bindings.
        unbindProfileService();
        final Intent service = new Intent(this, BleProfileService.class);
        service.putExtra("buttonType", -1);
        // Starting the service as well keeps it running after this screen unbinds in onPause.
        startService(service);
        serviceBound = bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindProfileService();
    }

    /**
     * Unbinds from the Profile Service.
     */
    private void unbindProfileService() {
        // Guarded by the bound flag, so an unbind when no bind is held is a no-op.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // The reference is cleared even when no bind was held, so OK stays inert until the next
        // connection.
        profileService = null;
    }
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final BleProfileService.LocalBinder binder = (BleProfileService.LocalBinder) service;
            // Only the reference is stored; this screen sends no other state to the service on
            // connect.
            profileService = binder.getService();
        }
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            profileService = null;
        }
    };
}
