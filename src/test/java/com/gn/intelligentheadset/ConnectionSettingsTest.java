/*
 * Tests that a connected headset's state, settings and audio values are read from three
 * characteristics and passed to a connection listener, and that the setters write bytes back to
 * the matching characteristics. The test seeds the characteristics on a Headset, connects through
 * IhsHost and registers a listener that records each callback as a string. It waits up to 3000 ms
 * for all three strings, then checks the getters and the last value written to each
 * characteristic.
 */
package com.gn.intelligentheadset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gn.intelligentheadset.gninternal.IhsConnection;
import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDescriptor;
import com.gn.intelligentheadset.gninternal.impl.telemetry.ChannelMap;
import com.gn.intelligentheadset.gninternal.impl.telemetry.StatusFlags;
import com.gn.intelligentheadset.gninternal.impl.telemetry.TimeRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 6: headset state and settings. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest
{
    private final IhsHost host = new IhsHost();
    private final Headset headset = new Headset("00:11:22:33:44:77", "GN IH Three");

    @Test
    public void valuesArePolledForListenersAndWritesGoToTheirCharacteristics()
    {
        // The wait below expects these bytes to be reported as state sequence 7, modeB 1, modeD 3
        // and first entry level 2.
        headset.set(Headset.HEADSET_SETTINGS, new byte[] {7, 0, 0, 0, (byte) 0xE4, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0});
        // 0x05 has the 1 and 4 bits set and the 2 bit clear, matching the expected "settings true
        // false true".
        headset.set(Headset.AUDIO_SETTINGS, new byte[] {0x05});
        // The first two bytes read little-endian give 0xE8 + 3 * 256 = 1000, the expected
        // compassSyncTime, and bytes 8 and 9 give the expected 12:30.
        headset.set(Headset.SENSOR_SETTINGS, new byte[] {(byte) 0xE8, 3, 0, 0, 0, 0, 0, 0, 12, 30, 0, 0, 1});
        IhsConnection connection = (IhsConnection) host.connect(headset, new LeScanDescriptor(headset.address, "GN IH Three"));

        // A copy-on-write list lets the waitFor condition read the list while callbacks append to
        // it.
        List<String> heard = new CopyOnWriteArrayList<>();
        connection.addListener2(new IhsConnection.ConnectionListener()
        {
            @Override
            public void onStateChanged(IhsConnection device, ChannelMap state)
            {
                heard.add("state " + state.sequence + " " + state.modeB + " " + state.modeD + " " + state.entries[0].level);
            }

            @Override
            public void onSettingsChanged(IhsConnection device, StatusFlags settings)
            {
                heard.add("settings " + settings.flagBit1 + " " + settings.flagBit2 + " " + settings.flagBit4);
            }

            @Override
            public void onAudioChanged(IhsConnection device, TimeRecord audio)
            {
                heard.add("audio " + audio.compassSyncTime + " " + audio.hourField + ":" + audio.minuteField);
            }
        });
        IhsHost.waitFor(() -> heard.contains("state 7 1 3 2") && heard.contains("settings true false true")
                && heard.contains("audio 1000 12:30"), 3000);
        assertEquals(7, connection.getState().sequence);
        assertTrue(connection.getSettings().flagBit4);

        connection.setSettings(new StatusFlags(true, false, false));
        connection.setVolume(9);
        // The last AUDIO_SETTINGS write is expected to be the single byte 0x02.
        assertArrayEquals(new byte[] {0x02}, last(headset.written(Headset.AUDIO_SETTINGS)));
        // The volume write is a 15-byte value with the volume in byte 0 and every other byte zero,
        // although the seeded value was 16 bytes.
        byte[] volume = new byte[15];
        volume[0] = 9;
        assertArrayEquals(volume, last(headset.written(Headset.HEADSET_SETTINGS)));
    }

    /**
     * Returns the most recent write; an empty list makes get(-1) throw IndexOutOfBoundsException.
     */
    private static byte[] last(List<byte[]> values)
    {
        return values.get(values.size() - 1);
    }
}
