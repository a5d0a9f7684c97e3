package com.gn.intelligentheadset.gninternal.impl.telemetry;

import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;

public class TimeRecord {
    public final int hourField;
    public final int statusField;
    public final long timestamp;
    public final int minuteField;
    public final int millisField;
    public final int offsetA;
    public final int offsetB;

    /**
     * Expects 13 bytes. The single-byte fields are sign-extended.
     */
    public TimeRecord(byte[] data) {
        this.timestamp = ByteUtils.readInt(data, 0, 4);
        this.offsetA = ByteUtils.readInt(data, 4, 2);
        this.offsetB = ByteUtils.readInt(data, 6, 2);
        this.hourField = data[8];
        this.minuteField = data[9];
        this.millisField = ByteUtils.readInt(data, 10, 2);
        this.statusField = data[12];
    }

    /**
     * -1 marks every field as unset.
     */
    public TimeRecord() {
        this.timestamp = -1;
        this.offsetA = -1;
        this.offsetB = -1;
        this.hourField = -1;
        this.minuteField = -1;
        this.millisField = -1;
        this.statusField = -1;
    }
}
