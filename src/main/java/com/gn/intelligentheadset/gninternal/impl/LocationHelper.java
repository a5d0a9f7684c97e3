/*
 * Looks up the last known location from a Context, taking the GPS provider's fix first, then the
 * network one, then the passive one; a provider that throws SecurityException is skipped, and null
 * comes back for a null context or when no provider has a fix.
 */
package com.gn.intelligentheadset.gninternal.impl;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper
{
	public static Location getBestLastLocation(Context c)
	{
		if(c == null)
		{
			return null;
		}

		LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;

		try
		{
			if (location == null)
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException ex) {}

		try
		{
			if (location == null)
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException ex) {}

		try
		{
			if (location == null)
				location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		} catch (SecurityException ex) {}

		return location;
	}
}
