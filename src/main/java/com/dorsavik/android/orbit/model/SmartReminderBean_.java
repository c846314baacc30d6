/*
 * Describes the SmartReminderBean entity to ObjectBox: its names, its entity id, the Property
 * objects used by queries and the cursor, the id getter and the cursor factory. Every getter
 * returns a static field, so one shared __INSTANCE serves all lookups. Static fields are set in
 * the order they are written. That order matters because each Property is built from __INSTANCE,
 * and SmartReminderBeanCursor reads __ID_GETTER and the property ids from this class.
 */
package com.dorsavik.android.orbit.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class SmartReminderBean_ implements EntityInfo<SmartReminderBean> {

    public static final String __DB_NAME = "SmartReminderBean";
    public static final int __ENTITY_ID = 1;
    public static final String __ENTITY_NAME = "SmartReminderBean";
    public static final Class<SmartReminderBean> __ENTITY_CLASS = SmartReminderBean.class;
    public static final CursorFactory<SmartReminderBean> __CURSOR_FACTORY = new SmartReminderBeanCursor.Factory();
    @Internal
    static final SmartReminderBeanIdGetter __ID_GETTER = new SmartReminderBeanIdGetter();
    /**
     * This must stay above the Property fields: they pass __INSTANCE to their constructors and
     * would get null if it were declared after them.
     */
    public static final SmartReminderBean_ __INSTANCE = new SmartReminderBean_();

    /**
     * The arguments are the entity info, the ordinal (the position in __ALL_PROPERTIES), the
     * property id used for writes, the Java type and the name; the trailing true and "id" mark the
     * key property.
     */
    public static final Property<SmartReminderBean> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<SmartReminderBean> deviceName = new Property<>(__INSTANCE, 1, 2, String.class, "deviceName");
    public static final Property<SmartReminderBean> deviceMac = new Property<>(__INSTANCE, 2, 3, String.class, "deviceMac");
    public static final Property<SmartReminderBean> loctionName = new Property<>(__INSTANCE, 3, 4, String.class, "loctionName");
    /**
     * Ordinal 4 puts locationid fifth in __ALL_PROPERTIES, but its property id is 8, after the ids
     * 5 to 7 of lat, lon and radius. The cursor writes with the id, so the two numbers must not be
     * swapped.
     */
    public static final Property<SmartReminderBean> locationid = new Property<>(__INSTANCE, 4, 8, long.class, "locationid");
    public static final Property<SmartReminderBean> lat = new Property<>(__INSTANCE, 5, 5, double.class, "lat");
    public static final Property<SmartReminderBean> lon = new Property<>(__INSTANCE, 6, 6, double.class, "lon");
    public static final Property<SmartReminderBean> radius = new Property<>(__INSTANCE, 7, 7, int.class, "radius");
    /**
     * username has ordinal 8 but property id 9, the highest property id in this entity.
     */
    public static final Property<SmartReminderBean> username = new Property<>(__INSTANCE, 8, 9, String.class, "username");

    /**
     * The order must match the ordinals: id at 0, then deviceName, deviceMac, loctionName and
     * locationid, up to username at 8.
     */
    public static final Property<SmartReminderBean>[] __ALL_PROPERTIES = new Property[]{
            id,
            deviceName,
            deviceMac,
            loctionName,
            locationid,
            lat,
            lon,
            radius,
            username
    };

    public static final Property<SmartReminderBean> __ID_PROPERTY = id;

    @Override
    public Class<SmartReminderBean> getEntityClass() {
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
    public Property<SmartReminderBean> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Property<SmartReminderBean>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public CursorFactory<SmartReminderBean> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<SmartReminderBean> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * Returns the same literal as __DB_NAME and __ENTITY_NAME; keep all three the same.
     */
    @Override
    public String getDbName() {
        return "SmartReminderBean";
    }

    @Internal
    static final class SmartReminderBeanIdGetter implements IdGetter<SmartReminderBean> {
        @Override
        public long getId(SmartReminderBean object) {
            return object.id;
        }
    }
}
