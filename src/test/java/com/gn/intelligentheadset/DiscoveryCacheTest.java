/*
 * Checks that DeviceDiscoveryCache keeps descriptors across instances through save, and that an LE
 * scan reports the cached labeled descriptor for a matching address. add returns the cache, so
 * calls chain. A second add with the same address but a plain descriptor does not replace the
 * labeled one, because the reloaded lookup still shows the label.
 */
package com.gn.intelligentheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.gn.intelligentheadset.gninternal.DeviceDiscovery;
import com.gn.intelligentheadset.gninternal.impl.discovery.DeviceDiscoveryCache;
import com.gn.intelligentheadset.gninternal.impl.discovery.LabeledDescriptor;
import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDescriptor;
import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDiscoverer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 12: the discovery cache. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryCacheTest
{
    private final IhsHost host = new IhsHost();

    @Test
    public void savedDescriptorsSurviveANewCacheAndReplaceScannedOnes()
    {
        LabeledDescriptor labeled = new LabeledDescriptor("00:11:22:33:44:DD", "GN IH Nine", "AA:BB:CC:DD:EE:03", "Desk");
        DeviceDiscoveryCache cache = new DeviceDiscoveryCache(host.app).add(labeled).add(new LeScanDescriptor("00:11:22:33:44:DD", "other"));
        assertTrue(cache.save());

        DeviceDiscoveryCache reloaded = new DeviceDiscoveryCache(host.app);
        // A lookup descriptor with a null name still finds the entry by its address.
        assertEquals("Desk / GN IH Nine", reloaded.find(new LeScanDescriptor("00:11:22:33:44:DD", null)).getName());

        List<DeviceDiscovery.DiscoveredDevice> found = new ArrayList<>();
        new LeScanDiscoverer(reloaded).startDiscovery(new FindHeadsetsTest.Found(found), null, -1);
        // The advertisement carries the identifier, so the discoverer reports the headset.
        FindHeadsetsTest.advertise(host.adapter, new Headset("00:11:22:33:44:DD", "GN IH Nine").device, true);
        IhsHost.idle();
        // The scanned descriptor is reported as the cached labeled descriptor for the same
        // address.
        assertTrue(found.get(0).descriptor instanceof LabeledDescriptor);
    }
}
