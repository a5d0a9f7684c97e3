/*
 * Converts a 7-byte config record to and from fields: an enabled marker byte followed by signed
 * 2-byte interval, window and retry counts at offsets 1, 3 and 5.
 */
package com.gn.intelligentheadset.gninternal.impl.telemetry;

import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;

public class ConfigBlock {
    public final boolean enabled;
    public final int retryCount;
    public final int windowSec;
    public final int intervalSec;

    public ConfigBlock() {
        this.enabled = false;
        this.retryCount = 0;
        this.windowSec = 0;
        this.intervalSec = 0;
    }

    public ConfigBlock(boolean enabled, int interval, int window, int retries) {
        this.enabled = enabled;
        this.intervalSec = interval;
        this.windowSec = window;
        this.retryCount = retries;
    }

    public ConfigBlock(byte[] data) {
        // Only the character 'w' counts as enabled; any other byte, including the 0 that toBytes
        // writes when disabled, reads as false.
        this.enabled = data[0] == 'w';
        this.intervalSec = ByteUtils.readSignedInt(data, 1, 2);
        this.windowSec = ByteUtils.readSignedInt(data, 3, 2);
        this.retryCount = ByteUtils.readSignedInt(data, 5, 2);
    }

    public byte[] toBytes() {
        byte[] result = new byte[7];
        result[0] = (byte) (this.enabled ? 'w' : 0);
        // The short cast keeps the low 16 bits, so values outside -32768 to 32767 change on a
        // round trip through the byte constructor.
        ByteUtils.writeShort((short) this.intervalSec, result, 1);
        ByteUtils.writeShort((short) this.windowSec, result, 3);
        ByteUtils.writeShort((short) this.retryCount, result, 5);
        return result;
    }
}
