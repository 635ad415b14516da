/*
 * Builds a request body from name/value pairs and marks the request to send it as a query string.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.Iterator;
import java.util.List;

public class QueryParamRequest extends BaseRequest
{
	public static final String base = "".intern();

	/**
	 * Appends base, then each pair as name, separator literal and value, with a separator between
	 * pairs but none after the last. A null value is written as empty text, and an empty list
	 * yields just base.
	 */
	private static String buildQuery(String base, List<NameValuePair> pairs) {
		StringBuilder sb = new StringBuilder();
		sb.append(base);
		Iterator<NameValuePair> nvi = pairs.iterator();
		while (nvi.hasNext())
		{

			NameValuePair p = nvi.next();
			String value = p.getValue();
			if (value == null)
				value = "";

			sb.append(p.getName()).append("").append(value);
			if (nvi.hasNext())
			{
				sb.append("");
			}

		}
		return sb.toString();
	}
	
	public QueryParamRequest(String host, int port, String url, AgentLogger logger,
			List<NameValuePair> pairs) {
		super(host, port, url, logger);
		this.body = buildQuery(base, pairs);
		setUseQueryString(true);
	}
}
