/*
 * Writes a SmartReminderLocationBean to the store as (property id, value) pairs given to the
 * native cursor in two calls, and returns the id the store used. Property ids come once from
 * SmartReminderLocationBean_ into static fields, and the nested Factory lets the store create this
 * cursor for a transaction.
 */
package com.dorsavik.android.orbit.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class SmartReminderLocationBeanCursor extends Cursor<SmartReminderLocationBean> {
    private static final SmartReminderLocationBean_.SmartReminderLocationBeanIdGetter ID_GETTER = SmartReminderLocationBean_.__ID_GETTER;

    private static final int __ID_loctionName = SmartReminderLocationBean_.loctionName.id;
    private static final int __ID_lat = SmartReminderLocationBean_.lat.id;
    private static final int __ID_lon = SmartReminderLocationBean_.lon.id;
    private static final int __ID_radius = SmartReminderLocationBean_.radius.id;
    private static final int __ID_username = SmartReminderLocationBean_.username.id;

    public SmartReminderLocationBeanCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, SmartReminderLocationBean_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(SmartReminderLocationBean entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(SmartReminderLocationBean entity) {
        String loctionName = entity.loctionName;
        // A property id of 0 marks a pair as unused, so a null loctionName or username is skipped
        // and not written.
        int __id1 = loctionName != null ? __ID_loctionName : 0;
        String username = entity.username;
        int __id2 = username != null ? __ID_username : 0;

        // The first call starts the put with id 0 and carries both strings, radius and lat; the
        // two other string pairs are unused. Its last slot is the only one left for a double, so
        // lon goes in the second call.
        collect313311(cursor, 0, PUT_FLAG_FIRST,
                __id1, loctionName,
                __id2, username,
                0, null,
                0, null,
                __ID_radius, entity.radius,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                __ID_lat, entity.lat);
        // The completing call passes the bean's id: 0 makes the store assign a new one, and any
        // other value writes the row with that id. Either way the id is returned.
        long assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                0, null,
                0, null,
                0, null,
                0, null,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                __ID_lon, entity.lon);
        // Writing the id back means the next put of this object updates the row instead of adding
        // another.
        entity.id = assignedId;

        return assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<SmartReminderLocationBean> {
        @Override
        public Cursor<SmartReminderLocationBean> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new SmartReminderLocationBeanCursor(tx, cursor, boxStore);
        }
    }
}
