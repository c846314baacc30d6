/*
 * A stored reminder that links a device, by name and mac, to a named point with a radius and a
 * locationid, filtered per user by username.
 */
package com.dorsavik.android.orbit.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;

import java.io.Serializable;

@Entity
public class SmartReminderBean implements Serializable {
    @Id
    public long id;
    public String deviceName;
    public String deviceMac;
    public String loctionName;
    public double lat;
    public double lon;
    public int radius;
    public long locationid;
    /**
     * Indexed for the case-insensitive per-user lookup in SmartReminderDao.queryForAll.
     */
    @Index
    public String username;
}
