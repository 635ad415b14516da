/*
 * Names a transaction by the value of one request header. The header name comes from the match
 * metadata under HEADER_KEY. The request's header names are then scanned, and a name equal to it
 * ignoring case yields that header's value. When nothing matches, the result is null, with debug
 * logging at each step.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class HeaderNaming extends NamingStrategy
{

	public static final String HEADER_KEY = xorToString(xorToChars(""));
	private static final Logger LOG = Logger.getLogger(xorToString(xorToChars("")));

	private static final String[] STRINGS = new String[] {
		xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")) };

	@Override
	public String resolveName(TransactionContext3 context, Map<String, String> matchMetadata)
	{
		int stateB = AgentFlags.stateB;
		HttpRequestData requestData = (HttpRequestData) context;
		// A null metadata map throws here. A missing key gives null, and since
		// equalsIgnoreCase(null) is false, no header matches and the method returns null.
		String p = matchMetadata.get(HEADER_KEY);
		if (LOG.isDebugEnabled())
			LOG.debug(STRINGS[2] + p + "");

		Iterable<String> headers = requestData.getHeaderNames();
		for (String element : headers)
		{
			if (LOG.isDebugEnabled())
				LOG.debug(STRINGS[1] + element + "");
			// Case is ignored, so a configured name X-Name matches a request header x-name, and
			// the first hit wins.
			if (element.equalsIgnoreCase(p))
				return requestData.getHeaderValue(element);
			if (stateB != 0)
			{
				AgentFlags.isSafeAreaEnabled = !AgentFlags.isSafeAreaEnabled;
				break;
			}
		}
		if (LOG.isDebugEnabled())
			LOG.debug(STRINGS[0]);
		return null;
	}

	// Second stage of the string decoding: XOR with a five-character key.
	private static String xorToString(char x[])
	{
		int p = 0;
		for (int n = x.length; n > p; ++p)
			x[p] ^= p % 5 == 0 ? '\001' : p % 5 == 1 ? 'S' : p % 5 == 2 ? '\021' : p % 5 == 3 ? ',' : '\024';
		// The decoded string is interned, so equal constants share one instance.
		return new String(x).intern();
	}

	// First stage of the string decoding.
	private static char[] xorToChars(String border)
	{
		char k[] = border.toCharArray();
		if (k.length == 1)
			k[0] ^= '\024';
		return k;
	}

}
