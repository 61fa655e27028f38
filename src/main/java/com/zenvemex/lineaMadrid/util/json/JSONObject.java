/*
 * Wrapper over org.json.JSONObject that exposes only the calls the app needs and rethrows org.json
 * failures as the app's JSONException. put returns this, so calls can be chained.
 */
package com.zenvemex.lineaMadrid.util.json;

import java.util.Iterator;

/**
 * A JSON object over the platform's org.json, with the members the app uses.
 */
public class JSONObject
{
	private final org.json.JSONObject object;

	public JSONObject()
	{
		object = new org.json.JSONObject();
	}

	public JSONObject(String json) throws JSONException
	{
		try
		{
			object = new org.json.JSONObject(json);
		}
		catch (org.json.JSONException e)
		{
			throw new JSONException(e);
		}
	}

	/**
	 * Package-private so that only JSONArray can wrap an org.json object it already holds; the
	 * object is shared, not copied.
	 */
	JSONObject(org.json.JSONObject object)
	{
		this.object = object;
	}

	/**
	 * A null value removes the key.
	 */
	public JSONObject put(String key, Object value) throws JSONException
	{
		try
		{
			// org.json throws here for a null key or for non-finite numbers such as NaN.
			object.put(key, value);
		}
		catch (org.json.JSONException e)
		{
			throw new JSONException(e);
		}
		return this;
	}

	public Object get(String key) throws JSONException
	{
		try
		{
			return object.get(key);
		}
		catch (org.json.JSONException e)
		{
			throw new JSONException(e);
		}
	}

	public String getString(String key) throws JSONException
	{
		try
		{
			// Throws when the key is missing; optString below is the variant that does not throw.
			return object.getString(key);
		}
		catch (org.json.JSONException e)
		{
			throw new JSONException(e);
		}
	}

	/**
	 * "" when the key is absent.
	 */
	public String optString(String key)
	{
		return object.optString(key);
	}

	public Iterator<String> keys()
	{
		return object.keys();
	}

	@Override
	public String toString()
	{
		return object.toString();
	}
}
