/*
 * Maps the low three bits of a single status byte to three booleans and back: bit 0 is flagBit1,
 * bit 1 is flagBit2 and bit 2 is flagBit4.
 */
package com.gn.intelligentheadset.gninternal.impl.telemetry;

public class StatusFlags {
    public final boolean flagBit2;
    public final boolean flagBit4;
    public final boolean flagBit1;

    public StatusFlags(byte[] raw) {
        // Bits above bit 2 in raw[0] are ignored, and raw must hold at least one byte.
        this.flagBit1 = (raw[0] & 0x01) != 0;
        this.flagBit2 = (raw[0] & 0x02) != 0;
        this.flagBit4 = (raw[0] & 0x04) != 0;
    }

    public StatusFlags() {
        this.flagBit1 = false;
        this.flagBit2 = false;
        this.flagBit4 = false;
    }

    /**
     * The arguments are not in bit order: b1 sets bit 1, b2 sets bit 2 and b3 sets bit 0.
     */
    public StatusFlags(boolean b1, boolean b2, boolean b3) {
        this.flagBit2 = b1;
        this.flagBit4 = b2;
        this.flagBit1 = b3;
    }

    public byte[] toBytes() {
        byte[] result = new byte[1];
        result[0] = 0x00;
        if (this.flagBit1) {
            result[0] |= 0x01;
        }
        if (this.flagBit2) {
            result[0] |= 0x02;
        }
        if (this.flagBit4) {
            result[0] |= 0x04;
        }
        return result;
    }
}
