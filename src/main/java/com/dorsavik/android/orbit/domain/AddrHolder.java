/*
 * Holds an address and a sub-address as two strings that start empty; the setters store any value,
 * null included, unchecked.
 */
package com.dorsavik.android.orbit.domain;

public class AddrHolder {
    String Addr = "";
    String SubAddr = "";

    public String getAddr() {
        return Addr;
    }

    public String getSubAddr() {
        return SubAddr;
    }

    public void setAddr(String addr) {
        Addr = addr;
    }

    public void setSubAddr(String subAddr) {
        SubAddr = subAddr;
    }
}
