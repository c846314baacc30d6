package com.dorsavik.android.orbit.activity_net;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;

/**
 * Opened by NetConnectingActivity after repeated failures to connect a new device. Shows tips for
 * the product type in EXTRA_PRODUTTYPE; "try again" closes this screen, back to the connecting
 * screen, which is ready to search again.
 */
public class NetConnectingTroubleActivity extends BaseActivity {
    protected static final String TAG = "NetConnectingTroubleActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netconnecting_trouble);
        setActionBarColor();
        String productType = getIntent().getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE");
        TextView titleText = findViewById(R.id.netconnectingtrouble_title);
        titleText.setText(getResources().getString(R.string.troubleconnect_title, productType));
        Button tryAgain = findViewById(R.id.netconnectingtrouble_tryagain);
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
