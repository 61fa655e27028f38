package com.zenvemex.lineaMadrid.util.asyncgeocoder.response;

import android.location.Address;

import java.util.List;

/**
 * Answer of an AsyncGeocoder lookup, called on the main thread.
 */
public abstract class AsyncGeocoderResponseHandler
{
	/**
	 * addresses may be null or empty when nothing matched.
	 */
	public abstract void onSuccess(List<Address> addresses);

	public abstract void onException(Exception exception);
}
