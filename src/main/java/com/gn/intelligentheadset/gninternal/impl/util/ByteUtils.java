package com.gn.intelligentheadset.gninternal.impl.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Byte helpers for characteristic values; multi-byte values are little-endian, Bluetooth's order.
 */
public final class ByteUtils
{
    private ByteUtils()
    {
    }

    /**
     * Reads length bytes from offset as an unsigned value.
     */
    public static int readInt(byte[] bytes, int offset, int length)
    {
        // Little-endian: {0x34, 0x12} with length 2 gives 0x1234 = 4660. With length 4 and the top
        // bit set, the result is negative.
        int value = 0;
        for (int i = length - 1; i >= 0; i--)
        {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Reads length bytes from offset, sign-extended from the top bit of the last byte.
     */
    public static int readSignedInt(byte[] bytes, int offset, int length)
    {
        // Length 2 gives a shift of 16, so {0xFE, 0xFF} reads as 0xFFFE and becomes -2.
        int shift = 32 - 8 * length;
        return (readInt(bytes, offset, length) << shift) >> shift;
    }

    public static void writeShort(short value, byte[] bytes, int offset)
    {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >> 8);
    }

    public static byte[] toBytes(int value)
    {
        // Low byte first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static String toText(byte[] bytes)
    {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A 16-bit Bluetooth UUID in the Bluetooth base UUID.
     */
    public static UUID toUuid(int shortUuid)
    {
        // Only the low 16 bits are used: 0x2902 gives 00002902-0000-1000-8000-00805F9B34FB.
        return new UUID(0x0000000000001000L | ((long) (shortUuid & 0xFFFF) << 32), 0x800000805F9B34FBL);
    }
}
