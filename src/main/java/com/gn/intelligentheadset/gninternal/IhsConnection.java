/*
 * Describes one headset connection: getters expose its name, address, descriptor and its current
 * state, audio and settings records, setters change settings and volume, and registered
 * ConnectionListeners are told when any of those three records changes.
 */
package com.gn.intelligentheadset.gninternal;

import com.gn.intelligentheadset.IHSDeviceDescriptor;
import com.gn.intelligentheadset.gninternal.impl.telemetry.ChannelMap;
import com.gn.intelligentheadset.gninternal.impl.telemetry.StatusFlags;
import com.gn.intelligentheadset.gninternal.impl.telemetry.TimeRecord;

public interface IhsConnection
{
    /**
     * An abstract class with empty default methods, so a listener overrides only the events it
     * cares about.
     */
    abstract public static class ConnectionListener
    {
        public void onSettingsChanged(IhsConnection device, StatusFlags settings) {}

        public void onStateChanged(IhsConnection device, ChannelMap state) {}

        public void onAudioChanged(IhsConnection device, TimeRecord audioState) {}
    }

    public String getName2();

    public String getAddress();

    public ChannelMap getState();

    public TimeRecord getAudioState();

    public StatusFlags getSettings();

    public void setSettings(StatusFlags settings);

    public void setVolume(int volume);

    public void addListener2(ConnectionListener listener);

    public void removeListener2(ConnectionListener listener);

    public IHSDeviceDescriptor getDescriptor();

    public boolean isConnected();
}
