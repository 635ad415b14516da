/*
 * Names a transaction by the request's target name; the match metadata is ignored, and a context
 * that is not HttpRequestData makes the cast throw ClassCastException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;

import java.util.Map;

public class HostNaming extends NamingStrategy
{

	@Override
	public String resolveName(TransactionContext3 context, Map<String, String> matchMetadata)
	{
		return ((HttpRequestData) context).getTargetName();
	}
}
