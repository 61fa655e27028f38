/*
 * Lets Volley's HurlStack run each request over an HttpURLConnection that OkHttp opens, while
 * HurlStack still writes the request and reads the answer.
 */
package com.zenvemex.lineaMadrid.util.volleyrequests;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley stack that opens its connections through OkHttp.
 */
public class OkHttpStack extends HurlStack
{
	/**
	 * One OkHttpClient serves every connection this stack opens.
	 */
	private final OkUrlFactory okUrlFactory = new OkUrlFactory(new OkHttpClient());

	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException
	{
		return okUrlFactory.open(url);
	}
}
