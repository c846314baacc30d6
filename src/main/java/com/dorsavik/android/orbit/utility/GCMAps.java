/*
 * Gson maps a push payload's sound, badge and alert fields into this holder; badge is a boxed
 * Integer, so a missing value stays null, and toString prints all three.
 */
package com.dorsavik.android.orbit.utility;

import com.google.gson.annotations.SerializedName;

public class GCMAps {
    public GCMAps(){}
  @SerializedName("sound")
    public String sound;
  @SerializedName("badge")
  public Integer badge;
  @SerializedName("alert")
  public String alert;

    @Override
    public String toString() {
        return "GCMAps{" +
                "sound='" + sound + '\'' +
                ", badge=" + badge +
                ", alert='" + alert + '\'' +
                '}';
    }
}
