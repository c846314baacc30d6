/*
 * Lets the user edit an alert message and hands the trimmed text back to the caller as the
 * "message" result extra. onCreate binds the views and click listeners in initViews before
 * initData fills them from the "action" and "data" extras, since initData writes into titleView
 * and messageEdit.
 */
package com.dorsavik.android.orbit.activity_net.protect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.BaseActivity;
import com.dorsavik.android.orbit.ui.RegularEditText;
import com.dorsavik.android.orbit.ui.RegularTextView;

public class EditAlertMessageActivity extends BaseActivity implements View.OnClickListener
{

    private ImageView backButton;
    private RegularEditText messageEdit;
    private RegularTextView saveButton;
    private RegularTextView titleView;


    private void initData()
    {
        String title  = getIntent().getStringExtra("action");
        String data = getIntent().getStringExtra("data");

       // The action extra is substituted into the protect_30 format string to build the title.
       titleView.setText(String.format(getString(R.string.protect_30),title));

       messageEdit.setText(data);

        // Places the cursor after the last character of the prefilled text, or at 0 when the text
        // is empty.
        messageEdit.setSelection(messageEdit.getText().length());
    }


    private void initViews()
    {
        setActionBarColor(R.color.colorSettinsSafeZooBackground);
        backButton = findViewById(R.id.iv_back);
        saveButton = findViewById(R.id.tv_save);
        titleView = findViewById(R.id.tv_title);
        messageEdit = findViewById(R.id.et_message);


        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }


    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_edit_alert_message);
        initViews();
        initData();
    }


    @Override
    public void onClick(View v)
    {
        // The back and save buttons both return RESULT_OK with the current text.
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_save:
                Intent intent = new Intent();
                intent.putExtra("message", messageEdit.getText().toString().trim());
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

}
