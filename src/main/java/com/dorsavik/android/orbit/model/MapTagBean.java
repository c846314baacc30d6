package com.dorsavik.android.orbit.model;

/**
 * Plain holder for a map marker's text, type and close state.
 */
public class MapTagBean {

    public String title;
    public String messge;
    public String type;
    public boolean isClose;
}
