/*
 * Describes the SmartReminderLocationBean entity to ObjectBox: its names, its entity id, the
 * Property objects used in queries and by the cursor, the id getter and the cursor factory. Every
 * getter returns a static field, so one shared __INSTANCE answers all lookups. Static fields are
 * set in the order they are written. That order matters because each Property takes __INSTANCE,
 * and SmartReminderLocationBeanCursor reads __ID_GETTER and the property ids from here.
 */
package com.dorsavik.android.orbit.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class SmartReminderLocationBean_ implements EntityInfo<SmartReminderLocationBean> {

    public static final String __DB_NAME = "SmartReminderLocationBean";
    public static final int __ENTITY_ID = 2;
    public static final String __ENTITY_NAME = "SmartReminderLocationBean";
    public static final Class<SmartReminderLocationBean> __ENTITY_CLASS = SmartReminderLocationBean.class;
    public static final CursorFactory<SmartReminderLocationBean> __CURSOR_FACTORY = new SmartReminderLocationBeanCursor.Factory();
    @Internal
    static final SmartReminderLocationBeanIdGetter __ID_GETTER = new SmartReminderLocationBeanIdGetter();
    /**
     * This must stay above the Property fields, which pass __INSTANCE to their constructors and
     * would get null if it came after them.
     */
    public static final SmartReminderLocationBean_ __INSTANCE = new SmartReminderLocationBean_();

    /**
     * The arguments are the entity info, the ordinal (the position in __ALL_PROPERTIES), the
     * property id the cursor writes with, the Java type and the name; the trailing true and "id"
     * mark the key property.
     */
    public static final Property<SmartReminderLocationBean> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<SmartReminderLocationBean> loctionName = new Property<>(__INSTANCE, 1, 2, String.class, "loctionName");
    public static final Property<SmartReminderLocationBean> lat = new Property<>(__INSTANCE, 2, 3, double.class, "lat");
    public static final Property<SmartReminderLocationBean> lon = new Property<>(__INSTANCE, 3, 4, double.class, "lon");
    public static final Property<SmartReminderLocationBean> radius = new Property<>(__INSTANCE, 4, 5, int.class, "radius");
    public static final Property<SmartReminderLocationBean> username = new Property<>(__INSTANCE, 5, 6, String.class, "username");

    /**
     * The order must match the ordinals: id at 0, loctionName at 1, and so on up to username at 5.
     */
    public static final Property<SmartReminderLocationBean>[] __ALL_PROPERTIES = new Property[]{
            id,
            loctionName,
            lat,
            lon,
            radius,
            username
    };

    public static final Property<SmartReminderLocationBean> __ID_PROPERTY = id;

    @Override
    public Class<SmartReminderLocationBean> getEntityClass() {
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
    public Property<SmartReminderLocationBean> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Property<SmartReminderLocationBean>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public CursorFactory<SmartReminderLocationBean> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<SmartReminderLocationBean> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * Returns the same literal as __DB_NAME and __ENTITY_NAME; keep all three the same.
     */
    @Override
    public String getDbName() {
        return "SmartReminderLocationBean";
    }

    @Internal
    static final class SmartReminderLocationBeanIdGetter implements IdGetter<SmartReminderLocationBean> {
        @Override
        public long getId(SmartReminderLocationBean object) {
            return object.id;
        }
    }
}
