/*
 * Declares the contract for a headset device. It offers getters and setters for a ConfigBlock, a
 * SensorOffset and a ChannelSettings value, a read-only ScaledTriple, and plain getters for ints,
 * booleans, a float and a SphereFitter. Change notices reach registered DeviceListener objects.
 */
package com.gn.intelligentheadset.gninternal.device;

import com.gn.intelligentheadset.gninternal.impl.SphereFitter;
import com.gn.intelligentheadset.gninternal.impl.telemetry.ChannelSettings;
import com.gn.intelligentheadset.gninternal.impl.telemetry.ConfigBlock;
import com.gn.intelligentheadset.gninternal.impl.telemetry.ScaledTriple;
import com.gn.intelligentheadset.gninternal.impl.telemetry.SensorOffset;

public interface HeadsetDevice {

    ConfigBlock getBatteryInfo();

    void setBatteryInfo(ConfigBlock batteryInfo);

    SensorOffset getConnectionInfo();

    void setConnectionInfo(SensorOffset connectionInfo);

    ChannelSettings getStatus();

    void setStatus(ChannelSettings channelSettings);

    /**
     * Unlike the three values above, this one has no setter here, though onSettingsChanged reports
     * changes to it.
     */
    ScaledTriple getSettings();

    int getBatteryLevel();

    boolean isConnected();

    boolean isCharging();

    SphereFitter getProfile();

    int getGPSFixQuality();

    float getGPSHeading();

    boolean isEnabled();

    void addDeviceListener(DeviceListener listener);

    void removeDeviceListener(DeviceListener listener);

    /**
     * All four callbacks have empty bodies, so a subclass overrides only the events it needs, and
     * each callback receives the device that raised it.
     */
    abstract class DeviceListener {

        public void onBatteryInfoChanged(HeadsetDevice device, ConfigBlock batteryInfo) {

        }

        public void onConnectionInfoChanged(HeadsetDevice device, SensorOffset connectionInfo) {

        }

        public void onStatusChanged(HeadsetDevice device, ChannelSettings channelSettings) {

        }

        public void onSettingsChanged(HeadsetDevice device, ScaledTriple scaledTriple) {

        }

    }

}
