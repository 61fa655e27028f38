package com.zenvemex.lineaMadrid.util;

import javax.net.ssl.SSLContext;

import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.conn.ssl.TrustSelfSignedStrategy;
import ch.boye.httpclientandroidlib.ssl.SSLContexts;

/**
 * HTTPS socket factory that also accepts a server's self-signed certificate.
 */
@SuppressWarnings("deprecation")
public class EasySSLSocketFactory extends SSLSocketFactory
{
	public EasySSLSocketFactory()
	{
		super(createContext(), ALLOW_ALL_HOSTNAME_VERIFIER);
	}
	private static SSLContext createContext()
	{
		try
		{
			return SSLContexts.custom().loadTrustMaterial(null, new TrustSelfSignedStrategy()).build();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
