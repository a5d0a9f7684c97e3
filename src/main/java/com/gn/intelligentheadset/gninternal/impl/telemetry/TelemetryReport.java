/*
 * Decodes a 14-byte orientation and status report into headings, angles, battery level, field
 * strength and five flag bits. valid is true only for this parsed form. The no-argument
 * constructor gives an invalid report with NaN angles and -1 counts.
 */
package com.gn.intelligentheadset.gninternal.impl.telemetry;

import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;

public class TelemetryReport {
    public final int magneticFieldStrength;
    public final boolean gyroCalibrated;
    public final boolean connected;
    public final boolean charging;
    public final boolean valid;
    public final float fusedHeading;
    public final float yaw;
    public final float pitch;
    public final float compassHeading;
    public final float roll;
    public final int batteryLevel;
    public final boolean magneticDisturbance;
    public final boolean flagBit1;

    /**
     * Expects 14 bytes. The offsets in order are fused heading 0, pitch 2, roll 4, battery level 6,
     * flags 7, magnetic field strength 8, yaw 10 and compass heading 12. Every scaled value is in
     * tenths, so 255 gives 25.5.
     */
    public TelemetryReport(byte[] data) {
        // Both headings are read with readInt, while yaw, pitch and roll use readSignedInt; only
        // the three angles are read as signed, so a signed raw -45 gives -4.5.
        this.fusedHeading = (float) (ByteUtils.readInt(data, 0, 2) / 10.0);
        this.compassHeading = (float) (ByteUtils.readInt(data, 2 * 6, 2) / 10.0);
        this.yaw = (float) (ByteUtils.readSignedInt(data, 2 * 5, 2) / 10.0);
        this.pitch = (float) (ByteUtils.readSignedInt(data, 2, 2) / 10.0);
        this.roll = (float) (ByteUtils.readSignedInt(data, 2 * 2, 2) / 10.0);

        // The battery level is the raw byte at offset 6, unscaled and signed, so bytes above 0x7F
        // give negative levels.
        this.batteryLevel = data[2 * 3];
        // Field strength is not scaled, unlike the angles.
        this.magneticFieldStrength = ByteUtils.readInt(data, 8, 2);
        // Byte 7 holds five flags in bits 0 to 4: flagBit1, magnetic disturbance, charging,
        // connected and gyro calibrated; e.g. 0x0C sets charging and connected.
        this.flagBit1 = (data[7] & 1) != 0;
        this.magneticDisturbance = (data[7] & 2) != 0;
        this.charging = (data[7] & 4) != 0;
        this.connected = (data[7] & 8) != 0;
        this.gyroCalibrated = (data[7] & 0x10) != 0;
        this.valid = true;
    }

    public TelemetryReport() {
        this.roll = Float.NaN;
        this.yaw = Float.NaN;
        this.pitch = Float.NaN;
        this.compassHeading = Float.NaN;
        this.fusedHeading = Float.NaN;
        this.magneticFieldStrength = -1;
        this.batteryLevel = -1;
        this.charging = false;
        this.connected = false;
        this.flagBit1 = false;
        this.magneticDisturbance = false;
        this.gyroCalibrated = false;
        this.valid = false;
    }
}
