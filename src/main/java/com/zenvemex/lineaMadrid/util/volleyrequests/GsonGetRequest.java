/*
 * Volley request that fetches a URL with GET, decodes the body in the response charset and maps
 * the JSON with Gson to the target Type. Parsing happens in parseNetworkResponse on Volley's
 * worker thread. deliverResponse then hands the result to the listener on the main thread.
 */
package com.zenvemex.lineaMadrid.util.volleyrequests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * GET request whose JSON body is parsed with Gson into the given type.
 */
public class GsonGetRequest<T> extends Request<T>
{
	private final Gson gson = new Gson();
	/**
	 * A Type rather than a Class, so a generic target built with a TypeToken keeps its element
	 * type after erasure.
	 */
	private final Type type;
	private final Map<String, String> headers;
	private final Response.Listener<T> listener;

	public GsonGetRequest(String url, Type type, Map<String, String> headers, Response.Listener<T> listener,
			Response.ErrorListener errorListener)
	{
		super(Method.GET, url, errorListener);
		this.type = type;
		this.headers = headers;
		this.listener = listener;
	}
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		// Null headers fall back to Volley's default, an empty map.
		return headers != null ? headers : super.getHeaders();
	}
	@Override
	protected void deliverResponse(T response)
	{
		listener.onResponse(response);
	}
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response)
	{
		try
		{
			// JSON is UTF-8 unless the server says otherwise
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			// Gson returns null for an empty body, and that null is delivered as a successful
			// result.
			T result = gson.fromJson(json, type);
			// The cache entry is built from the response headers, so Volley's cache follows the
			// server's cache directives.
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		}
		catch (UnsupportedEncodingException e)
		{
			// A bad charset name and malformed JSON both end as a ParseError, which goes to the
			// error listener instead of the listener.
			return Response.error(new ParseError(e));
		}
		catch (JsonSyntaxException e)
		{
			return Response.error(new ParseError(e));
		}
	}
}
