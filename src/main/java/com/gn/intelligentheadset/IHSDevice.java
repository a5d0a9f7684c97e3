/*
 * Declares what an app can do with one selected headset: read its static details and disconnect
 * count, get its four subsystems, follow it through listeners, and connect or disconnect it.
 * Connection progress is a single IHSDeviceConnectionState value. An app can poll it with
 * getConnectionState, or each added IHSDeviceListener receives it through connectedStateChanged,
 * alongside static-info and signal-strength events.
 */
package com.gn.intelligentheadset;

import com.gn.intelligentheadset.subsys.IHSAudio3DPlayer;
import com.gn.intelligentheadset.subsys.IHSButtonHandler;
import com.gn.intelligentheadset.subsys.IHSSensorPack;
import com.gn.intelligentheadset.subsys.IHSSoftwareUpdater;

/**
 * One intelligent headset: its connection, static info and subsystems.
 */
public interface IHSDevice
{
    /**
     * Covers adapter power as well as link phases; ConnectTest sees Connecting before Connected,
     * then Lingering when data stops and Disconnected after it.
     */
    public enum IHSDeviceConnectionState {
        IHSDeviceConnectionStateNone,
        IHSDeviceConnectionStateDiscovering,
        IHSDeviceConnectionStateDisconnected,
        IHSDeviceConnectionStateDeviceNotFound,
        IHSDeviceConnectionStateConnecting,
        IHSDeviceConnectionStateConnected,
        IHSDeviceConnectionStateLingering,
        IHSDeviceConnectionStateConnectionTakesTooLong,
        IHSDeviceConnectionStateBluetoothOn,
        IHSDeviceConnectionStateBluetoothOff
    }

    /**
     * Callbacks have empty bodies, so a listener overrides only the events it needs.
     */
    public static abstract class IHSDeviceListener {
        /**
         * The device is passed in so one listener object can follow several headsets.
         */
        public void connectedStateChanged(IHSDevice device, IHSDeviceConnectionState connectionState) { }

        public void staticInfoAvailable(IHSDevice device) { }

        public void rssiAvailable(IHSDevice device, int rssi) { }
    }

    public String getName();

    public String getFirmwareRevision();

    public String getSoftwareRevision();

    public int getNumberOfDisconnects();

    public IHSAudio3DPlayer getAudio3DPlayer();

    public IHSSensorPack getSensorPack();

    public IHSSoftwareUpdater getSoftwareUpdater();

    public IHSButtonHandler getButtonHandler();

    public void addListener(IHSDeviceListener listener);

    public void removeListener(IHSDeviceListener listener);

    public IHSDeviceConnectionState getConnectionState();

    /**
     * ConnectTest connects a headset with -60 and sees that same value through rssiAvailable.
     */
    public int getRSSI();

    public void connect();

    public void disconnect();
}
