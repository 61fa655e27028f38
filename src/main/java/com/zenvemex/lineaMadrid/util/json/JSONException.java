package com.zenvemex.lineaMadrid.util.json;

/**
 * Thrown when JSON text does not parse or a value is missing or of another type.
 */
public class JSONException extends Exception
{
	public JSONException(Throwable cause)
	{
		// Keeps the cause's message, so callers see the org.json reason directly.
		super(cause.getMessage(), cause);
	}
}
