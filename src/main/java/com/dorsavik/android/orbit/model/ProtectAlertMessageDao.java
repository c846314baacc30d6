/*
 * Saves, deletes and loads ProtectAlertMessageBean records through an ObjectBox box taken from the
 * application's shared BoxStore. Adding and updating both call put, so the bean's id decides
 * whether a row is inserted or overwritten. Reading returns at most one bean, found by matching
 * its username against the value DateUtil.readEmailID reads through the stored context.
 */
package com.dorsavik.android.orbit.model;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.utility.DateUtil;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.List;

public class ProtectAlertMessageDao {
    private Context mContext;
    private Box<ProtectAlertMessageBean> childBox;

    public ProtectAlertMessageDao(Context ctx) {
        mContext = ctx;
        childBox = MyApplication.getInstance().getBoxStore().boxFor(ProtectAlertMessageBean.class);
    }

    // 添加
    public void add(ProtectAlertMessageBean proectMsg) {
        childBox.put(proectMsg);
    }

    // 删除
    public void delete(ProtectAlertMessageBean proectMsg) {
        childBox.remove(proectMsg);
    }

    // 根据当前登录用户名查找对应的数据
    public ProtectAlertMessageBean query() {
        // A null or empty value returns null here, so callers must handle a null bean as well as a
        // missing row.
        String userName = DateUtil.readEmailID(mContext);
        if (TextUtils.isEmpty(userName)) {
            return null;
        }

        // 通过用户名username（不区分大小写）查询集合，有数据则返回第一条
        final io.objectbox.query.Query<ProtectAlertMessageBean> protectQuery = childBox.query().equal(ProtectAlertMessageBean_.username, userName, QueryBuilder.StringOrder.CASE_INSENSITIVE).build();
        final List<ProtectAlertMessageBean> query = protectQuery.find();
        // The query is closed as soon as find returns; if several rows match, only the first in
        // the returned list is used.
        protectQuery.close();

        if (query != null && query.size() > 0) {
            return query.get(0);
        } else {
            return null;
        }
    }

    // 更新
    public void update(ProtectAlertMessageBean proectMsg) {
        // This is the same put as add: an id of 0 inserts a new row, and any other id overwrites
        // that row.
        childBox.put(proectMsg);
    }

}
