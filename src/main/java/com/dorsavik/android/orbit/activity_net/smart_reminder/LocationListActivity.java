/*
 * Lists saved smart-reminder locations from SmartReminderLocationDao for the user to pick,
 * returning the chosen one as the "bean" extra. A footer row opens LocationMapActivity for a
 * result, and a successful result reloads the list from the same dao. onCreate calls initViews
 * before loadLocations, so the footer is added before the adapter is set and the dao that
 * onActivityResult reuses is created once the views exist. The edit button toggles the adapter's
 * editable mode.
 */
package com.dorsavik.android.orbit.activity_net.smart_reminder;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.BaseActivity;
import com.dorsavik.android.orbit.adapter.SmartLocationListAdapter;
import com.dorsavik.android.orbit.model.SmartReminderLocationBean;
import com.dorsavik.android.orbit.model.SmartReminderLocationDao;
import com.dorsavik.android.orbit.ui.RegularTextView;

import java.util.ArrayList;
import java.util.List;

public class LocationListActivity extends BaseActivity
{


    /**
     * Request code for the map screen; onActivityResult only reloads when it sees this code
     * together with RESULT_OK.
     */
    public static final int REQUEST_LOCATION_MAP = 1005;

    private ImageView backButton;
    private RegularTextView editButton;
    private ListView listView;

    private List<SmartReminderLocationBean> locations = new ArrayList<>();
    private SmartLocationListAdapter adapter;

    private SmartReminderLocationDao dao;


    private void loadLocations()
    {
         dao = new SmartReminderLocationDao(activity);
        // -10086 is the fallback when no "id" extra is present, and the check below treats it as
        // no preselection.
        long chooseId = getIntent().getLongExtra("id",-10086);
        locations = dao.queryForAll();
        adapter = new SmartLocationListAdapter(activity, locations);
        listView.setAdapter(adapter);
        // Otherwise the first location whose id equals chooseId is chosen; if none match, choose
        // is not called here.
        if (chooseId == -10086 || locations == null) {
            return;
        }
        for (int i = 0; i < locations.size(); i++) {
            if (chooseId == locations.get(i).id) {
                adapter.choose(i);
                break;
            }
        }
    }


    private void initViews()
    {
        setActionBarColor(R.color.colorSettinsSafeZooBackground);
        backButton = findViewById(R.id.iv_back);
        editButton = findViewById(R.id.tv_edit);
        listView = findViewById(R.id.lv_sm);

        View view = LayoutInflater.from(activity).inflate(R.layout.list_item_smart_location_2, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(activity, LocationMapActivity.class);
                startActivityForResult(intent, REQUEST_LOCATION_MAP);
            }
        });
        // Added while the list has no adapter yet, since loadLocations sets it later in onCreate.
        listView.addFooterView(view);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (locations == null || locations.size() <= 0) {
                    setResult(RESULT_CANCELED);
                } else {
                    Intent intent = new Intent();
                    // Returns the chosen location, which relies on getChosenPosition being within the
                    // bounds of locations.
                    intent.putExtra("bean", locations.get(adapter.getChosenPosition()));
                    setResult(RESULT_OK, intent);

                }
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Marking the row first makes getChosenPosition return the tapped position when
                // the result is built.
                adapter.choose(position);
                Intent intent = new Intent();
                intent.putExtra("bean", locations.get(adapter.getChosenPosition()));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Flips the adapter between editable and normal mode on each tap.
                if (adapter.getEditable()) {
                    adapter.setEditable(false);
                } else {
                    adapter.setEditable(true);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);


        if(requestCode == REQUEST_LOCATION_MAP  && resultCode == RESULT_OK){

            // Replaces locations so item clicks and the back button index the refreshed list the
            // adapter shows.
            locations = dao.queryForAll();
            adapter.notifyData(locations);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_list);
        initViews();
        loadLocations();
    }

}
