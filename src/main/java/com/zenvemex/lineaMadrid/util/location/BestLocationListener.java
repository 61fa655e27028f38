package com.zenvemex.lineaMadrid.util.location;

import android.location.Location;
import android.os.Bundle;

/**
 * Receives the fixes and provider events of a BestLocationProvider.
 */
public abstract class BestLocationListener
{
	/**
	 * isFresh is false for a last known fix handed on at start.
	 */
	public abstract void onLocationUpdate(Location location, BestLocationProvider.LocationType type, boolean isFresh);

	/**
	 * Called at most once per start, when no fix arrives in time; type is UNKNOWN when both
	 * providers were asked.
	 */
	public abstract void onLocationUpdateTimeoutExceeded(BestLocationProvider.LocationType type);

	public abstract void onStatusChanged(String provider, int status, Bundle extras);

	public abstract void onProviderEnabled(String provider);

	public abstract void onProviderDisabled(String provider);
}
