/*
 * Keeps SafeZoneLocationBean rows in the shared ObjectBox store. Add and update both call put, and
 * delete removes the row with the bean's id. Two lookups read zones back, one by primary key and
 * one listing every zone for a device mac, compared without regard to case. Each lookup builds a
 * query, runs find and closes the query before using the result.
 */
package com.dorsavik.android.orbit.model;

import android.content.Context;

import com.dorsavik.android.orbit.application.MyApplication;

import io.objectbox.Box;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.List;

public class SafeZoneLocationDao {
    private Context mContext;
    private Box<SafeZoneLocationBean> childBox;

    public SafeZoneLocationDao(Context ctx) {
        mContext = ctx;
        childBox = MyApplication.getInstance().getBoxStore().boxFor(SafeZoneLocationBean.class);
    }

    // 添加
    public void add(SafeZoneLocationBean warnMsg) {
        childBox.put(warnMsg);
    }

    // 删除
    public void delete(SafeZoneLocationBean warnMsg) {
        childBox.remove(warnMsg);
    }

    /**
     * 通过主键ID 查询安全区域
     */
    public SafeZoneLocationBean queryById(long id){
        // Returns null when no row has this id; otherwise it returns the single matching zone.
        Query<SafeZoneLocationBean> query = childBox.query().equal(SafeZoneLocationBean_.id, id).build();
        List<SafeZoneLocationBean> list = query.find();
        query.close();
        if (list != null && list.size() > 0) {
            return list.get(0);
        }else {
            return null;
        }
    }
    // 查询设备mac对应的所有安全区域
    public List<SafeZoneLocationBean> queryForAll( String mac) {
        // Unlike queryById, this returns the list from find as it is, with no mapping to null. A
        // mac stored as "AB12" matches a lookup for "ab12".
        Query<SafeZoneLocationBean> query = childBox.query()
                .equal(SafeZoneLocationBean_.mac, mac, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build();
        List<SafeZoneLocationBean> zones = query.find();
        query.close();
        return zones;
    }


    // 更新
    public void update(SafeZoneLocationBean warnMsg) {
        // This is the same put as add: an id of 0 inserts a row, and any other id overwrites that
        // row.
        childBox.put(warnMsg);
    }
}
