/*
 * Keeps SmartReminderBean rows in the shared ObjectBox store. Add and update both call put, and
 * delete removes the row with the bean's id. The one lookup lists the reminders whose username
 * matches, without regard to case, the value DateUtil.readEmailID reads through the stored
 * context.
 */
package com.dorsavik.android.orbit.model;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.utility.DateUtil;

import io.objectbox.Box;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.List;

public class SmartReminderDao {
    private Context mContext;
    private Box<SmartReminderBean> childBox;

    public SmartReminderDao(Context ctx) {
        mContext = ctx;
        childBox = MyApplication.getInstance().getBoxStore().boxFor(SmartReminderBean.class);
    }

    // 添加
    public void add(SmartReminderBean warnMsg) {
        childBox.put(warnMsg);
    }

    // 删除
    public void delete(SmartReminderBean warnMsg) {
        childBox.remove(warnMsg);
    }


    // 查询当前用户的所有提醒
    public List<SmartReminderBean> queryForAll() {
        // With no value, this returns null rather than an empty list, so callers must check for
        // null before iterating.
        String userName = DateUtil.readEmailID(mContext);
        if (TextUtils.isEmpty(userName)) {
            return null;
        }
        Query<SmartReminderBean> query = childBox.query()
                .equal(SmartReminderBean_.username, userName, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build();
        // find runs and its list becomes the return value before the finally block closes the
        // query. The query is therefore closed even when find throws.
        try {
            return query.find();
        } finally {
            query.close();
        }
    }

    // 更新
    public void update(SmartReminderBean warnMsg) {
        // This is the same put as add: an id of 0 inserts a row, and any other id overwrites that
        // row.
        childBox.put(warnMsg);
    }
}
