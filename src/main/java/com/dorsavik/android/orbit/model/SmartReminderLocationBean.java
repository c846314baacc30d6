/*
 * A stored named location with a latitude, a longitude and a radius, kept per user through the
 * indexed username field and open to Java serialization.
 */
package com.dorsavik.android.orbit.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;

import java.io.Serializable;

@Entity
public class SmartReminderLocationBean implements Serializable {
    /**
     * When this is 0, the put gets a new id and writes it back here.
     */
    @Id
    public long id;
    public String loctionName;
    public double lat;
    public double lon;
    public int radius;
    @Index
    public String username;
}
