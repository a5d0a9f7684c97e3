/*
 * Pins the headset's byte-block decoders and encoders with hand-made arrays. The tests cover which
 * fields read signed or unsigned, how scaled values come out, how packed bits unpack, and how
 * settings blocks survive an encode and decode.
 */
package com.gn.intelligentheadset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gn.intelligentheadset.gninternal.impl.telemetry.ChannelMap;
import com.gn.intelligentheadset.gninternal.impl.telemetry.ChannelSettings;
import com.gn.intelligentheadset.gninternal.impl.telemetry.ConfigBlock;
import com.gn.intelligentheadset.gninternal.impl.telemetry.GpsFix;
import com.gn.intelligentheadset.gninternal.impl.telemetry.ScaledTriple;
import com.gn.intelligentheadset.gninternal.impl.telemetry.SensorOffset;
import com.gn.intelligentheadset.gninternal.impl.telemetry.StatusFlags;
import com.gn.intelligentheadset.gninternal.impl.telemetry.TelemetryReport;
import com.gn.intelligentheadset.gninternal.impl.telemetry.TimeRecord;
import com.gn.intelligentheadset.subsys.IHSSensorPack;

import org.junit.Test;

/** The headset's byte formats: little-endian fields, signed where the value can be negative. */
public class TelemetryTest
{
    /**
     * Narrows an int to a byte so array literals can hold 0x80 to 0xFF, which become negative
     * bytes; b(0xFF) is -1.
     */
    private static byte b(int value)
    {
        return (byte) value;
    }

    @Test
    public void reportsReadSignedAnglesAndUnsignedHeadingsAndFlags()
    {
        TelemetryReport report = new TelemetryReport(new byte[] {b(0x28), b(0x8C), b(0xFF), b(0xFF), 0, b(0x80), b(0xFF),
                b(0x1F), 3, 1, 0, b(0x80), b(0xFF), b(0xFF)});
        // These values are tenths: 6553.5 is 65535 read unsigned, while -3276.8 is -32768 read
        // signed.
        assertEquals(3588.0f, report.fusedHeading, 0.01);
        assertEquals(6553.5f, report.compassHeading, 0.01);
        assertEquals(-0.1f, report.pitch, 0.001);
        assertEquals(-3276.8f, report.roll, 0.01);
        assertEquals(-3276.8f, report.yaw, 0.01);
        assertEquals(-1, report.batteryLevel);
        assertEquals(259, report.magneticFieldStrength);
        assertTrue(report.flagBit1 && report.magneticDisturbance && report.charging && report.connected && report.gyroCalibrated);
        assertTrue(report.valid);
        // A report built with no bytes is marked invalid.
        assertFalse(new TelemetryReport().valid);

        IHSSensorPack.IHSAHRS3AxisStruct axes = new IHSSensorPack.IHSAHRS3AxisStruct(new byte[] {0, b(0x80), b(0xFF), b(0x7F), 0, 0});
        // A signed -32768 maps to -2.0 and 32767 to about 2.0.
        assertEquals(-2.0, axes.x, 0.001);
        assertEquals(2.0, axes.y, 0.001);
        // The little-endian pair 0xF0 0xFF is -16, sign-extended before its scaling gives -11.
        assertEquals(-11, new ScaledTriple(new byte[] {b(0xF0), b(0xFF), 0, 0, 0, 0}).x);
    }

