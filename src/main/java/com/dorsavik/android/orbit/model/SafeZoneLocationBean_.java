/*
 * Describes the SafeZoneLocationBean entity to ObjectBox: its names, its entity id, the Property
 * objects used by queries and by the cursor, the id getter and the cursor factory. Every getter
 * returns a static field, so the one shared __INSTANCE answers all lookups. Static fields are set
 * in the order they are written. That order matters because the properties are built from
 * __INSTANCE, and SafeZoneLocationBeanCursor reads __ID_GETTER and the property ids from this
 * class.
 */
package com.dorsavik.android.orbit.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class SafeZoneLocationBean_ implements EntityInfo<SafeZoneLocationBean> {

    public static final String __DB_NAME = "SafeZoneLocationBean";
    public static final int __ENTITY_ID = 5;
    public static final String __ENTITY_NAME = "SafeZoneLocationBean";
    public static final Class<SafeZoneLocationBean> __ENTITY_CLASS = SafeZoneLocationBean.class;
    public static final CursorFactory<SafeZoneLocationBean> __CURSOR_FACTORY = new SafeZoneLocationBeanCursor.Factory();
    @Internal
    static final SafeZoneLocationBeanIdGetter __ID_GETTER = new SafeZoneLocationBeanIdGetter();
    /**
     * This must stay above the Property fields, which pass __INSTANCE to their constructors; if it
     * came after them, they would get null.
     */
    public static final SafeZoneLocationBean_ __INSTANCE = new SafeZoneLocationBean_();

    /**
     * The arguments are the entity info, the ordinal (the position in __ALL_PROPERTIES), the
     * property id the cursor writes with, the Java type and the name. The trailing true and "id"
     * mark this as the key property.
     */
    public static final Property<SafeZoneLocationBean> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<SafeZoneLocationBean> loctionName = new Property<>(__INSTANCE, 1, 2, String.class, "loctionName");
    public static final Property<SafeZoneLocationBean> placeName = new Property<>(__INSTANCE, 2, 3, String.class, "placeName");
    public static final Property<SafeZoneLocationBean> lat = new Property<>(__INSTANCE, 3, 4, double.class, "lat");
    public static final Property<SafeZoneLocationBean> lon = new Property<>(__INSTANCE, 4, 5, double.class, "lon");
    public static final Property<SafeZoneLocationBean> radius = new Property<>(__INSTANCE, 5, 6, int.class, "radius");
    public static final Property<SafeZoneLocationBean> mac = new Property<>(__INSTANCE, 6, 7, String.class, "mac");

    /**
     * The order must match the ordinals above: id at 0, loctionName at 1, and so on up to mac at
     * 6.
     */
    public static final Property<SafeZoneLocationBean>[] __ALL_PROPERTIES = new Property[]{
            id,
            loctionName,
            placeName,
            lat,
            lon,
            radius,
            mac
    };

    public static final Property<SafeZoneLocationBean> __ID_PROPERTY = id;

    @Override
    public Class<SafeZoneLocationBean> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Property<SafeZoneLocationBean> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Property<SafeZoneLocationBean>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public CursorFactory<SafeZoneLocationBean> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<SafeZoneLocationBean> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * Returns the same literal as __DB_NAME and __ENTITY_NAME; keep all three the same.
     */
    @Override
    public String getDbName() {
        return "SafeZoneLocationBean";
    }

    @Internal
    static final class SafeZoneLocationBeanIdGetter implements IdGetter<SafeZoneLocationBean> {
        @Override
        public long getId(SafeZoneLocationBean object) {
            return object.id;
        }
    }
}
