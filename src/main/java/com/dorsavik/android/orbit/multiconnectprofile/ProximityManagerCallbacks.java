/*
 * Adds no methods to BleManagerCallbacks and serves as ProximityManager's callback type.
 */
package com.dorsavik.android.orbit.multiconnectprofile;

public interface ProximityManagerCallbacks extends BleManagerCallbacks {

}
