/*
 * A stored safe zone: a named place, a latitude and longitude, a radius and the device mac it
 * belongs to, kept by ObjectBox and open to Java serialization.
 */
package com.dorsavik.android.orbit.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;

import java.io.Serializable;

@Entity
public class SafeZoneLocationBean implements Serializable {
    /**
     * When this is 0, the put gets a new id from the store and writes it back into this field.
     */
    @Id
    public long id;
    public String loctionName;
    public String placeName;
    public double lat;
    public double lon;
    public int radius;
    /**
     * The index serves the case-insensitive lookup by mac in SafeZoneLocationDao.queryForAll.
     */
    @Index
    public String mac;

    @Override
    public String toString() {
        return "SafeZoneLocationBean{" +
                "id=" + id +
                ", loctionName='" + loctionName + '\'' +
                ", placeName='" + placeName + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", radius=" + radius +
                ", mac='" + mac + '\'' +
                '}';
    }
}
