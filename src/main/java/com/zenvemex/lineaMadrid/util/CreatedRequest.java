/*
 * Holds a single Request in a public, mutable field set by the constructor.
 */
package com.zenvemex.lineaMadrid.util;

import com.zenvemex.lineaMadrid.models.Request;

public class CreatedRequest
{
	public Request request;
	
	public CreatedRequest(Request request)
	{
		this.request = request;
	}

}
