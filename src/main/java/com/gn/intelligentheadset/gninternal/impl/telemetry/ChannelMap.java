/*
 * Decodes a 16-byte channel map into these fields. Bytes 0 to 3 are a 2-byte sequence and 2-byte
 * flags, bytes 4 and 5 pack six 2-bit modes, byte 6 is reserved, bytes 7 to 14 hold four
 * channel/level pairs, and byte 15 is a checksum. The no-argument constructor builds a default map
 * whose modes are all 4, a value no 2-bit field can hold. encodeSequence builds an outgoing
 * 15-byte array that carries only the sequence number.
 */
package com.gn.intelligentheadset.gninternal.impl.telemetry;

import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;

public class ChannelMap {
    public class ChannelEntry {
        /**
         * -1 marks an entry that was not filled from data; the parsing constructor overwrites both
         * fields.
         */
        public int channel = -1;
        public int level = -1;
    }

    public final int flags;
    public final int modeC;
    public final int reserved;
    public final int checksum;
    public final ChannelEntry[] entries;
    public final int modeA;
    public final int modeE;
    public final int modeF;
    public final int modeD;
    public final int modeB;
    public final int sequence;

    /**
     * raw must hold at least 16 bytes because the checksum is read from index 15; a shorter array
     * fails with an index exception.
     */
    public ChannelMap(byte[] raw) {
        this.sequence = ByteUtils.readInt(raw, 0, 2);
        this.flags = ByteUtils.readInt(raw, 2, 2);

        // Byte 4 packs four 2-bit modes, byte 5 packs two more
        int byte4 = raw[4];
        // Masking before shifting keeps each mode in 0 to 3 even though the byte is sign-extended
        // to int; e.g. 0xE4 gives A 0, B 1, C 2, D 3.
        this.modeA = byte4 & 0x03;
        this.modeB = (byte4 & 0x0C) >> 2;
        this.modeC = (byte4 & 0x30) >> 4;
        this.modeD = (byte4 & 0xC0) >> 6;

        int byte5 = raw[5];
        this.modeE = byte5 & 0x03;
        this.modeF = (byte5 & 0x0C) >> 2;
        this.reserved = raw[6];

        this.entries = new ChannelEntry[4];

        for (int i = 0; i < 4; i++) {
            this.entries[i] = new ChannelEntry();
            // Entry i reads its channel at byte 7+2i and its level at the byte after, so entry 3
            // uses bytes 13 and 14; both are signed, so bytes above 0x7F become negative.
            this.entries[i].channel = raw[7 + i * 2];
            this.entries[i].level = raw[7 + i * 2 + 1];
        }

        this.checksum = raw[15];
    }

    public ChannelMap() {
        this.sequence = 0;
        this.flags = 0;
        this.modeA = 0x04;
        this.modeB = 0x04;
        this.modeD = 0x04;
        this.modeC = 0x04;
        this.modeF = 0x04;
        this.modeE = 0x04;
        this.reserved = 0x00;
        this.entries = new ChannelEntry[4];

        for (int i = 0; i < 4; i++) {
            this.entries[i] = new ChannelEntry();
        }
        this.checksum = 0;
    }

    public static byte[] encodeSequence(int sequence) {
        // Only the first two bytes are written and the other 13 stay zero; the short cast keeps
        // the low 16 bits, so 65537 is written as 1.
        byte[] result = new byte[15];
        ByteUtils.writeShort((short) sequence, result, 0);
        return result;
    }
}
