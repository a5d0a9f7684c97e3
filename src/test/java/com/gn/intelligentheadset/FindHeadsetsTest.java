/*
 * Tests that LE-scanned headsets carrying the SDK's identifier are offered for selection, and that
 * a connected device is remembered for the next start. advertise and Found are helpers that other
 * tests reuse. One test reloads a labeled descriptor into the manager's fallbackDevice after the
 * file copy is deleted. The other expects the remembered headset to be selected directly at the
 * next start, with no selection list afterwards.
 */
package com.gn.intelligentheadset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Environment;

import com.gn.intelligentheadset.gninternal.DeviceDiscovery;
import com.gn.intelligentheadset.gninternal.impl.discovery.LabeledDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 2: find headsets by LE scan, and the preferred one again at the next start. */
@RunWith(RobolectricTestRunner.class)
public class FindHeadsetsTest
{
    /**
     * Only advertisements carrying these 16 bytes are offered, as the speaker advertised without
     * them in the test below shows.
     */
    private static final byte[] IDENTIFIER = {-34, -90, -66, 21, 2, 28, 105, -111, -78, 65, 123, 19, -33, 81, -94, 124};

    /** The headset's advertisement, with or without the SDK's identifier, reaches every LE scan. */
    static void advertise(BluetoothAdapter adapter, BluetoothDevice device, boolean withIdentifier)
    {
        // 31 bytes is the size of a legacy BLE advertising payload; bytes 5 to 20 hold the
        // identifier and the rest stay zero.
        byte[] record = new byte[31];
        if (withIdentifier) System.arraycopy(IDENTIFIER, 0, record, 5, 16);
        // Looping over a copy keeps the loop steady if a callback starts or stops a scan, which
        // would change the adapter's list.
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
        {
            scan.onLeScan(device, -55, record);
        }
    }

    /** A discovery listener keeping what is found. */
    static class Found implements DeviceDiscovery.DiscoveryListener
    {
        /**
         * The list belongs to the caller; only onDeviceFound adds to it, and the other callbacks
         * ignore their events.
         */
        final List<DeviceDiscovery.DiscoveredDevice> found;

        Found(List<DeviceDiscovery.DiscoveredDevice> found)
        {
            this.found = found;
        }

        public void onScanStarted() {}

        public void onScanFinished(List<DeviceDiscovery.DiscoveredDevice> list, DeviceDiscovery.DiscoveryResult result) {}

        public void onDeviceFound(DeviceDiscovery.DiscoveredDevice device)
        {
            found.add(device);
        }

        public void onDeviceLost(DeviceDiscovery.DiscoveredDevice device) {}

        public void onDeviceUpdated(DeviceDiscovery.DiscoveredDevice device) {}
    }

    @Test
    public void aLabeledPreferredDeviceIsLoadedFromThePreferencesWithItsRemoteAddress()
    {
        Headset headset = new Headset("00:11:22:33:44:F0", "GN IH Twelve");
        // Connecting with a labeled descriptor makes it the preferred device for the next start.
        new IhsHost().connect(headset, new LabeledDescriptor(headset.address, "GN IH Twelve", "AA:BB:CC:DD:EE:04", "Desk"));
        // With the file copy deleted, the next start must take the descriptor from the
        // preferences.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "IHSSDK/fallbackdevice.bin").delete();

        IhsHost next = new IhsHost();
        next.startServiceBehindLicence();
        // fallbackDevice is private and is read by reflection.
        LabeledDescriptor loaded = ReflectionHelpers.getField(next.manager, "fallbackDevice");
        assertEquals("AA:BB:CC:DD:EE:04", loaded.remoteAddress);
        assertEquals("Desk / GN IH Twelve", loaded.getName());
    }

    @Test
    public void scannedHeadsetsAreOfferedAndTheConnectedOneIsSelectedAtOnceAtTheNextStart() throws Exception
    {
        IhsHost host = new IhsHost();
        Headset headset = new Headset("00:11:22:33:44:EE", "GN IH Ten");
        host.startServiceBehindLicence();
        host.open();
        assertEquals(IHS.ConnectResult.STARTED, host.ihs.connect());
        // The speaker advertises without the identifier, so the offered list below must hold only
        // the headset.
        advertise(host.adapter, new Headset("00:11:22:33:44:EF", "Speaker").device, false);
        advertise(host.adapter, headset.device, true);
        IhsHost.idle();
        // Takes the most recent selection list offered to the listener.
        List<IHSDeviceDescriptor> offered = host.listener.selections.get(host.listener.selections.size() - 1);
        assertEquals(1, offered.size());
        assertEquals("GN IH Ten", offered.get(0).getName());

        host.ihs.selectDevice(offered.get(0));
        IhsHost.idle();
        headset.connect(-60);
        IhsHost.idle();

        // A new host with the same stored preference acts as the next start.
        IhsHost next = new IhsHost();
        next.startServiceBehindLicence();
        next.open();
        next.ihs.connect();
        // Another identified headset advertises first, but the remembered headset is the one
        // expected to be selected.
        advertise(next.adapter, new Headset("00:11:22:33:44:ED", "GN IH Nine").device, true);
        advertise(next.adapter, headset.device, true);
        IhsHost.idle();
        assertEquals("GN IH Ten", next.listener.selected.get(0).getName());
        // Waiting 3.5 s and idling gives any delayed selection list time to appear; none may
        // appear.
        Thread.sleep(3500);
        IhsHost.idle();
        assertEquals(0, next.listener.selections.size());
    }
}
