/*
 * Runs the sensor pack against the fake headset and host. One test connects with a phone location
 * and a preset battery block. It then checks the blocks the SDK writes, what listeners hear from
 * notifications, and the sphere fit built from status samples. The other test checks that
 * listeners removing themselves during dispatch are each still called once. JUnit builds a new
 * instance per test, so each test starts with a fresh host, headset and heard list.
 */
package com.gn.intelligentheadset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.gn.intelligentheadset.gninternal.device.HeadsetDevice;
import com.gn.intelligentheadset.gninternal.impl.SphereFitter;
import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDescriptor;
import com.gn.intelligentheadset.gninternal.impl.telemetry.ConfigBlock;
import com.gn.intelligentheadset.gninternal.impl.telemetry.SensorOffset;
import com.gn.intelligentheadset.subsys.IHSSensorPack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 5: the sensor pack. */
@RunWith(RobolectricTestRunner.class)
public class SensorPackTest
{
    private final IhsHost host = new IhsHost();
    private final Headset headset = new Headset("00:11:22:33:44:66", "GN IH Two");
    private final List<String> heard = new ArrayList<>();

    @Test
    public void notificationsReachListenersAndLocationAndBlocksGoToTheHeadset()
    {
        // The location permission and a last known GPS fix give the SDK a phone position; the
        // later asserts find it in the connection block.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(-55.5);
        phone.setLongitude(-12.5);
        phone.setAltitude(20);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
        // Preset before connecting, so the battery listener's first block carries this value.
        headset.set(Headset.BATTERY, new byte[] {'w', 10, 0, 20, 0, 3, 0});

        IHSSensorPack pack = host.connect(headset, new LeScanDescriptor(headset.address, "GN IH Two")).getSensorPack();
        // The first CONNECTION write after connecting is pinned byte for byte.
        assertArrayEquals(new byte[] {20, 0, (byte) 0xD5, (byte) 0xFD, (byte) 0x83, (byte) 0xFF}, headset.written(Headset.CONNECTION).get(0));

        // The pack object is also the internal HeadsetDevice, which exposes block-level listeners
        // and the calibration profile.
        HeadsetDevice blocks = (HeadsetDevice) pack;
        List<ConfigBlock> battery = new ArrayList<>();
        List<SensorOffset> connection = new ArrayList<>();
        blocks.addDeviceListener(new HeadsetDevice.DeviceListener()
        {
            @Override
            public void onBatteryInfoChanged(HeadsetDevice device, ConfigBlock info)
            {
                battery.add(info);
            }

            @Override
            public void onConnectionInfoChanged(HeadsetDevice device, SensorOffset info)
            {
                connection.add(info);
            }
        });
        // the cached block at once, then the block the poll reads back from the headset
        IhsHost.waitFor(() -> connection.size() > 1, 3000);
        // The block read back carries the phone's latitude and longitude set above, within 0.001.
        assertEquals(-55.5f, connection.get(1).latitude, 0.001);
        assertEquals(-12.5f, connection.get(1).longitude, 0.001);

        pack.addListener(new IHSSensorPack.IHSSensorsListener()
        {
            @Override
            public void onIMUDataReceived(IHSSensorPack p)
            {
                heard.add(p.getFusedHeading() + " " + p.getPitch() + " " + p.getRoll() + " " + p.getYaw());
            }

            @Override
            public void accelerometer3AxisDataChanged(IHSSensorPack p, IHSSensorPack.IHSAHRS3AxisStruct axes)
            {
                heard.add("accel " + Math.round(axes.x) + " " + Math.round(axes.y));
            }

            @Override
            public void locationChangedTo(IHSSensorPack p, double latitude, double longitude)
            {
                heard.add("at " + latitude + " " + longitude + " ±" + p.getHorizontalAccuracy());
            }
        });
        headset.notify(Headset.FUSED, new byte[] {(byte) 0xD2, 4, (byte) 0xCE, -1, 25, 0, 0, 0, 0, 0, (byte) 0x9C, -1, (byte) 0x84, 3});
        headset.notify(Headset.ACCEL, new byte[] {(byte) 0xFF, 0x3F, 1, (byte) 0xC0, 0, 0});
        headset.notify(Headset.GPS_DATA, new byte[] {(byte) 0x80, (byte) 0xC3, (byte) 0xC9, 1, (byte) 0x80, (byte) 0x8D, 0x5B, 0,
                0, 0, 0, (byte) 0xA0, 0x7B, 0, 0x60, (byte) 0x80});
        // Runs any work that the three notifications queued on the main looper before the asserts.
        IhsHost.idle();
        assertEquals(90.0f, pack.getCompassHeading(), 0.01);
        // Only the last three lines are compared, one per notification, so anything heard earlier
        // does not matter.
        assertEquals(List.of("123.4 -5.0 2.5 -10.0", "accel 1 -1", "at 50.0 10.0 ±3.0"), heard.subList(heard.size() - 3, heard.size()));
        // A second CONNECTION write follows these notifications and is pinned too.
        assertArrayEquals(new byte[] {0, 0, (byte) 0xF4, 1, 100, 0}, headset.written(Headset.CONNECTION).get(1));

        // The first battery block heard holds the interval and retry count of the block preset
        // before connecting.
        assertEquals(10, battery.get(0).intervalSec);
        assertEquals(3, battery.get(0).retryCount);
        blocks.setBatteryInfo(new ConfigBlock(false, 60, 5, 1));
        // Setting a block writes its encoded form to BATTERY, and this is the first write there.
        assertArrayEquals(new byte[] {0, 60, 0, 5, 0, 1, 0}, headset.written(Headset.BATTERY).get(0));

        // status samples on a sphere of radius 300 around (100, -50, 20), in the headset's raw units
        for (int i = 0; i < 500; i++)
        {
            // z runs evenly from 0.998 down to -0.998, r is the ring radius at that height, and a
            // steps by a fixed angle, which spreads the 500 points over the whole sphere.
            double z = 1 - 2 * (i + 0.5) / 500, r = Math.sqrt(1 - z * z), a = i * 2.399963;
            headset.notify(Headset.STATUS, raw(100 + 300 * r * Math.cos(a), -50 + 300 * r * Math.sin(a), 20 + 300 * z));
        }
        // The profile has fitted the status samples; radius and centre are checked in the units
        // used before raw scaled them, within 2.
        SphereFitter.FitResult fit = blocks.getProfile().getResult();
        assertNotNull(fit);
        assertEquals(300, fit.getRadius(), 2);
        assertEquals(100, fit.getCenter().x, 2);
        assertEquals(-50, fit.getCenter().y, 2);
        assertEquals(20, fit.getCenter().z, 2);
    }

