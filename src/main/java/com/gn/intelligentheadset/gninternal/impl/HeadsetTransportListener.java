/*
 * Translates TransportManager callbacks into HeadsetDevice calls. GATT availability binds the
 * channel, GATT release resets cached state, and RSSI updates are stored and posted. Transport
 * states map onto public connection states and drive the connect-timeout and linger timers.
 */
package com.gn.intelligentheadset.gninternal.impl;

import com.gn.intelligentheadset.IHSDevice;
import com.gn.intelligentheadset.gninternal.impl.ble.GattChannel;
import com.gn.intelligentheadset.gninternal.impl.ble.TransportManager;

class HeadsetTransportListener implements TransportManager.TransportListener {
    final HeadsetDevice device;

    HeadsetTransportListener(HeadsetDevice device) {
        this.device = device;
    }

    @Override
    public void onGattAvailable(GattChannel channel) {
        device.bindGatt(channel);
    }

    @Override
    public void onGattReleased(GattChannel channel) {
        device.resetState();
    }

    @Override
    public void onTransportStateChanged(TransportState state) {
        switch (state) {
            case SEARCHING: {
                device.setConnectionState(IHSDevice.IHSDeviceConnectionState.IHSDeviceConnectionStateDiscovering);
                break;
            }
            case DISCONNECTED: {
                // Counts the drop and stops a pending linger stage before reporting Disconnected.
                device.disconnectCount++;
                device.cancelLingerTimer();
                device.setConnectionState(IHSDevice.IHSDeviceConnectionState.IHSDeviceConnectionStateDisconnected);
                break;
            }
            case NOT_FOUND: {
                device.setConnectionState(IHSDevice.IHSDeviceConnectionState.IHSDeviceConnectionStateDeviceNotFound);
                break;
            }
            case CONNECTING: {
                // Arms the 60 s slow-connection timer, which HAVE_SERVICES cancels.
                device.startConnectTimeout();
                device.setConnectionState(IHSDevice.IHSDeviceConnectionState.IHSDeviceConnectionStateConnecting);
                break;
            }
            case RECONNECTING: {
                device.setConnectionState(IHSDevice.IHSDeviceConnectionState.IHSDeviceConnectionStateConnecting);
                break;
            }
            case CONNECTED: {
                // A link alone still reports Connecting. Connected comes only with HAVE_DATA,
                // which also starts the linger sequence.
                device.setConnectionState(IHSDevice.IHSDeviceConnectionState.IHSDeviceConnectionStateConnecting);
                break;
            }
            case HAVE_SERVICES: {
                device.cancelConnectTimeout();
                device.setConnectionState(IHSDevice.IHSDeviceConnectionState.IHSDeviceConnectionStateConnecting);
                break;
            }
            case HAVE_DATA: {
                device.setConnectionState(IHSDevice.IHSDeviceConnectionState.IHSDeviceConnectionStateConnected);
                device.startLingerTimer();
                break;
            }
        }
    }

    @Override
    public void onRssiChanged(int value) {
        // Writes the field before posting, so the posted runnable reads the new value.
        device.rssi = value;
        device.notifyRssiChanged();
    }
}
