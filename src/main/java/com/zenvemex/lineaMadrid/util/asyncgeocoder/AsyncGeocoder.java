/*
 * Process-wide singleton that runs each reverse-geocoding lookup on a new thread. It posts either
 * the address list or the exception back through a main-looper Handler, so the response handler
 * can touch views.
 */
package com.zenvemex.lineaMadrid.util.asyncgeocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.zenvemex.lineaMadrid.util.asyncgeocoder.response.AsyncGeocoderResponseHandler;

import java.util.List;

/**
 * Runs the device Geocoder on a background thread and answers on the main thread.
 */
public class AsyncGeocoder
{
	/**
	 * Created lazily under the class lock by getInstance; only the first caller's context is used.
	 */
	private static AsyncGeocoder instance = null;
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private AsyncGeocoder(Context context)
	{
		// Keeps the application context, so the singleton does not hold an activity alive.
		this.context = context.getApplicationContext();
	}
	public static synchronized AsyncGeocoder getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new AsyncGeocoder(context);
		}
		return instance;
	}
	public void getFromLocation(final double latitude, final double longitude, final int maxResults,
			final AsyncGeocoderResponseHandler handler)
	{
		// A new thread is started for each call, so concurrent calls run in parallel and their
		// answers may arrive in any order.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The platform call blocks on I/O, which is why it runs off the main thread; a
					// new Geocoder is made for each lookup.
					final List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude,
							maxResults);
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							handler.onSuccess(addresses);
						}
					});
				}
				catch (final Exception e)
				{
					// Any exception, including the IOException the geocoder throws when its
					// service is unavailable, is posted to onException; onSuccess may still
					// receive an empty list.
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							handler.onException(e);
						}
					});
				}
			}
		}).start();
	}
}
