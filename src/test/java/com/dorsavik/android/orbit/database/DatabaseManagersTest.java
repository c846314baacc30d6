/*
 * Exercises the two database managers directly under a plain Application, with no app start. Lost
 * records are stored, looked up and deleted per tracker address, and the stored app version is
 * read back.
 */
package com.dorsavik.android.orbit.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseManagersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void lostRecordsAreStoredPerTrackerAndDeleted() {
        // Called first because nothing else in this test sets up the singleton before getInstance.
        LostRecordDBManager.initializeInstance(context);
        LostRecordDBManager manager = LostRecordDBManager.getInstance();
        manager.openDatabase();
        LostRecordData record = new LostRecordData();
        record.setDevAddress("AA:BB:CC:DD:EE:01");
        record.setName("Keys");
        record.setLostAddress("1 Main St");
        record.setUtcTime("2026-12-18 10:00:00");
        record.setLatitude(22.5);
        record.setLongitude(-113.25);
        assertTrue(manager.addLostRecord(record));
        // The same object is reused with a new address and name, adding a second row for another
        // tracker.
        record.setDevAddress("AA:BB:CC:DD:EE:02");
        record.setName("Bag");
        manager.addLostRecord(record);

        List<LostRecordData> found = manager.findAll("AA:BB:CC:DD:EE:01");
        assertEquals(1, found.size());
        assertEquals("Keys", found.get(0).getName());
        assertEquals("1 Main St", found.get(0).getLostAddress());
        assertEquals(22.5, found.get(0).getLatitude(), 0);
        assertEquals(-113.25, found.get(0).getLongitude(), 0);

        // deleteRecord removes only the given tracker's rows; deleteAllRecord then clears the
        // rest.
        manager.deleteRecord("AA:BB:CC:DD:EE:01");
        assertEquals(0, manager.findAll("AA:BB:CC:DD:EE:01").size());
        manager.deleteAllRecord();
        assertEquals(0, manager.findAll("AA:BB:CC:DD:EE:02").size());
        manager.closeDatabase();
    }

    @Test
    public void apkVersionReadsTheLastOneSaved() {
        ApkVersionDBManager manager = new ApkVersionDBManager(context);
        // Reads 0 when no version has been saved.
        assertEquals(0, manager.getApkVersion());
        manager.setApkVersion(41);
        manager.setApkVersion(42);
        // The later save wins over the first.
        assertEquals(42, manager.getApkVersion());
        manager.closeDB();
    }
}
