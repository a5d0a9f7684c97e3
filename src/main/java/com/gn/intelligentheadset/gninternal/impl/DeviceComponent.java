/*
 * Contract for headset modules: attached to a GATT channel, then polled, reset, toggled or
 * released.
 */
package com.gn.intelligentheadset.gninternal.impl;

import com.gn.intelligentheadset.gninternal.impl.ble.GattChannel;

public interface DeviceComponent {
    void attach(GattChannel channel);
    void reset();
    void setListening(boolean state);
    void poll();
    void release();
}
