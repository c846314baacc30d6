/*
 * Writes ProtectAlertMessageBean objects into the ObjectBox store. put() gathers the four string
 * fields with their property ids from ProtectAlertMessageBean_, passes them in one collect call
 * together with the entity's current id, and stores the returned id in the entity. The nested
 * Factory is what ProtectAlertMessageBean_.__CURSOR_FACTORY holds, so the store can create this
 * cursor for a transaction.
 */
package com.dorsavik.android.orbit.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class ProtectAlertMessageBeanCursor extends Cursor<ProtectAlertMessageBean> {

    private static final ProtectAlertMessageBean_.ProtectAlertMessageBeanIdGetter ID_GETTER = ProtectAlertMessageBean_.__ID_GETTER;

    /**
     * Property ids are read once from the entity info; put() sends 0 in place of one of them when
     * the matching field is null.
     */
    private final static int __ID_checkInMessage = ProtectAlertMessageBean_.checkInMessage.id;
    private final static int __ID_yellowAlertMessage = ProtectAlertMessageBean_.yellowAlertMessage.id;
    private final static int __ID_redAlertMessage = ProtectAlertMessageBean_.redAlertMessage.id;
    private final static int __ID_username = ProtectAlertMessageBean_.username.id;

    public ProtectAlertMessageBeanCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ProtectAlertMessageBean_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(ProtectAlertMessageBean entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(ProtectAlertMessageBean entity) {
        String checkInMessage = entity.checkInMessage;
        int __id1 = checkInMessage != null ? __ID_checkInMessage : 0;
        String yellowAlertMessage = entity.yellowAlertMessage;
        int __id2 = yellowAlertMessage != null ? __ID_yellowAlertMessage : 0;
        String redAlertMessage = entity.redAlertMessage;
        int __id3 = redAlertMessage != null ? __ID_redAlertMessage : 0;
        String username = entity.username;
        int __id4 = username != null ? __ID_username : 0;

        // Both flags are set because this single call carries every property; the entity's current
        // id goes in and the store's id comes back.
        long id = collect400000(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id1, checkInMessage, __id2, yellowAlertMessage, __id3, redAlertMessage, __id4, username);
        // Writing the result back means an entity put with id 0 leaves put() holding the id the
        // store assigned.
        entity.id = id;


        return id;
    }

    @Internal
    static final class Factory implements CursorFactory<ProtectAlertMessageBean> {
        @Override
        public Cursor<ProtectAlertMessageBean> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ProtectAlertMessageBeanCursor(tx, cursor, boxStore);
        }
    }
}
