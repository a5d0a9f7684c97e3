/*
 * Holds an altitude and a coordinate pair and converts them to and from a 6-byte record, with
 * coordinates stored as signed 2-byte tenths of a degree. It can also be built from a
 * LocationSnapshot, whose double values are narrowed to int and float.
 */
package com.gn.intelligentheadset.gninternal.impl.telemetry;

import com.gn.intelligentheadset.gninternal.impl.LocationSnapshot;
import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;

public class SensorOffset {
    /**
     * NaN coordinates mark values that were never read.
     */
    public SensorOffset() {
        this.altitude = 0;
        this.latitude = Float.NaN;
        this.longitude = Float.NaN;
    }

    /**
     * Expects 6 bytes: the altitude, then latitude and longitude in tenths of a degree.
     */
    public SensorOffset(byte[] data) {
        this.altitude = ByteUtils.readInt(data, 0, 2);
        this.latitude = ByteUtils.readSignedInt(data, 2, 2) * 0.1f;
        this.longitude = ByteUtils.readSignedInt(data, 4, 2) * 0.1f;
    }

    public SensorOffset(int altitude, float latitude, float longitude) {
        this.altitude = altitude;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public SensorOffset(LocationSnapshot snapshot) {
        // The int cast truncates toward zero, so an altitude of 12.9 becomes 12.
        this.altitude = (int) snapshot.getAltitude();
        this.latitude = (float) snapshot.getLatitude();
        this.longitude = (float) snapshot.getLongitude();
    }

    public byte[] toBytes() {
        byte[] payload = new byte[6];
        ByteUtils.writeShort((short) this.altitude, payload, 0);

        // Coordinates keep only whole tenths, so 55.67 is written as 556; the NaN left by the
        // no-argument constructor is written as 0, because casting NaN to int yields 0.
        ByteUtils.writeShort((short) (int) (latitude * 10), payload, 2);

        ByteUtils.writeShort((short) (int) (longitude * 10), payload, 4);

        return payload;
    }

    public final int altitude;
    public final float latitude;
    public final float longitude;
}
