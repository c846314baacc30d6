/*
 * Writes a SmartReminderBean to the store in two native calls. The first carries the four string
 * fields; the second carries the numeric fields and the bean's id, and only the second returns the
 * id. Property ids are cached from SmartReminderBean_ in static fields, and the nested Factory
 * lets the store create this cursor for a transaction.
 */
package com.dorsavik.android.orbit.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class SmartReminderBeanCursor extends Cursor<SmartReminderBean> {
    private static final SmartReminderBean_.SmartReminderBeanIdGetter ID_GETTER = SmartReminderBean_.__ID_GETTER;

    private static final int __ID_deviceName = SmartReminderBean_.deviceName.id;
    private static final int __ID_deviceMac = SmartReminderBean_.deviceMac.id;
    private static final int __ID_loctionName = SmartReminderBean_.loctionName.id;
    /**
     * Property ids here do not follow field order: locationid has id 8 while lat has 5, so they
     * must be read from SmartReminderBean_ and not counted by position.
     */
    private static final int __ID_locationid = SmartReminderBean_.locationid.id;
    private static final int __ID_lat = SmartReminderBean_.lat.id;
    private static final int __ID_lon = SmartReminderBean_.lon.id;
    private static final int __ID_radius = SmartReminderBean_.radius.id;
    private static final int __ID_username = SmartReminderBean_.username.id;

    public SmartReminderBeanCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, SmartReminderBean_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(SmartReminderBean entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(SmartReminderBean entity) {
        String deviceName = entity.deviceName;
        // A property id of 0 marks a pair as unused, so null strings are skipped and not written;
        // deviceMac, loctionName and username work the same way.
        int __id1 = deviceName != null ? __ID_deviceName : 0;
        String deviceMac = entity.deviceMac;
        int __id2 = deviceMac != null ? __ID_deviceMac : 0;
        String loctionName = entity.loctionName;
        int __id3 = loctionName != null ? __ID_loctionName : 0;
        String username = entity.username;
        int __id4 = username != null ? __ID_username : 0;

        // Starts the put with id 0. All four strings fit in this call, so it carries no numeric
        // pairs.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, deviceName,
                __id2, deviceMac,
                __id3, loctionName,
                __id4, username);
        // The completing call carries locationid, radius, lat and lon, with unused pairs set to 0,
        // along with the bean's id. An id of 0 makes the store assign a new one; any other value
        // writes the row with that id.
        long assignedId = collect002033(cursor, entity.id, PUT_FLAG_COMPLETE,
                __ID_locationid, entity.locationid,
                __ID_radius, entity.radius,
                0, 0,
                0, 0,
                0, 0,
                __ID_lat, entity.lat,
                __ID_lon, entity.lon,
                0, 0);
        // Storing the id back makes the next put of this object an update of the same row.
        entity.id = assignedId;

        return assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<SmartReminderBean> {
        @Override
        public Cursor<SmartReminderBean> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new SmartReminderBeanCursor(tx, cursor, boxStore);
        }
    }
}
