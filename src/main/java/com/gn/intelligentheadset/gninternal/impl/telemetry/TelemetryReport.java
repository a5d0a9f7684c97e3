package com.gn.intelligentheadset.gninternal.impl.telemetry;

import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;

public class TelemetryReport {
    public final int count;
    public final boolean flagBit4;
    public final boolean flagBit3;
    public final boolean flagBit2b;
    public final boolean valid;
    public final float alpha;
    public final float delta;
    public final float gamma;
    public final float beta;
    public final float epsilon;
    public final int stateCode;
    public final boolean flagBit2;
    public final boolean flagBit1;

    /**
     * Expects 14 bytes. The offsets in order are alpha 0, gamma 2, epsilon 4, state 6, flags 7,
     * count 8, delta 10 and beta 12. Every scaled value is in tenths, so 255 gives 25.5.
     */
    public TelemetryReport(byte[] data) {
        this.alpha = (float) (ByteUtils.readInt(data, 0, 2) / 10.0);
        this.beta = (float) (ByteUtils.readInt(data, 2 * 6, 2) / 10.0);
        this.delta = (float) (ByteUtils.readSignedInt(data, 2 * 5, 2) / 10.0);
        this.gamma = (float) (ByteUtils.readSignedInt(data, 2, 2) / 10.0);
        this.epsilon = (float) (ByteUtils.readSignedInt(data, 2 * 2, 2) / 10.0);

        // The byte is sign-extended, so 0xFF yields -1, the same value the empty constructor uses.
        this.stateCode = data[2 * 3];
        this.count = ByteUtils.readInt(data, 8, 2);
        this.flagBit1 = (data[7] & 1) != 0;
        this.flagBit2 = (data[7] & 2) != 0;
        this.flagBit2b = (data[7] & 4) != 0;
        this.flagBit3 = (data[7] & 8) != 0;
        this.flagBit4 = (data[7] & 0x10) != 0;
        this.valid = true;
    }

    /**
     * valid is false only here, and it separates an empty report from a parsed one.
     */
    public TelemetryReport() {
        this.epsilon = Float.NaN;
        this.delta = Float.NaN;
        this.gamma = Float.NaN;
        this.beta = Float.NaN;
        this.alpha = Float.NaN;
        this.count = -1;
        this.stateCode = -1;
        this.flagBit2b = false;
        this.flagBit3 = false;
        this.flagBit1 = false;
        this.flagBit2 = false;
        this.flagBit4 = false;
        this.valid = false;
    }
}
