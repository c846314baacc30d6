/*
 * Stores and fetches SmartReminderLocationBean records in an ObjectBox box taken from the
 * application-wide BoxStore when the object is built. Adding, updating and deleting hand the bean
 * straight to the box. The two queries each build a query, run it once and close it. queryForAll
 * limits results to the username read through DateUtil.readEmailID from the context kept at
 * construction.
 */
package com.dorsavik.android.orbit.model;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.utility.DateUtil;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.List;

public class SmartReminderLocationDao {
    private Context mContext;
    private Box<SmartReminderLocationBean> childBox;

    public SmartReminderLocationDao(Context context){
        mContext = context;
        BoxStore boxStore = MyApplication.getInstance().getBoxStore();
        childBox = boxStore.boxFor(SmartReminderLocationBean.class);
    }

    public void add(SmartReminderLocationBean bean){
        // ObjectBox put inserts when the bean's id is 0 and otherwise replaces the stored record
        // with that id, so add and update behave the same.
        childBox.put(bean);
    }

    public void delete(SmartReminderLocationBean bean){
        childBox.remove(bean);
    }

    public SmartReminderLocationBean queryById(long id){
        Query<SmartReminderLocationBean> query = childBox.query().equal(SmartReminderLocationBean_.id,id).build();
        List<SmartReminderLocationBean> resultList = query.find();
        // The query is closed right after find to release its native resources, because it is
        // rebuilt on every call.
        query.close();
        // An id matches at most one record, so the first element is the result; an unknown id
        // yields null.
        if(resultList!=null&&resultList.size()>0){
            return resultList.get(0);
        }
        return null;
    }

    public List<SmartReminderLocationBean> queryForAll(){
        String username = DateUtil.readEmailID(mContext);
        if(TextUtils.isEmpty(username)){
            // With no stored username this returns null rather than an empty list, so callers must
            // check for null.
            return null;
        }
        // The case-insensitive match treats usernames differing only in letter case as the same
        // user.
        Query<SmartReminderLocationBean> query = childBox.query().equal(SmartReminderLocationBean_.username,username, QueryBuilder.StringOrder.CASE_INSENSITIVE).build();
        List<SmartReminderLocationBean> userLists = query.find();
        query.close();
        return userLists;
    }

    public void update(SmartReminderLocationBean bean){
        childBox.put(bean);
    }
}
