package com.gn.intelligentheadset.gninternal.impl.telemetry;

import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;

public class ScaledTriple {
    public final int z;
    public final int y;
    public final int x;
    static private final float scaleFactor = 1.34f;

    public ScaledTriple() {
        this.z = 0;
        this.y = 0;
        this.x = 0;
    }

    /**
     * Values are stored as given, without the 1.34 division the byte[] constructor applies.
     */
    public ScaledTriple(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Each signed raw value is divided by 1.34 and truncated toward zero, so 100 becomes 74. x comes
     * from offset 0.
     */
    public ScaledTriple(byte[] data) {
        this.z = (int) (ByteUtils.readSignedInt(data, 2 * 2, 2) / scaleFactor);
        this.y = (int) (ByteUtils.readSignedInt(data, 2, 2) / scaleFactor);
        this.x = (int) (ByteUtils.readSignedInt(data, 0, 2) / scaleFactor);
    }
}