    @Test
    public void listenersMayRemoveThemselvesWhileTheyAreCalled()
    {
        IHSSensorPack pack = host.connect(headset, new LeScanDescriptor(headset.address, "GN IH Two")).getSensorPack();
        // Two identical listeners each remove themselves inside their own callback; both must
        // still run once, so removal during dispatch must neither skip the other listener nor
        // throw.
        for (int i = 0; i < 2; i++)
        {
            pack.addListener(new IHSSensorPack.IHSSensorsListener()
            {
                @Override
                public void gpsSignalQualityChangedTo(IHSSensorPack p, float quality)
                {
                    heard.add("called once");
                    p.removeListener(this);
                }
            });
        }
        // The same 16 bytes that TelemetryTest reads as signal quality 0.5, enough to reach
        // gpsSignalQualityChangedTo.
        headset.notify(Headset.GPS_DATA, new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x80, 0, 0, 0, (byte) 0x80});
        IhsHost.idle();
        assertEquals(2, heard.size());
    }

    private static byte[] raw(double... values)
    {
        byte[] bytes = new byte[6];
        for (int i = 0; i < 3; i++)
        {
            // Each value is scaled by 1.34, rounded and written as a little-endian 16-bit pair.
            // For 100 that is 134, giving bytes 134 and 0. For -50 it is -67, giving low byte 0xBD
            // and high byte 0xFF from the sign-extending shift. Values beyond 16 bits lose their
            // upper bits.
            int v = (int) Math.round(values[i] * 1.34);
            bytes[2 * i] = (byte) v;
            bytes[2 * i + 1] = (byte) (v >> 8);
        }
        return bytes;
    }
}
