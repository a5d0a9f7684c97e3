package com.gn.intelligentheadset.gninternal;

import com.gn.intelligentheadset.IHS;
import com.gn.intelligentheadset.IHSDevice;
import com.gn.intelligentheadset.IHSDeviceDescriptor;
import com.gn.intelligentheadset.subsys.IHSAudio3DSound;

import java.util.List;

/**
 * Interface describing the API accessible after IHS has been initialized.
 */
public interface IhsManager
{
    /**
     * Callbacks registered with addCallback; removeCallback unregisters them.
     */
    public interface IhsCallback
    {
        public void onDeviceFound(IHSDevice result);

        public void onDevicesListed(List<IHSDevice> result);

        /**
         * Reports the result of an operation.
         *
         * @param success True on success
         * @param message The message returned
         */
        public void onOperationResult(boolean success, String message);

    }

    // DEFAULT API and setup
    public void initialize();

    public void setApiKey(String key);

    public boolean isApiKeyValid();

    public void setLogLevel(int levelAndroidSDK);

    public IHS.ConnectResult connect();

    public IHS.ConnectResult reconnect();

    public void disconnect();

    public void addCallback(IhsCallback callback);

    public void removeCallback(IhsCallback callback);

    public IHSAudio3DSound createSound(IHS.SoundSource location, IHS.SoundFormat format, String[] assetList);

    public DeviceDiscovery getDiscovery(DeviceDiscovery.DiscoveryMode mode);

    /**
     * Returns a device object for the given descriptor; setActiveDevice then makes a device the
     * current one.
     */
    public IHSDevice getDevice(IHSDeviceDescriptor device); // build a device for a purpose

    public void setActiveDevice(IHSDevice device);  // switch the current active device

    // Cleans up everything
    public void shutdown();
}
