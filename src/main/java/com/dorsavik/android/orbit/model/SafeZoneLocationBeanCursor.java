/*
 * Writes a SafeZoneLocationBean to the store as (property id, value) pairs given to the native
 * cursor in two calls. Property ids are read once from SafeZoneLocationBean_ into static fields,
 * and the id getter comes from there too. The nested Factory lets the store build this cursor for
 * a given transaction.
 */
package com.dorsavik.android.orbit.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class SafeZoneLocationBeanCursor extends Cursor<SafeZoneLocationBean> {
    private static final SafeZoneLocationBean_.SafeZoneLocationBeanIdGetter ID_GETTER = SafeZoneLocationBean_.__ID_GETTER;

    private static final int __ID_loctionName = SafeZoneLocationBean_.loctionName.id;
    private static final int __ID_placeName = SafeZoneLocationBean_.placeName.id;
    private static final int __ID_lat = SafeZoneLocationBean_.lat.id;
    private static final int __ID_lon = SafeZoneLocationBean_.lon.id;
    private static final int __ID_radius = SafeZoneLocationBean_.radius.id;
    private static final int __ID_mac = SafeZoneLocationBean_.mac.id;

    public SafeZoneLocationBeanCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, SafeZoneLocationBean_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(SafeZoneLocationBean entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(SafeZoneLocationBean entity) {
        String loctionName = entity.loctionName;
        // A property id of 0 marks a pair as unused, so a null string is left out of the write and
        // not stored as a value; placeName and mac work the same way.
        int __id1 = loctionName != null ? __ID_loctionName : 0;
        String placeName = entity.placeName;
        int __id2 = placeName != null ? __ID_placeName : 0;
        String mac = entity.mac;
        int __id3 = mac != null ? __ID_mac : 0;

        // The first call starts the put with id 0 and carries the three strings, radius and lat.
        // Its last slot is the only one left for a double, so lon goes in the second call.
        collect313311(cursor, 0, PUT_FLAG_FIRST,
                __id1, loctionName,
                __id2, placeName ,
                __id3, mac,
                0, null,
                __ID_radius, entity.radius,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                __ID_lat, entity.lat);
        // The completing call passes the bean's current id: 0 makes the store assign a new id, and
        // any other value writes the row with that id. Either way the id used is returned.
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
        // Writing the id back makes a later put of the same object update this row instead of
        // inserting a copy.
        entity.id = assignedId;

        return assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<SafeZoneLocationBean> {
        @Override
        public Cursor<SafeZoneLocationBean> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new SafeZoneLocationBeanCursor(tx, cursor, boxStore);
        }
    }
}
