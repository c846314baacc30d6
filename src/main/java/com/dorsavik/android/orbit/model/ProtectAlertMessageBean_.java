/*
 * Supplies the ObjectBox entity info for ProtectAlertMessageBean: its names, entity id, property
 * objects, id getter and cursor factory. Each Property pairs an ordinal position with the property
 * id declared in MyObjectBox, e.g. checkInMessage is ordinal 1 with id 2, and only id is marked as
 * the id property. The store reaches the cursor through getCursorFactory() and the id value
 * through getIdGetter(). The entity id 3 and the names appear both as constants and as literals in
 * the getters, so a change must be made in both places and in MyObjectBox.
 */
package com.dorsavik.android.orbit.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class ProtectAlertMessageBean_ implements EntityInfo<ProtectAlertMessageBean> {

    public static final String __DB_NAME = "ProtectAlertMessageBean";
    public static final int __ENTITY_ID = 3;
    public static final String __ENTITY_NAME = "ProtectAlertMessageBean";
    public static final Property<ProtectAlertMessageBean>[] __ALL_PROPERTIES;
    public final static Class<ProtectAlertMessageBean> __ENTITY_CLASS = ProtectAlertMessageBean.class;
    public final static CursorFactory<ProtectAlertMessageBean> __CURSOR_FACTORY = new ProtectAlertMessageBeanCursor.Factory();
    /**
     * Package-private so ProtectAlertMessageBeanCursor can share the same getter for getId.
     */
    @Internal
    static final ProtectAlertMessageBeanIdGetter __ID_GETTER = new ProtectAlertMessageBeanIdGetter();
    /**
     * Declared above the Property fields because static fields initialize in textual order and
     * each Property is built with __INSTANCE; declared lower, they would receive null.
     */
    public static final ProtectAlertMessageBean_ __INSTANCE = new ProtectAlertMessageBean_();
    public static final Property<ProtectAlertMessageBean> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<ProtectAlertMessageBean> checkInMessage = new Property<>(__INSTANCE, 1, 2, String.class, "checkInMessage");
    public static final Property<ProtectAlertMessageBean> yellowAlertMessage = new Property<>(__INSTANCE, 2, 3, String.class, "yellowAlertMessage");
    public static final Property<ProtectAlertMessageBean> redAlertMessage = new Property<>(__INSTANCE, 3, 4, String.class, "redAlertMessage");
    public static final Property<ProtectAlertMessageBean> username = new Property<>(__INSTANCE, 4, 5, String.class, "username");
    public static final Property<ProtectAlertMessageBean> __ID_PROPERTY = id;

    static {
        // Filled in a static block after all five Property fields above are set, listed in ordinal
        // order 0 to 4.
        __ALL_PROPERTIES = new Property[]{
                id,
                checkInMessage,
                yellowAlertMessage,
                redAlertMessage,
                username
        };
    }

    @Override
    public Property<ProtectAlertMessageBean>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<ProtectAlertMessageBean> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<ProtectAlertMessageBean> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<ProtectAlertMessageBean> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public Class<ProtectAlertMessageBean> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return "ProtectAlertMessageBean";
    }

    @Override
    public int getEntityId() {
        return 3;
    }

    @Override
    public String getDbName() {
        return "ProtectAlertMessageBean";
    }

    @Internal
    static final class ProtectAlertMessageBeanIdGetter implements IdGetter<ProtectAlertMessageBean> {
        /**
         * Returns the field as is, so an object never given an id reports 0, the Java default for
         * long.
         */
        @Override
        public long getId(ProtectAlertMessageBean object) {
            return object.id;
        }
    }
}
