package com.gn.intelligentheadset.gninternal.impl.telemetry;

import com.gn.intelligentheadset.gninternal.impl.LocationSnapshot;
import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;

public class SensorOffset {
    /**
     * NaN offsets mark values that were never read.
     */
    public SensorOffset() {
        this.channel = 0;
        this.xOffset = Float.NaN;
        this.yOffset = Float.NaN;
    }

    /**
     * Expects 6 bytes: the channel, then x and y offsets in tenths.
     */
    public SensorOffset(byte[] data) {
        this.channel = ByteUtils.readInt(data, 0, 2);
        this.xOffset = ByteUtils.readSignedInt(data, 2, 2) * 0.1f;
        this.yOffset = ByteUtils.readSignedInt(data, 4, 2) * 0.1f;
    }

    public SensorOffset(int channel, float x, float y) {
        this.channel = channel;
        this.xOffset = x;
        this.yOffset = y;
    }

    public SensorOffset(LocationSnapshot snapshot) {
        this.channel = (int) snapshot.getChannel();
        this.xOffset = (float) snapshot.getXOffset();
        this.yOffset = (float) snapshot.getYOffset();
    }

    public byte[] toBytes() {
        byte[] payload = new byte[6];
        ByteUtils.writeShort((short) this.channel, payload, 0);

        // The cast truncates toward zero: 1.25 becomes 12 and reads back as 1.2.
        ByteUtils.writeShort((short) (int) (xOffset * 10), payload, 2);

        ByteUtils.writeShort((short) (int) (yOffset * 10), payload, 4);

        return payload;
    }

    public final int channel;
    public final float xOffset;
    public final float yOffset;
}
