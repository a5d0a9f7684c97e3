/*
 * Decodes a 16-byte GPS fix. Latitude and longitude are 4-byte integers at offsets 0 and 4, and
 * two bit-packed 4-byte words at 8 and 12 hold speed, heading, accuracy, fix quality and a
 * signal-quality index. The no-argument constructor marks every value unknown with NaN or -1, and
 * toLocation copies the position into an Android Location.
 */
package com.gn.intelligentheadset.gninternal.impl.telemetry;

import android.location.Location;
import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;

public class GpsFix {
    public final boolean flagBit6;
    public final float heading;
    public final int fixQuality;
    public final float accuracy;
    public final float speed;
    public final float signalQuality;
    public final float longitude;
    public final float latitude;

    public GpsFix(byte[] data) {
        int tword1 = ByteUtils.readInt(data, 8, 4);
        int tword2 = ByteUtils.readInt(data, 12, 4);

        // Both words are bit-packed: the fields below are extracted by shift and mask
        int qualityIndex = (tword1 >> 29) & 0x07;
        // The low 11 bits are speed in tenths, so a raw 123 gives 12.3.
        this.speed = (float) (tword2 & 0x07FF) / 10.0f;
        int headingAngle = (tword2 >> 11) & 0x01FF;
        int accuracyBits = (tword2 >> 20) & 0x3F;
        int fixQuality = (tword2 >> 26) & 0x1F;
        int qualityValid = (tword2 >> 31) & 0x01;

        // Dividing by 600000 turns the stored integers into degrees, so 30000000 gives 50.0.
        this.latitude = (float) (ByteUtils.readInt(data, 0, 4) / 600000.0D);
        this.longitude = (float) (ByteUtils.readInt(data, 4, 4) / 600000.0D);
        // Six accuracy bits in half units give 0 to 31.5.
        this.accuracy = (float) (accuracyBits / 2.0D);
        this.fixQuality = fixQuality;
        // Heading is kept as the raw 9-bit value, 0 to 511, with no scaling.
        this.heading = headingAngle;
        this.flagBit6 = (tword1 & 0x40) != 0;

        // qualityIndex holds three bits, so the index is always 0 to 7 and within the table.
        float[] signalQualityScale = new float[]{0.0F, 0.0F, 0.25F, 0.75F, 0.5F, 1.0F, 0.0F, 0.0F};
        // The table is used only when bit 31 of the second word is set; e.g. index 3 gives 0.75,
        // and a clear bit gives 0 whatever the index.
        this.signalQuality = qualityValid != 0 ? signalQualityScale[qualityIndex] : 0.0F;
    }

    public GpsFix() {
        this.latitude = Float.NaN;
        this.longitude = Float.NaN;
        this.speed = Float.NaN;
        this.accuracy = Float.NaN;
        this.signalQuality = Float.NaN;
        this.fixQuality = -1;
        this.heading = Float.NaN;
        this.flagBit6 = false;
    }

    public Location toLocation() {
        Location loc = new Location("IHS");
        loc.setLatitude(this.latitude);
        loc.setLongitude(this.longitude);

        // Accuracy is set only when positive, so a raw zero, or the NaN of the default object,
        // leaves the Location without an accuracy.
        if (this.accuracy > 0.0f) {
            loc.setAccuracy(this.accuracy);
        }

        return loc;
    }
}