    @Test
    public void aGpsFixWithoutTheVerticalBitHasNoAccuracyAndItsLocationNoneSet()
    {
        GpsFix fix = new GpsFix(new byte[] {b(0x80), b(0xC3), b(0xC9), 1, b(0x80), b(0x8D), 0x5B, 0, 0, 0, 0, b(0x60), 10, 0, 0x60, 0});
        assertEquals(50.0f, fix.latitude, 0);
        assertEquals(0.0f, fix.signalQuality, 0);
        assertEquals(3.0f, fix.accuracy, 0);
        assertEquals(1.0f, fix.speed, 0.001);
        // A fix made of all zero bytes gives a location with accuracy 0.
        assertEquals(0, new GpsFix(new byte[16]).toLocation().getAccuracy(), 0);
        assertEquals(0.5f, new GpsFix(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, b(0x80), 0, 0, 0, b(0x80)}).signalQuality, 0);
        assertFalse(fix.flagBit6);
        // Only byte 8 is set, to 0x40, and that alone sets flagBit6.
        assertTrue(new GpsFix(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0x40, 0, 0, 0, 0, 0, 0, 0}).flagBit6);
    }

    @Test
    public void channelMapsUnpackModesAndSignExtendEntries()
    {
        ChannelMap map = new ChannelMap(new byte[] {1, 1, 2, 0, b(0x1B), b(0x0E), b(0x90), 5, b(0xFB), 0, 0, 0, 0, 0, 0, 9});
        // Bytes 1 and 1 read little-endian as 0x0101, which is 257.
        assertEquals(257, map.sequence);
        assertEquals(2, map.flags);
        // 0x1B is binary 00011011; unpacked in pairs from the low bits, it gives 3, 2, 1 and 0 for
        // modes A to D. 0x0E gives 2 for E from its low two bits and 3 for F from the bits above.
        assertEquals(3, map.modeA);
        assertEquals(2, map.modeB);
        assertEquals(1, map.modeC);
        assertEquals(0, map.modeD);
        assertEquals(2, map.modeE);
        assertEquals(3, map.modeF);
        // 0x90 read as a signed byte is -112, just as 0xFB gives -5 for the first entry's level.
        assertEquals(-112, map.reserved);
        assertEquals(5, map.entries[0].channel);
        assertEquals(-5, map.entries[0].level);
        assertEquals(9, map.checksum);
        // A map built with no bytes defaults modeA to 4, beyond the 0 to 3 a two-bit field holds.
        assertEquals(4, new ChannelMap().modeA);
        // 65535 fills the first two bytes little-endian and leaves the other 13 of the 15 zero.
        assertArrayEquals(new byte[] {b(0xFF), b(0xFF), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, ChannelMap.encodeSequence(65535));
    }

    @Test
    public void settingBlocksRoundTripWithTruncatedTenths()
    {
        // Decoded, encoded and decoded again. Scales are tenths, so raw 25 gives 2.5 and the pair
        // 0, 1 gives 256, or 25.6.
        ChannelSettings settings = new ChannelSettings(new ChannelSettings(new byte[] {1, 0, 25, 0, 2, 0, 0, 1, 0, 0, 0, 0, 4, 0, 7, 0}).toBytes());
        assertEquals(2, settings.secondIndex);
        assertEquals(25.6f, settings.secondScale, 0.001);
        assertEquals(2.5f, settings.firstScale, 0.001);
        assertEquals(0.7f, settings.fourthScale, 0.001);

        SensorOffset offset = new SensorOffset(new SensorOffset(3, 1.25f, -2.0f).toBytes());
        // 1.25 comes back as 1.2, because the encoder truncates to tenths rather than rounding.
        assertEquals(1.2f, offset.latitude, 0.001);
        assertEquals(-2.0f, offset.longitude, 0.001);

        ConfigBlock config = new ConfigBlock(new ConfigBlock(true, -1, 40000, 2).toBytes());
        assertTrue(config.enabled);
        assertEquals(-1, config.intervalSec);
        // 40000 does not fit a signed 16-bit field and reads back as 40000 - 65536 = -25536.
        assertEquals(-25536, config.windowSec);
        assertFalse(new ConfigBlock(new byte[] {'W', 0, 0, 0, 0, 0, 0}).enabled);

        StatusFlags flags = new StatusFlags(new StatusFlags(true, false, true).toBytes());
        assertTrue(flags.flagBit2 && flags.flagBit1 && !flags.flagBit4);
        // A single byte of 0xF8 reads flagBit1 as false.
        assertFalse(new StatusFlags(new byte[] {b(0xF8)}).flagBit1);

        TimeRecord time = new TimeRecord(new byte[] {1, 0, 0, 1, 2, 0, 3, 0, b(0xFF), 4, 5, 0, 6});
        // The first four bytes 1, 0, 0, 1 read little-endian give 0x01000001.
        assertEquals(0x01000001L, time.compassSyncTime);
        // 0xFF in the hour field reads signed as -1.
        assertEquals(-1, time.hourField);
        assertEquals(5, time.failedHeapAllocs);
    }
}
