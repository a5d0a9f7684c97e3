/*
 * Checks the equality rules for discovery descriptors and the sphere fitter. Descriptors of
 * different kinds are equal when their addresses match, labeled descriptors are also equal to each
 * other when their remote addresses match, and a null address matches nothing. The sphere test
 * feeds six points lying on a sphere of radius 100 around (10, 20, 30) and expects no result until
 * the sixth point arrives.
 */
package com.gn.intelligentheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gn.intelligentheadset.gninternal.DeviceDiscovery;
import com.gn.intelligentheadset.gninternal.impl.SphereFitter;
import com.gn.intelligentheadset.gninternal.impl.discovery.LabeledDescriptor;
import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDescriptor;
import com.gn.intelligentheadset.gninternal.impl.discovery.NsdDescriptor;
import com.gn.intelligentheadset.gninternal.impl.telemetry.ScaledTriple;

import org.junit.Test;

/** Descriptor equality, which the cache and discovery rest on, and the sphere fit. */
public class DescriptorTest
{
    @Test
    public void descriptorsAreEqualByAddressOrByRemoteAddressWhenLabeled()
    {
        LeScanDescriptor scanned = new LeScanDescriptor("00:11", "GN IH");
        LabeledDescriptor labeled = new LabeledDescriptor("00:11", "GN IH", "AA:BB", "Desk");
        // These are equal because both addresses are 00:11, even though the types differ.
        assertEquals(scanned, labeled);
        // Two labeled descriptors with different addresses are equal because both have the remote
        // address AA:BB.
        assertEquals(labeled, new LabeledDescriptor("00:22", "other", "AA:BB", null));
        // A scanned descriptor has no remote address, so a different address makes it unequal to
        // the labeled one.
        assertNotEquals(scanned, new LabeledDescriptor("00:22", "other", "AA:BB", null));
        assertEquals(new NsdDescriptor("00:11", "sim"), scanned);
        // Two descriptors with a null address are never equal, even when their names are the same.
        assertNotEquals(new LeScanDescriptor(null, "GN IH"), new LeScanDescriptor(null, "GN IH"));
        assertFalse(new LeScanDescriptor("00:11", "").isValid());
        assertEquals("Desk / GN IH", labeled.getName());
        // The label and name are joined with " / ", and toString adds the remote address and the
        // address in brackets.
        assertEquals("Desk [AA:BB] / GN IH [00:11]", labeled.toString());
        // Equality of discovered devices follows their descriptors and ignores the RSSI, here -40
        // against -90.
        assertEquals(new DeviceDiscovery.DiscoveredDevice(scanned, -40), new DeviceDiscovery.DiscoveredDevice(labeled, -90));
    }

    @Test
    public void theSphereFitNeedsAFullBufferAndFindsAKnownSphere()
    {
        SphereFitter fitter = new SphereFitter(6);
        // Each point is the centre moved by 100 along one axis, for example (110, 20, 30) is +100
        // on x.
        int[][] points = {{110, 20, 30}, {-90, 20, 30}, {10, 120, 30}, {10, -80, 30}, {10, 20, 130}, {10, 20, -70}};
        for (int i = 0; i < 5; i++) fitter.addSample(new ScaledTriple(points[i][0], points[i][1], points[i][2]));
        // A fitter built for 6 samples returns null while it holds only 5.
        assertNull(fitter.getResult());
        fitter.addSample(new ScaledTriple(points[5][0], points[5][1], points[5][2]));
        SphereFitter.FitResult fit = fitter.getResult();
        assertEquals(100, fit.getRadius());
        assertEquals(10, fit.getCenter().x);
        assertEquals(20, fit.getCenter().y);
        assertEquals(30, fit.getCenter().z);
        // Points lying exactly on the sphere give a relative error of 0 percent.
        assertEquals(0, fit.getRelativeErrorPercent());
        assertTrue(fitter.isReady());
    }
}
