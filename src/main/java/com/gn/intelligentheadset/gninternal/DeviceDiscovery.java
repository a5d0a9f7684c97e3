/*
 * Defines a scanner contract: a caller starts a scan with a DiscoveryListener, which is told when
 * the scan starts, as devices are found, lost or updated, and when it finishes with the final list
 * and a DiscoveryResult. Each hit is a DiscoveredDevice carrying a descriptor and a signal
 * strength, and is identified by its descriptor alone.
 */
package com.gn.intelligentheadset.gninternal;

import com.gn.intelligentheadset.IHSDevice;
import com.gn.intelligentheadset.IHSDeviceDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A device discovery entity
 * 
 */
public interface DeviceDiscovery
{
    public interface DiscoveryListener
    {
        public void onScanStarted();

        public void onScanFinished(List<DiscoveredDevice> list, DiscoveryResult result);

        public void onDeviceFound(DiscoveredDevice discoveredDevice);

        public void onDeviceLost(DiscoveredDevice discoveredDevice);

        public void onDeviceUpdated(DiscoveredDevice discoveredDevice);
    }

    public enum DiscoveryResult {SUCCESS, CANCELED, INFRASTRUCTURE_NOT_READY, UNKNOWN_FAILURE, ALREADY_RUNNING };
    public enum DiscoveryMode {HEADSET, SENSORPACKONLY, SIMULATOR};

    /**
     * Indicates index to the selected device in case start discovery was called with previous
     * device list.
     */
    final static public int NO_DEVICE = -1;

    /**
     * Start discovery scan with previous (old) device list.
     */
    public DiscoveryResult startDiscovery(DiscoveryListener listener, final List<IHSDevice> old_device_list, int selected_index);
    public void stopDiscovery();
    public List<DiscoveredDevice> getDevices();
    public boolean isAvailable();
    public DiscoveryMode getMode();
    public boolean isScanning();

    /**
     * Two instances with equal descriptors count as the same device, so list contains, indexOf and
     * remove match a fresh report against an older entry even when its rssi differs.
     */
    public static class DiscoveredDevice
    {
        public final IHSDeviceDescriptor descriptor;
        /**
         * Stored as a float although the constructor takes an int, so -60 becomes -60.0.
         */
        public final float rssi;

        public Map<String, Object> extras;

        public DiscoveredDevice(IHSDeviceDescriptor descriptor, int rssi)
        {
            this.descriptor = descriptor;
            this.rssi = rssi;
            // Each device gets its own empty map, so extras never starts out null.
            this.extras = new HashMap<String, Object>();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj != null)
            {
                if (super.equals(obj)) return true;
                if (obj instanceof DiscoveredDevice)
                {
                    return ((DiscoveredDevice)obj).descriptor.equals(this.descriptor);
                }
            }
            return false;
        }
    }
}
