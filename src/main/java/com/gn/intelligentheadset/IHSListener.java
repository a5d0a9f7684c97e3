package com.gn.intelligentheadset;

import java.util.List;

/**
 * The application's listener for IHS events; every handler is empty, so an app overrides only
 * what it needs.
 */
public abstract class IHSListener
{
    /**
     * DemoActivity connects only on READY. BAD_API_KEY and ERROR_NO_BLE_SUPPORT are other outcomes
     * an app can receive.
     */
    public enum APIStatus { READY, BAD_API_KEY, ERROR_NO_BLE_SUPPORT, STOPPING, CLOSED }

    public void onAPIstatus(APIStatus apiStatus) { }

    public void onIHSDeviceSelectionRequired(List<IHSDeviceDescriptor> devices) { }

    public void onIHSDeviceSelected(IHSDevice device) { }

    public void onAudioRouteSet(boolean routed, String reason) { }
}
