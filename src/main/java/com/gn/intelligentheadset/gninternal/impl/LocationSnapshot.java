package com.gn.intelligentheadset.gninternal.impl;

import android.location.Location;

/**
 * The values of a Location that are written to the sensor pack: latitude and longitude in
 * degrees, altitude in metres (0 without one).
 */
public class LocationSnapshot
{
    private final double latitude;
    private final double longitude;
    private final double altitude;

    /**
     * The values are copied at construction, so later changes to the Location are not seen.
     */
    public LocationSnapshot(Location location)
    {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // Without an altitude 0 is stored, so a missing altitude and sea level read the same.
        altitude = location.hasAltitude() ? location.getAltitude() : 0;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public double getAltitude()
    {
        return altitude;
    }
}
