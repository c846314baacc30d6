/*
 * Serializable holder of title, messge and type strings plus an isClose flag.
 */
package com.dorsavik.android.orbit.model;

import java.io.Serializable;

public class MapTagBean implements Serializable {

    public String title;
    public String messge;
    public String type;
    public boolean isClose;
}
