/*
 * Describes the ObjectBox data model for four entities and hands it to a store builder. builder()
 * takes the model bytes from getModel() and then registers each entity's info object, such as
 * ProtectAlertMessageBean_.__INSTANCE, so the store can map classes to the model. getModel()
 * records the highest entity, index and relation ids, then one method per entity declares its id,
 * its properties with their type codes and ids, and an index on one string property. Each id is
 * paired with a long uid, and the ids must agree with the entity info classes, as entity 3 and
 * property ids 1 to 5 agree with ProtectAlertMessageBean_.
 */
package com.dorsavik.android.orbit.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    public static BoxStoreBuilder builder() {
        // getModel() runs first because the builder is constructed from the finished model; the
        // entity() calls that follow add the per-class info for the same four entities.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(ProtectAlertMessageBean_.__INSTANCE);
        builder.entity(SafeZoneLocationBean_.__INSTANCE);
        builder.entity(SmartReminderBean_.__INSTANCE);
        builder.entity(SmartReminderLocationBean_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // These repeat the highest entity id and the highest index id with their uids, both
        // belonging to SafeZoneLocationBean: entity 5 and index 5 on mac.
        modelBuilder.lastEntityId(5, 5487826519188412663L);
        modelBuilder.lastIndexId(5, 4498173911101590300L);
        // Zero with a zero uid, as none of the four entities declares a relation.
        modelBuilder.lastRelationId(0, 0L);
        buildEntityProtectAlertMessageBean(modelBuilder);
        buildEntitySafeZoneLocationBean(modelBuilder);
        buildEntitySmartReminderBean(modelBuilder);
        buildEntitySmartReminderLocationBean(modelBuilder);
        return modelBuilder.build();
    }

    /**
     * Declares ProtectAlertMessageBean as entity 3 with a long id and four string properties, ids
     * 1 to 5, and lastPropertyId repeats the highest of them, username.
     */
    private static void buildEntityProtectAlertMessageBean(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ProtectAlertMessageBean");
        entityBuilder.id(3, 3354546069942708091L).lastPropertyId(5, 2365656416294170507L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 4760999279204689935L).flags(1);
        entityBuilder.property("checkInMessage", 9).id(2, 8128075025574601832L);
        entityBuilder.property("yellowAlertMessage", 9).id(3, 151768197397572605L);
        entityBuilder.property("redAlertMessage", 9).id(4, 4856204053207696710L);
        // username gets an extra flag and an index id, matching the @Index on
        // ProtectAlertMessageBean.username.
        entityBuilder.property("username", 9).id(5, 2365656416294170507L).flags(2048).indexId(3, 4284037613131322412L);
        entityBuilder.entityDone();
    }

    private static void buildEntitySafeZoneLocationBean(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("SafeZoneLocationBean");
        entityBuilder.id(5, 5487826519188412663L).lastPropertyId(7, 5721453929867118162L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 386770332749999947L).flags(1);
        entityBuilder.property("loctionName", 9).id(2, 4576078023952832040L);
        entityBuilder.property("placeName", 9).id(3, 8123975053952258816L);
        entityBuilder.property("lat", 8).id(4, 1335094002293794054L);
        entityBuilder.property("lon", 8).id(5, 4031800665343303804L);
        entityBuilder.property("radius", 5).id(6, 5631583309926817239L);
        // SafeZoneLocationBean indexes mac rather than username, and this index id with its uid is
        // the one repeated in lastIndexId.
        entityBuilder.property("mac", 9).id(7, 5721453929867118162L).flags(2048).indexId(5, 4498173911101590300L);
        entityBuilder.entityDone();
    }

    private static void buildEntitySmartReminderBean(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("SmartReminderBean");
        // Property ids need not follow declaration order: locationid is declared fifth but has id
        // 8, and lastPropertyId names the highest id, 9, held by username.
        entityBuilder.id(1, 1983692561287793832L).lastPropertyId(9, 8035063517768038793L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 5217445226281789545L).flags(1);
        entityBuilder.property("deviceName", 9).id(2, 1194809468355062464L);
        entityBuilder.property("deviceMac", 9).id(3, 1420894750453531159L);
        entityBuilder.property("loctionName", 9).id(4, 7526436841259271458L);
        entityBuilder.property("locationid", 6).id(8, 7764182666530155251L);
        entityBuilder.property("lat", 8).id(5, 1996765374630133140L);
        entityBuilder.property("lon", 8).id(6, 2338875292857154027L);
        entityBuilder.property("radius", 5).id(7, 5149102877616853629L);
        entityBuilder.property("username", 9).id(9, 8035063517768038793L).flags(2048).indexId(2, 6332845703828932701L);
        entityBuilder.entityDone();
    }

    /**
     * Each index id is distinct across entities: this one uses 1, SmartReminderBean 2,
     * ProtectAlertMessageBean 3 and SafeZoneLocationBean 5.
     */
    private static void buildEntitySmartReminderLocationBean(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("SmartReminderLocationBean");
        entityBuilder.id(2, 5214551285199799331L).lastPropertyId(6, 2410826062134542913L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 5135181247131694927L).flags(1);
        entityBuilder.property("loctionName", 9).id(2, 861114117923340720L);
        entityBuilder.property("lat", 8).id(3, 4479528368632413036L);
        entityBuilder.property("lon", 8).id(4, 5079387800515559254L);
        entityBuilder.property("radius", 5).id(5, 2606995387142625109L);
        entityBuilder.property("username", 9).id(6, 2410826062134542913L).flags(2048).indexId(1, 4576115521886672798L);
        entityBuilder.entityDone();
    }
}
