/*
 * Shows the stored smart reminders in a list and opens the reminder editor to add a new reminder
 * or change an existing one. When the editor returns OK, it reloads the list and posts the
 * returned reminder on the default EventBus. onCreate sets the layout, runs initViews to wire the
 * footer, row, edit-toggle and back clicks, then runs initList to load every reminder from the DAO
 * into the adapter. Both the add path and the update path use request code 1003, so
 * onActivityResult handles them the same way.
 */
package com.dorsavik.android.orbit.activity_net.smart_reminder;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.BaseActivity;
import com.dorsavik.android.orbit.adapter.SmartListAdapter;
import com.dorsavik.android.orbit.model.SmartReminderBean;
import com.dorsavik.android.orbit.model.SmartReminderDao;
import com.dorsavik.android.orbit.ui.RegularTextView;
import com.dorsavik.android.orbit.utility.MessageEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 *   智能提醒
 */
public class SmartReminderListActivity extends BaseActivity {
    private RegularTextView editView;
    private ImageView backView;
    private ListView listView;

    private SmartListAdapter listAdapter;

    private SmartReminderDao reminderDao;
    private LocationManager locationManager;
    /**
     * Replaced wholesale by queryForAll in initList and after each OK result. Row clicks index
     * into it, so it must stay the same list the adapter shows.
     */
    private List<SmartReminderBean> reminders = new ArrayList<>();


    /**
     * Wraps the reminder in a MessageEvent tagged "EVENT_SMART_ALERT_ADD" and posts it on the
     * default EventBus. It is used after both adding and editing a reminder.
     */
    private void postSmartAlertAdd(SmartReminderBean bean) {
        MessageEvent messageEvent = new MessageEvent();
        messageEvent.setRequest("EVENT_SMART_ALERT_ADD");
        messageEvent.setData(bean);
        EventBus.getDefault().post(messageEvent);
    }

    private void initList() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        reminderDao = new SmartReminderDao(activity);
        // Loads every stored reminder, and the adapter receives this same list reference.
        reminders = reminderDao.queryForAll();
        listAdapter = new SmartListAdapter(activity, reminders);
        listView.setAdapter(listAdapter);
    }

    private void initViews() {
        setActionBarColor(R.color.colorSettinsSafeZooBackground);

        editView = findViewById(R.id.tv_edit);
        backView = findViewById(R.id.iv_back);

        listView = findViewById(R.id.lv_sm);
        // The footer is an extra row after the reminders. Tapping it opens the editor with no
        // "bean" extra, which is the path for creating a reminder.
        View footerView = LayoutInflater.from(activity).inflate(R.layout.list_item_smart_reminder_2, null);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentAdd = new Intent(activity, SmartReminderActivity.class);
                startActivityForResult(intentAdd, 1003);
            }
        });

        // The footer is added here, before initList sets the adapter. The ListView places it after
        // all adapter rows.
        listView.addFooterView(footerView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intentUpdate = new Intent(activity, SmartReminderActivity.class);
                // The tapped reminder goes to the editor as a Serializable extra under "bean". The
                // position indexes reminders directly, which lines up with the rows because the
                // only extra row is the footer after them.
                intentUpdate.putExtra("bean", (Serializable) reminders.get(position));
                startActivityForResult(intentUpdate, 1003);
            }
        });


        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the adapter's edit mode.
                if (listAdapter.getEditable()) {
                    listAdapter.setEditable(false);
                } else {
                    listAdapter.setEditable(true);
                }
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only editor results with RESULT_OK are handled. A cancelled editor leaves the list
        // unchanged and posts no event.
        if (requestCode == 1003 && resultCode == RESULT_OK) {
            // Re-queries the DAO instead of patching the list, so adds and edits show the same
            // way. reminders is reassigned so later row clicks read the fresh data.
            reminders = reminderDao.queryForAll();
            listAdapter.notifyData(reminders);

            // The editor is expected to return the saved reminder as a Serializable extra under
            // "bean", and that reminder is then broadcast.
            SmartReminderBean bean = (SmartReminderBean)data.getSerializableExtra("bean");
            postSmartAlertAdd(bean);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_smart_reminder_list);
        // initViews must run before initList, because initList sets the adapter on the listView
        // that initViews finds.
        initViews();
        initList();
    }
}
