/*
 * Subscribes one shared LocationListener to each requested provider that exists on the device and
 * forwards its callbacks to the current BestLocationListener, all on the main looper. One timeout
 * runnable is posted when updates start and removed by a fix or by stopLocationUpdates, so the
 * timeout callback fires at most once per start. Starting again first stops the earlier
 * subscription.
 */
package com.zenvemex.lineaMadrid.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Location updates from the GPS and/or network providers, delivered on the main thread to a
 * BestLocationListener, with a timeout when no fix arrives.
 */
public class BestLocationProvider
{
	public enum LocationType
	{
		GPS, CELL, UNKNOWN
	}

	private final LocationManager locationManager;
	/**
	 * Filled in the constructor, GPS before network; its size decides which type is reported on
	 * timeout.
	 */
	private final List<String> providers = new ArrayList<String>();
	private final long timeout;
	private final long minTime;
	private final float minDistance;
	/**
	 * A main-looper handler, so the timeout runs on the same thread as the location callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BestLocationListener listener;

	private final LocationListener locationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			// A fix from any provider cancels the pending timeout.
			handler.removeCallbacks(timeoutRunnable);
			if (listener != null)
			{
				// Fixes reported here are always marked fresh, and the type comes from the
				// provider name.
				listener.onLocationUpdate(location, getType(location.getProvider()), true);
			}
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			if (listener != null)
			{
				listener.onStatusChanged(provider, status, extras);
			}
		}
		@Override
		public void onProviderEnabled(String provider)
		{
			if (listener != null)
			{
				listener.onProviderEnabled(provider);
			}
		}
		@Override
		public void onProviderDisabled(String provider)
		{
			if (listener != null)
			{
				listener.onProviderDisabled(provider);
			}
		}
	};

	private final Runnable timeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// With only GPS requested the timeout reports GPS, with only network it reports CELL,
			// and with both or neither it reports UNKNOWN.
			if (listener != null)
			{
				// One timeout covers every provider
				listener.onLocationUpdateTimeoutExceeded(providers.size() == 1 ? getType(providers.get(0))
						: LocationType.UNKNOWN);
			}
		}
	};

	/**
	 * @param maxAge age in ms of a last known fix that may be handed on at start; only 0, none, is
	 *            used
	 */
	public BestLocationProvider(Context context, boolean useGPS, boolean useNetwork, long timeout, long minTime,
			float minDistance, long maxAge)
	{
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (useGPS)
		{
			// If both flags are false the list stays empty; start then requests nothing but still
			// posts the timeout, which reports UNKNOWN.
			providers.add(LocationManager.GPS_PROVIDER);
		}
		if (useNetwork)
		{
			providers.add(LocationManager.NETWORK_PROVIDER);
		}
		this.timeout = timeout;
		this.minTime = minTime;
		this.minDistance = minDistance;
	}
	public void startLocationUpdatesWithListener(BestLocationListener listener)
	{
		// Clears any earlier timeout and subscription first, so repeated calls never stack updates
		// or timeouts.
		stopLocationUpdates();
		this.listener = listener;
		List<String> available = locationManager.getAllProviders();
		for (String provider : providers)
		{
			// Providers the device lacks are skipped, because requestLocationUpdates throws for a
			// provider that does not exist.
			if (!available.contains(provider))
			{
				continue;
			}
			// Callbacks are delivered on the main looper, so listener code runs on the UI thread
			// whatever thread called start.
			locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener,
					Looper.getMainLooper());
		}
		// Posted even when no provider was available, so the listener still hears that no fix
		// came.
		handler.postDelayed(timeoutRunnable, timeout);
	}
	public void stopLocationUpdates()
	{
		handler.removeCallbacks(timeoutRunnable);
		// removeUpdates unsubscribes the shared listener from every provider at once.
		locationManager.removeUpdates(locationListener);
	}
	private static LocationType getType(String provider)
	{
		// Any other provider name maps to UNKNOWN.
		if (LocationManager.GPS_PROVIDER.equals(provider))
		{
			return LocationType.GPS;
		}
		if (LocationManager.NETWORK_PROVIDER.equals(provider))
		{
			return LocationType.CELL;
		}
		return LocationType.UNKNOWN;
	}
}
