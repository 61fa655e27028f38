package com.zenvemex.lineaMadrid.util.volleyrequests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * GET string request tagged with Volley's StringRequest class, so that
 * cancelAll(com.android.volley.toolbox.StringRequest.class) cancels it.
 */
public class StringRequest extends com.android.volley.toolbox.StringRequest
{
	public StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, url, listener, errorListener);
		// The tag is Volley's own class, not this subclass, so callers cancel these requests by
		// that class.
		setTag(com.android.volley.toolbox.StringRequest.class);
	}
	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response)
	{
		String parsed;
		try
		{
			// The server answers JSON, UTF-8 unless it says otherwise
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			// If the named charset is unsupported, the platform default is used instead of failing
			// the request.
			parsed = new String(response.data);
		}
		// The cache entry is built from the response headers, so Volley caches as the server's
		// headers say.
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}
}
