/*
 * Names a transaction by the request URI, preferring the page name when one is set. A URI ending
 * in SUFFIX is returned as is, without checking the page name. Otherwise a non-null page name wins
 * and the URI is the fallback. Exceptions inside the try are logged at debug level and the raw URI
 * is returned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class UriNaming extends NamingStrategy
{

	private static final String[] STRINGS = new String[] {
	xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")) };
	private static final Logger LOG = Logger.getLogger(xorToString(xorToChars("")));
	private static final String SUFFIX = xorToString(xorToChars(""));

	@Override
	public String resolveName(TransactionContext3 context, Map<String, String> matchMetadata)
	{
		HttpRequestData request = (HttpRequestData) context;
		try
		{
			// A null URI makes endsWith throw NullPointerException, and the catch block then
			// returns that same null.
			if (request.getRequestUri().endsWith(SUFFIX))
				return request.getRequestUri();
			String path = request.getPageName();
			if (path != null)
			{
				if (LOG.isDebugEnabled())
					LOG.debug(STRINGS[3] + path + STRINGS[2]);
				return path;
			}
			if (LOG.isDebugEnabled())
				LOG.debug(STRINGS[0] + request.getRequestUri() + "");
			return request.getRequestUri();
		}
		catch (Exception exc)
		{
			if (LOG.isDebugEnabled())
				LOG.debug(STRINGS[1] + request.getRequestUri() + "", exc);
			// getRequestUri is called again outside the try, so if it throws here the exception
			// reaches the caller.
			return request.getRequestUri();
		}
	}

	// Second stage of the string decoding: XOR with a five-character key.
	private static String xorToString(char x[])
	{
		int p = 0;
		for (int n = x.length; n > p; ++p)
			x[p] ^= p % 5 == 0 ? '>' : p % 5 == 1 ? 'f' : p % 5 == 2 ? '\026' : p % 5 == 3 ? '\177' : 'm';
		// The decoded string is interned, so equal constants share one instance.
		return new String(x).intern();
	}

	// First stage of the string decoding.
	private static char[] xorToChars(String border)
	{
		char k[] = border.toCharArray();
		if (k.length == 1)
			k[0] ^= 'm';
		return k;
	}

}
