/*
 * Edits a smart reminder by letting the user pick a location from LocationListActivity (request
 * 1001) and a device from DeviceListActivity (request 1002), then saving it. The reminder bean may
 * arrive in the "bean" extra; otherwise it is created on the first pick. Each pick copies fields
 * from the returned object into the bean and shows its name. Save checks the shown texts, passes
 * the bean to the DAO and returns it in the "bean" extra.
 */
package com.dorsavik.android.orbit.activity_net.smart_reminder;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.BaseActivity;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.model.SmartReminderBean;
import com.dorsavik.android.orbit.model.SmartReminderDao;
import com.dorsavik.android.orbit.model.SmartReminderLocationBean;
import com.dorsavik.android.orbit.ui.RegularTextView;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.utility.DateUtil;

public class SmartReminderActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private RegularTextView locationText;
    private RegularTextView deviceText;
    private RelativeLayout locationLayout;
    private RelativeLayout deviceLayout;
    private RegularTextView saveButton;
    private SmartReminderDao reminderDao;
    private SmartReminderBean reminderBean;
    /**
     * Replaced by each new error; set to null when its button is pressed, and dismissed in
     * onDestroy if still set.
     */
    private SelfNoTitleSingleButtonDialog errorDialog;

    @Override
    protected void onDestroy() {
        if (errorDialog != null) errorDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_smart_reminder); // 设置页面布局

        initViews(); // 初始化视图
        initData(); // 初始化数据
    }

    private void initData() {
        reminderDao = new SmartReminderDao(activity); // 创建SmartReminderDao对象
        // Null when starting a new reminder; the labels then stay empty until picks are made.
        reminderBean = (SmartReminderBean) getIntent().getSerializableExtra("bean"); // 获取传递过来的SmartReminderBean
        if (reminderBean != null) { // 如果已经有保存好的SmartReminderBean
            deviceText.setText(reminderBean.deviceName); // 设置deviceText显示设备名称
            locationText.setText(reminderBean.loctionName); // 设置locationText显示位置名称
        }
    }

    private void initViews() {
        setActionBarColor(R.color.colorSettinsSafeZooBackground); // 设置Action Bar的颜色

        backButton = findViewById(R.id.iv_back); // 返回按钮
        locationText = findViewById(R.id.tv_location); // 位置文本框
        deviceText = findViewById(R.id.tv_device); // 设备文本框
        locationLayout = findViewById(R.id.rl_location); // 位置布局
        deviceLayout = findViewById(R.id.rl_device); // 设备布局
        saveButton = findViewById(R.id.tv_save); // 保存按钮

        backButton.setOnClickListener(this); // 设置返回按钮的点击事件监听器
        locationLayout.setOnClickListener(this); // 设置位置布局的点击事件监听器
        deviceLayout.setOnClickListener(this); // 设置设备布局的点击事件监听器
        saveButton.setOnClickListener(this); // 设置保存按钮的点击事件监听器
    }

    /**
     * Builds a new dialog on every call, so the field only tracks the latest one.
     */
    private void showErrorDialog(String message) {
        errorDialog = new SelfNoTitleSingleButtonDialog(activity); // 创建一个SelfNoTitleSingleButtonDialog对象
        errorDialog.setMessage(message); // 设置错误信息
        errorDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                errorDialog.dismiss(); // 点击确定按钮隐藏对话框
                errorDialog = null; // 释放对象
            }
        });
        errorDialog.show(); // 显示对话框
    }

    /**
     * Results count only with RESULT_OK. A location pick copies the id, name, point and radius,
     * and stores the value from DateUtil.readEmailID as username. A device pick copies the MAC
     * address and name. The label text set here is what the save check reads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 处理返回结果
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            SmartReminderLocationBean bean = (SmartReminderLocationBean) data.getSerializableExtra("bean");
            if (reminderBean == null) {
                reminderBean = new SmartReminderBean();
            }
            reminderBean.loctionName = bean.loctionName;
            reminderBean.locationid = bean.id;
            reminderBean.lat = bean.lat;
            reminderBean.lon = bean.lon;
            reminderBean.radius = bean.radius;
            reminderBean.username = DateUtil.readEmailID(activity);
            locationText.setText(reminderBean.loctionName);
        }

        if (requestCode == 1002 && resultCode == RESULT_OK) {
            BleConnStateData connStateData = data.getParcelableExtra("bean");
            if (reminderBean == null) {
                reminderBean = new SmartReminderBean();
            }
            reminderBean.deviceMac = connStateData.getAddress();
            reminderBean.deviceName = connStateData.getName();
            deviceText.setText(reminderBean.deviceName);
        }
    }

    @Override
    public void onClick(View v) {
        // 处理点击事件
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // Passes the current location id, or the device MAC below, to the list screen when a
            // bean exists.
            case R.id.rl_location:
                Intent locationIntent = new Intent(activity, LocationListActivity.class);
                if (reminderBean != null) {
                    locationIntent.putExtra("id", reminderBean.locationid);
                }
                this.startActivityForResult(locationIntent, 1001);
                break;
            case R.id.rl_device:
                Intent deviceIntent = new Intent(activity, DeviceListActivity.class);
                if (reminderBean != null) {
                    deviceIntent.putExtra("mac", reminderBean.deviceMac);
                }
                startActivityForResult(deviceIntent, 1002);
                break;
            // The check reads the labels, which are only ever set from the bean, so empty text
            // means that part was never chosen. By the time add runs, the bean is therefore
            // non-null.
            case R.id.tv_save:
                if (TextUtils.isEmpty(locationText.getText().toString())) {
                    showErrorDialog(getString(R.string.smart_reminder_17));
                    return;
                }

                if (TextUtils.isEmpty(deviceText.getText().toString())) {
                    showErrorDialog(getString(R.string.smart_reminder_18));
                    return;
                }

                // The saved bean goes back to the caller under the same "bean" key this screen
                // reads on entry.
                reminderDao.add(reminderBean);

                Intent intent = new Intent();
                intent.putExtra("bean", reminderBean);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
