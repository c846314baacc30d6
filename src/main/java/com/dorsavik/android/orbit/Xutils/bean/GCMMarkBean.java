/*
 * Holds a state number paired with a position date string; the constructor sets both, and setters
 * can replace either later.
 */
package com.dorsavik.android.orbit.Xutils.bean;

public class GCMMarkBean {

    private int state;
    private String positionDate;

    public GCMMarkBean(int state, String positionDate) {
        this.state = state;
        this.positionDate = positionDate;
    }

    public String getPositionDate() {
        return positionDate;
    }

    public int getState() {
        return state;
    }

    public void setPositionDate(String positionDate) {
        this.positionDate = positionDate;
    }

    public void setState(int state) {
        this.state = state;
    }
}
