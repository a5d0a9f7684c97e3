package com.gn.intelligentheadset.gninternal.impl.telemetry;

import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;

public class ScaledTriple {
    public final int third;
    public final int second;
    public final int first;
    static private final float scaleFactor = 1.34f;

    public ScaledTriple() {
        this.third = 0;
        this.second = 0;
        this.first = 0;
    }

    /**
     * Values are stored as given, without the 1.34 division the byte[] constructor applies.
     */
    public ScaledTriple(int g, int x, int y) {
        this.first = g;
        this.second = x;
        this.third = y;
    }

    /**
     * Each signed raw value is divided by 1.34 and truncated toward zero, so 100 becomes 74. first
     * comes from offset 0.
     */
    public ScaledTriple(byte[] data) {
        this.third = (int) (ByteUtils.readSignedInt(data, 2 * 2, 2) / scaleFactor);
        this.second = (int) (ByteUtils.readSignedInt(data, 2, 2) / scaleFactor);
        this.first = (int) (ByteUtils.readSignedInt(data, 0, 2) / scaleFactor);
    }
}
