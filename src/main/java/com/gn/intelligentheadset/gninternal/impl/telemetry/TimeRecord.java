/*
 * Decodes a 13-byte diagnostic record: a 4-byte compass sync time, a 2-byte gyro calibration time,
 * the heap size and failed-allocation counts, and single-byte hour, minute and status fields. The
 * no-argument constructor sets every field to -1 to mark it unknown.
 */
package com.gn.intelligentheadset.gninternal.impl.telemetry;

import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;

public class TimeRecord {
    public final int hourField;
    public final int statusField;
    public final long compassSyncTime;
    public final int minuteField;
    public final int failedHeapAllocs;
    public final int gyroCalibrationTime;
    public final int maxHeap;

    public TimeRecord(byte[] data) {
        // readInt yields an int that is widened to long, so a negative int stays negative here.
        this.compassSyncTime = ByteUtils.readInt(data, 0, 4);
        this.gyroCalibrationTime = ByteUtils.readInt(data, 4, 2);
        this.maxHeap = ByteUtils.readInt(data, 6, 2);
        // Single bytes are signed, so values above 0x7F read as negative, and 0xFF reads as -1,
        // the same as the unknown default.
        this.hourField = data[8];
        this.minuteField = data[9];
        this.failedHeapAllocs = ByteUtils.readInt(data, 10, 2);
        this.statusField = data[12];
    }

    public TimeRecord() {
        this.compassSyncTime = -1;
        this.gyroCalibrationTime = -1;
        this.maxHeap = -1;
        this.hourField = -1;
        this.minuteField = -1;
        this.failedHeapAllocs = -1;
        this.statusField = -1;
    }
}
