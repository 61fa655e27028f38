/*
 * Thin facade over org.json.JSONArray that rethrows each org.json.JSONException as the app's own
 * JSONException, keeping the cause.
 */
package com.zenvemex.lineaMadrid.util.json;

/**
 * A JSON array over the platform's org.json, with the members the app uses.
 */
public class JSONArray
{
	private final org.json.JSONArray array;

	public JSONArray(String json) throws JSONException
	{
		try
		{
			array = new org.json.JSONArray(json);
		}
		catch (org.json.JSONException e)
		{
			throw new JSONException(e);
		}
	}

	public int length()
	{
		return array.length();
	}

	public JSONObject getJSONObject(int index) throws JSONException
	{
		try
		{
			// Wraps the nested object through JSONObject's package-private constructor, so it
			// shares the same org.json node rather than copying it.
			return new JSONObject(array.getJSONObject(index));
		}
		catch (org.json.JSONException e)
		{
			throw new JSONException(e);
		}
	}

	public String getString(int index) throws JSONException
	{
		try
		{
			// An index out of range throws, as does a missing value.
			return array.getString(index);
		}
		catch (org.json.JSONException e)
		{
			throw new JSONException(e);
		}
	}
}
