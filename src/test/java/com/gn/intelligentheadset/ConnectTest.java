/*
 * Follows a selected headset through connecting on Robolectric's Bluetooth shadows. The shared
 * connect helper starts the service, opens IHS and selects the headset by descriptor. It then adds
 * a listener that logs each state, static info string and RSSI, and lets the headset connect. The
 * tests check the challenge response written to the headset, static info, lingering then
 * disconnecting once sensor data stops, the software revision when that characteristic is absent,
 * silence after unbind, and reconnection with a disconnect count after link loss and a Bluetooth
 * off/on cycle.
 */
package com.gn.intelligentheadset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.gn.intelligentheadset.IHSDevice.IHSDeviceConnectionState;
import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 4: connect to a headset and follow it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest
{
    private final IhsHost host = new IhsHost();
    private final Headset headset = new Headset("00:11:22:33:44:55", "GN IH One");
    /**
     * Holds states, revision strings and RSSI integers together; copy-on-write lets waitFor read
     * it while it grows.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final IHSDevice.IHSDeviceListener follower = new IHSDevice.IHSDeviceListener()
    {
        @Override
        public void connectedStateChanged(IHSDevice device, IHSDeviceConnectionState state)
        {
            events.add(state);
        }

        @Override
        public void staticInfoAvailable(IHSDevice device)
        {
            events.add(device.getFirmwareRevision() + " " + device.getSoftwareRevision());
        }

        @Override
        public void rssiAvailable(IHSDevice device, int rssi)
        {
            events.add(rssi);
        }
    };

    private IHSDevice connect()
    {
        host.startServiceBehindLicence();
        host.open();
        // Selecting by descriptor without a discovery still delivers the device through
        // onIHSDeviceSelected.
        host.ihs.selectDevice(new LeScanDescriptor(headset.address, "GN IH One"));
        IhsHost.idle();
        IHSDevice device = host.listener.selected.get(0);
        device.addListener(follower);
        // Connects with an RSSI of -60, which the follower later logs.
        headset.connect(-60);
        IhsHost.idle();
        return device;
    }

    @Test
    public void aSelectedHeadsetConnectsAnswersTheChallengeAndLingersWhenDataStops()
    {
        IHSDevice device = connect();

        assertTrue(events.indexOf(IHSDeviceConnectionState.IHSDeviceConnectionStateConnecting)
                < events.indexOf(IHSDeviceConnectionState.IHSDeviceConnectionStateConnected));
        // The first write to the response characteristic must match these four bytes exactly.
        assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12}, headset.written(Headset.RESPONSE).get(0));
        // Firmware and software revision joined by a space, as staticInfoAvailable logs them.
        assertTrue(events.contains("2.1 3.0.1042"));
        assertTrue(events.contains(-60));
        assertEquals(IHSDeviceConnectionState.IHSDeviceConnectionStateConnected, device.getConnectionState());

        // Clearing the sensor settings value stops data: Lingering must follow within 5 s and
        // Disconnected within 8 s.
        headset.set(Headset.SENSOR_SETTINGS, null);
        IhsHost.waitFor(() -> events.contains(IHSDeviceConnectionState.IHSDeviceConnectionStateLingering), 5000);
        IhsHost.waitFor(() -> device.getConnectionState() == IHSDeviceConnectionState.IHSDeviceConnectionStateDisconnected, 8000);
    }

    @Test
    public void theSystemIdIsNeverTakenForTheSoftwareRevision()
    {
        // The address characteristic gets a text value and the software revision characteristic is
        // removed, so the revision can only come from elsewhere.
        headset.set(Headset.ADDRESS, "IHS-B9".getBytes());
        headset.services.get(0).getCharacteristics().remove(headset.characteristics.get(Headset.SOFTWARE));
        IHSDevice device = connect();

        assertEquals(IHSDeviceConnectionState.IHSDeviceConnectionStateConnected, device.getConnectionState());
        // The revision stays empty rather than taking the value set on the address characteristic.
        assertEquals("", device.getSoftwareRevision());
    }

    @Test
    public void afterUnbindTheSelectedHeadsetNoLongerCallsTheApp()
    {
        connect();
        // Events from before unbind are cleared below, so only later ones count.
        host.ihs.unbind();
        IhsHost.idle();
        events.clear();

        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        IhsHost.idle();
        // A Bluetooth-off broadcast after unbind must log nothing.
        assertEquals(List.of(), events);
    }

    @Test
    public void bluetoothOffAndQuicklyOnAgainReconnectsAndLinkLossIsCounted()
    {
        IHSDevice device = connect();

        // A link loss not asked for by the app is counted and triggers one new GATT connection.
        Shadows.shadowOf(headset.gatt).notifyDisconnection(headset.address);
        IhsHost.idle();
        assertEquals(1, device.getNumberOfDisconnects());
        // Two GATT objects: the first connection and the reconnection.
        assertEquals(2, Shadows.shadowOf(headset.device).getBluetoothGatts().size());

        // Each adapter state is broadcast and idled on its own, off and then on.
        for (int state : new int[] {BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON})
        {
            host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            IhsHost.idle();
        }
        assertTrue(events.indexOf(IHSDeviceConnectionState.IHSDeviceConnectionStateBluetoothOff)
                < events.lastIndexOf(IHSDeviceConnectionState.IHSDeviceConnectionStateBluetoothOn));
        // The off/on cycle opens a third GATT.
        assertEquals(3, Shadows.shadowOf(headset.device).getBluetoothGatts().size());
    }
}
