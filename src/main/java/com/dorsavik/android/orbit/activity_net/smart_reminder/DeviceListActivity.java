/*
 * Lists recorded Bluetooth LE connections so the user can pick one, returning it as the "bean"
 * extra. initViews wires the list and back button, then initData reads the "mac" extra, attaches a
 * SmartDeviceListAdapter over the still empty devices list and starts loadRecords. loadRecords
 * reads the records from BleConnectedRecordDBManager on a worker thread and applies them on the UI
 * thread, preselecting the entry whose address matches mac.
 */
package com.dorsavik.android.orbit.activity_net.smart_reminder;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.BaseActivity;
import com.dorsavik.android.orbit.adapter.SmartDeviceListAdapter;
import com.dorsavik.android.orbit.database.BleConnectedRecordDBManager;
import com.dorsavik.android.orbit.domain.BleConnStateData;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends BaseActivity
{

    /**
     * Address passed in as the "mac" extra; used only to preselect the matching record after
     * loading.
     */
    private String mac;


    private List<BleConnStateData> devices = new ArrayList<>();
    private ImageView backButton;
    private ListView deviceList;
    private SmartDeviceListAdapter adapter;


    private void loadRecords()
    {
        // The database is opened, queried and closed on a background thread, and the result is
        // handed to the UI thread because the adapter and devices are only touched there.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                BleConnectedRecordDBManager.getInstance().openDatabase();
                final List<BleConnStateData> records = BleConnectedRecordDBManager.getInstance().getRecordList();
                BleConnectedRecordDBManager.getInstance().closeDatabase();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // devices is replaced rather than filled so the click handlers index the
                        // same list the adapter now shows; a null result leaves devices null,
                        // which the back handler checks.
                        devices = records;
                        adapter.notifyData(devices);
                        // With no mac or no records nothing is preselected; otherwise the first
                        // record whose address equals mac is chosen, so a match at index 2 calls
                        // choose(2).
                        if (TextUtils.isEmpty(mac) || records == null) {
                            return;
                        }
                        for (int i = 0; i < records.size(); i++) {
                            if (mac.equals(records.get(i).getAddress())) {
                                adapter.choose(i);
                                break;
                            }
                        }
                    }
                });
            }
        }).start();

    }


    private void initData()
    {
        mac = getIntent().getStringExtra("mac");
        adapter = new SmartDeviceListAdapter(activity, devices);
        deviceList.setAdapter(adapter);
        loadRecords();
    }


    private void initViews()
    {
        setActionBarColor(R.color.colorSettinsSafeZooBackground);
        backButton = findViewById(R.id.iv_back);
        deviceList = findViewById(R.id.lv_device);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The tapped row is marked chosen before the result is built, so getChosenPosition
                // returns that same position.
                adapter.choose(position);
                Intent intent = new Intent();
                intent.putExtra("bean", devices.get(adapter.getChosenPosition()));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Backing out of an empty list cancels. Otherwise the currently chosen device is
                // returned, which relies on getChosenPosition being a valid index.
                if (devices == null || devices.size() <= 0) {
                    setResult(RESULT_CANCELED);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("bean", devices.get(adapter.getChosenPosition()));
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });

    }


    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_device_list);
        initViews();
        initData();

    }

}
