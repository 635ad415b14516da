/*
 * Builds a request whose body is the fixed base prefix followed by the caller's payload, replacing
 * any body the base constructor set.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;

public class PayloadRequest extends BaseRequest
{
	private static final String base = "".intern();

	public PayloadRequest(String host, int port, String url, AgentLogger logger, String payload)
	{
		super(host, port, url, logger);
		this.body = base + payload;
	}
}
