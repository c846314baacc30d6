/*
 * Product picker that sends each tapped view to NetConnectingActivity with a product-type string
 * naming the chosen device kind. Each product has several clickable views (item, icon, button,
 * layout) that share one case. The shop views open a web page before any check. Every other tap,
 * including the back views, first needs Bluetooth to be on; otherwise a single-button dialog asks
 * the user to turn it on. A static _instance points at the live activity from onCreate until
 * onDestroy.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;

public class NetSelectProductActivity extends BaseActivity {

    protected static final String TAG = "NetSelectProduct";

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no picker is alive.
     */
    public static NetSelectProductActivity _instance;

    private Context context;

    /**
     * Kept so an earlier Bluetooth prompt can be closed before a new one appears, and so onDestroy
     * can close it.
     */
    private SelfNoTitleSingleButtonDialog bleDialog;

    /**
     * The shop ids are handled before the Bluetooth check, so the store page opens even when
     * Bluetooth is off.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pt_buypt_button:
            case R.id.pt_buypt_layout:
                Uri product_uri = Uri.parse("https://www.shop.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, product_uri);
                startActivity(intent);
                return;
        }
        // Every remaining id, back included, stops here while Bluetooth is off; a back tap then
        // only shows the dialog.
        if (!MyApplication.isBLEEnabled()) {
            // Closing a dialog that is still showing keeps at most one on screen.
            if (bleDialog != null && bleDialog.isShowing())
                bleDialog.dismiss();

            String bleMsg = getResources().getString(R.string.please_open_bleuttoth);
            bleDialog = new SelfNoTitleSingleButtonDialog(context);
            bleDialog.setMessage(bleMsg);
            bleDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                @Override
                public void onYesClick() {
                    bleDialog.dismiss();
                }
            });
            bleDialog.show();
            return;
        }
        // Built once before the switch; the product cases differ only in the product-type extra
        // they add.
        Intent netConnecting = new Intent(context, NetConnectingActivity.class);
        switch (v.getId()) {
            // Back reaches this point only when Bluetooth is on, because of the early return
            // above.
            case R.id.pt_netselectpt_back:
            case R.id.pt_netselectpt_layout:
                NetSelectProductActivity.this.finish();
                break;

            case R.id.pt_card:
            case R.id.pt_card_button:
            case R.id.pt_card_icon:
            case R.id.pt_card_layout:
                netConnecting.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE", "Card");
                startActivity(netConnecting);
                break;

            case R.id.pt_keyfinder:
            case R.id.pt_keyfinder_icon:
            case R.id.pt_keyfinder_button:
            case R.id.pt_keyfinder_layout:
                netConnecting.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE", "Key");
                startActivity(netConnecting);
                break;
            case R.id.pt_stctracker:
            case R.id.pt_stctracker_button:
            case R.id.pt_stctracker_icon:
            case R.id.pt_stctracker_layout:
                netConnecting.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE", "STC Tracker");
                startActivity(netConnecting);
                break;
            case R.id.pt_wallet:
            case R.id.pt_wallet_button:
            case R.id.pt_wallet_icon:
            case R.id.pt_wallet_layout:
                netConnecting.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE", "Wallet");
                startActivity(netConnecting);
                break;
            case R.id.pt_glasses:
            case R.id.pt_glasses_icon:
            case R.id.pt_glasses_button:
            case R.id.pt_glasses_layout:
                netConnecting.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE", "Glasses");
                startActivity(netConnecting);
                break;
            case R.id.pt_stickon:
            case R.id.pt_stickon_icon:
            case R.id.pt_stickon_button:
            case R.id.pt_stickon_layout:
                netConnecting.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE", "Stick-On");
                startActivity(netConnecting);
                break;
            case R.id.pt_powerbank:
            case R.id.pt_powerbank_icon:
            case R.id.pt_powerbank_button:
            case R.id.pt_powerbank_layout:
                netConnecting.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE", "PowerBank");
                startActivity(netConnecting);
                break;
            case R.id.pt_stdupontlighter:
            case R.id.pt_stdupontlighter_icon:
            case R.id.pt_stdupontlighter_button:
            case R.id.pt_stdupontlighter_layout:
                netConnecting.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE", "Lighter");
                startActivity(netConnecting);
                break;
            case R.id.pt_renault:
            case R.id.pt_renault_icon:
            case R.id.pt_renault_button:
            case R.id.pt_renault_layout:
                netConnecting.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE", "Renault Finder");
                startActivity(netConnecting);
                break;
            case R.id.pt_protect:
            case R.id.pt_protect_icon:
            case R.id.pt_protect_button:
            case R.id.pt_protect_layout:
                netConnecting.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_PRODUTTYPE", "Protect");
                startActivity(netConnecting);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netselect_producttype);
        setActionBarColor();
        context = this;
        _instance = this;
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed before the window goes away, and _instance is cleared only after
        // super.onDestroy returns.
        if (bleDialog != null) bleDialog.dismiss();
        super.onDestroy();
        _instance = null;
    }

}
