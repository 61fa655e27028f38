/*
 * Volley POST that sends one service request as a multipart body, which the constructor builds
 * once with Open311.prepareMultipartEntity. The device id and the report's timestamp go in
 * headers. Volley reads the content type and the body from that one entity and parses the reply
 * into a list of Request with Gson. When the reply holds exactly one request, the constructor's
 * timestamp is copied onto it.
 */
package com.zenvemex.lineaMadrid.util.volleyrequests;

import android.content.Context;

import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenvemex.lineaMadrid.models.Open311;
import com.zenvemex.lineaMadrid.models.Request;
import com.zenvemex.lineaMadrid.models.ServiceRequest;
import com.zenvemex.lineaMadrid.util.Util;
import com.zenvemex.lineaMadrid.util.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * POSTs a service request as the multipart form Open311 builds, and parses the created requests.
 * A null serviceRequest throws NullPointerException from the constructor.
 */
public class GsonPostServiceRequest extends com.android.volley.Request<List<Request>>
{
	private final Response.Listener<List<Request>> listener;
	/**
	 * Fixed at construction; getHeaders returns this map as it is.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Sent in the X-REQUEST-TIMESTAMP header and later set on the parsed request, so the same
	 * value marks the report in both directions.
	 */
	private final long timestamp;
	private final MultipartEntity entity;

	public GsonPostServiceRequest(Context context, String url, Response.ErrorListener errorListener,
			Response.Listener<List<Request>> listener, ServiceRequest serviceRequest, String mediaPath, long timestamp)
	{
		super(Method.POST, url, errorListener);
		// Tagging by class lets callers cancel every pending request of this kind with
		// RequestQueue.cancelAll(GsonPostServiceRequest.class).
		setTag(GsonPostServiceRequest.class);
		this.listener = listener;
		this.timestamp = timestamp;
		headers.put("X-DEVICE-ID", Util.getDeviceID(context));
		headers.put("X-REQUEST-TIMESTAMP", String.valueOf(timestamp));
		try
		{
			// Built eagerly, so encoding or JSON errors surface here as IllegalStateException
			// rather than while Volley is sending.
			entity = Open311.prepareMultipartEntity(serviceRequest, context, mediaPath);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		return headers;
	}
	@Override
	public String getBodyContentType()
	{
		// Carries the multipart boundary, which must match the one getBody writes; both read the
		// same entity for that reason.
		return entity.getContentType().getValue();
	}
	@Override
	public byte[] getBody() throws AuthFailureError
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			// Writes the whole entity into memory at once; whatever was written before an
			// IOException is still returned, and the failure is only logged.
			entity.writeTo(bos);
		}
		catch (IOException e)
		{
			VolleyLog.e("IOException writing the multipart body");
		}
		return bos.toByteArray();
	}
	@Override
	protected void deliverResponse(List<Request> response)
	{
		listener.onResponse(response);
	}
	@Override
	protected Response<List<Request>> parseNetworkResponse(NetworkResponse response)
	{
		try
		{
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			// The anonymous TypeToken subclass keeps the ArrayList<Request> element type that
			// erasure would otherwise drop.
			List<Request> requests = new Gson().fromJson(json, new TypeToken<ArrayList<Request>>()
			{
			}.getType());
			// A single created request belongs to the report that was sent
			if (requests != null && requests.size() == 1)
			{
				requests.get(0).setTimestamp(timestamp);
			}
			// A list of zero, or of two or more, requests passes through with no timestamp set; a
			// null list from an empty body is also delivered as success.
			return Response.success(requests, HttpHeaderParser.parseCacheHeaders(response));
		}
		catch (UnsupportedEncodingException e)
		{
			// Charset and JSON errors both become a ParseError for the error listener.
			return Response.error(new ParseError(e));
		}
		catch (JsonSyntaxException e)
		{
			return Response.error(new ParseError(e));
		}
	}
}
