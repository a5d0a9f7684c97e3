/*
 * Holds four index/scale pairs and converts them to and from a 16-byte layout of eight 2-byte
 * fields, index then scale for each pair. Scales travel as integers in tenths: the byte
 * constructor multiplies by 0.1 and toBytes multiplies by 10 and truncates, so a round trip can
 * lose a fraction below one tenth.
 */
package com.gn.intelligentheadset.gninternal.impl.telemetry;

import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;

public class ChannelSettings {
    public final float firstScale;
    public final int firstIndex;
    public final float thirdScale;
    public final int secondIndex;
    public final float fourthScale;
    public final float secondScale;
    public final int fourthIndex;
    public final int thirdIndex;

    /**
     * Zero indices and scales, so toBytes on this object yields 16 zero bytes.
     */
    public ChannelSettings() {
        this.firstIndex = 0;
        this.firstScale = 0.0f;
        this.secondIndex = 0;
        this.secondScale = 0.0f;
        this.thirdIndex = 0;
        this.thirdScale = 0.0f;
        this.fourthIndex = 0;
        this.fourthScale = 0.0f;
    }

    public ChannelSettings(byte[] data) {
        this.firstIndex = ByteUtils.readInt(data, 0, 2);
        // Pair n starts at offset 4n; e.g. the third pair reads its index at 8, and a raw 25 at
        // offset 10 gives a scale of 2.5.
        this.firstScale = ByteUtils.readInt(data, 2, 2) * 0.1f;
        this.secondIndex = ByteUtils.readInt(data, 2 * 2, 2);
        this.secondScale = ByteUtils.readInt(data, 2 * 3, 2) * 0.1f;
        this.thirdIndex = ByteUtils.readInt(data, 2 * 4, 2);
        this.thirdScale = ByteUtils.readInt(data, 2 * 5, 2) * 0.1f;
        this.fourthIndex = ByteUtils.readInt(data, 2 * 6, 2);
        this.fourthScale = ByteUtils.readInt(data, 2 * 7, 2) * 0.1f;
    }

    public byte[] toBytes() {
        byte[] result = new byte[16];
        ByteUtils.writeShort((short) this.firstIndex, result, 0);
        // The int cast truncates toward zero and the short cast then keeps the low 16 bits, so a
        // scale of 2.57 is written as 25 and its 0.07 is lost.
        ByteUtils.writeShort((short) (int) (this.firstScale * 10), result, 2);

        ByteUtils.writeShort((short) this.secondIndex, result, 2 * 2);
        ByteUtils.writeShort((short) (int) (this.secondScale * 10), result, 2 * 3);

        ByteUtils.writeShort((short) this.thirdIndex, result, 2 * 4);
        ByteUtils.writeShort((short) (int) (this.thirdScale * 10), result, 2 * 5);

        ByteUtils.writeShort((short) this.fourthIndex, result, 2 * 6);
        ByteUtils.writeShort((short) (int) (this.fourthScale * 10), result, 2 * 7);

        return result;
    }
}
