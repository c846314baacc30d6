/*
 * Stores a check-in, a yellow-alert and a red-alert message per username as an ObjectBox entity;
 * the store sets id on put and username is indexed.
 */
package com.dorsavik.android.orbit.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;

@Entity
public class ProtectAlertMessageBean {

    @Id
    public long id;

    public String checkInMessage;
    public String yellowAlertMessage;
    public String redAlertMessage;

    @Index
    public String username;
}
