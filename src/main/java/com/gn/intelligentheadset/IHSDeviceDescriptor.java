package com.gn.intelligentheadset;

/**
 * Describes a headset found by a discovery, before a device object is made for it.
 */
public interface IHSDeviceDescriptor
{
    /**
     * Only the name is exposed. The app passes the descriptor itself to IHS.selectDevice.
     */
    public String getName();
}
