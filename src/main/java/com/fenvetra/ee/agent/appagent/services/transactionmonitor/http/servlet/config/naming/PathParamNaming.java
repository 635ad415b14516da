/*
 * Names a transaction by the first value of one request parameter, whose name comes from the match
 * metadata under PARAM_KEY. The result is null when the parameter is absent or has no values, and
 * debug logging traces each step.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class PathParamNaming extends NamingStrategy
{

	private static final Logger LOG = Logger.getLogger(xorToString(xorToChars("")));

	private static final String[] STRINGS = new String[] {
		xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")) };
	public static final String PARAM_KEY = xorToString(xorToChars(""));

	@Override
	public String resolveName(TransactionContext3 context, Map<String, String> matchMetadata)
	{
		HttpRequestData requestData = (HttpRequestData) context;
		String paramName = matchMetadata.get(PARAM_KEY);
		if (LOG.isDebugEnabled())
			LOG.debug(STRINGS[2] + paramName + "");

		// An absent parameter yields null here, and the method falls through to return null.
		String paramValues[] = requestData.getParameterValues(paramName);
		if (paramValues != null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug(STRINGS[1] + paramName + "");
			try
			{
				// Only the first value is used, so for p=a&p=b the name is a. An empty array
				// throws here and is caught below, so it also ends in null.
				return paramValues[0];
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				LOG.debug(STRINGS[0] + paramName + "");
			}
		}
		return null;
	}

	// Second stage of the string decoding: XOR with a five-character key.
	private static String xorToString(char x[])
	{
		int p = 0;
		for (int n = x.length; n > p; ++p)
			x[p] ^= p % 5 == 0 ? '4' : p % 5 == 1 ? '\n' : p % 5 == 2 ? '?' : p % 5 == 3 ? '\031' : '{';
		// The decoded string is interned, so equal constants share one instance.
		return new String(x).intern();
	}

	// First stage of the string decoding.
	private static char[] xorToChars(String border)
	{
		char k[] = border.toCharArray();
		if (k.length == 1)
			k[0] ^= '{';
		return k;
	}

}
