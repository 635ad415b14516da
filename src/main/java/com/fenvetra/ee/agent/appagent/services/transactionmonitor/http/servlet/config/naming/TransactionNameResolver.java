/*
 * Builds a transaction name by appending a suffix taken from the request. This happens only when
 * the rule's properties select the PARAM_VALUE suffix scheme under UriSegmentNaming.SCHEME_PARAM;
 * otherwise keepName alone decides whether the given name is kept or dropped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.util.spi.ToggleFlag;

import java.util.Map;

/**
 * Names a servlet transaction from the naming properties of its rule: the given name followed by the suffix the
 * configured suffix scheme takes from the request.
 */
public class TransactionNameResolver
{
	private final PathParamNaming paramNaming = new PathParamNaming();

	/** The agent's settings do not change the naming yet: every context names alike. */
	public TransactionNameResolver(AgentContext context)
	{
	}

	/**
	 * @param keepName whether the name stands alone when the properties give no suffix
	 * @param unnamed set when the scheme needs a value the request does not carry (yet)
	 * @return the name, or null when it is left to the caller
	 */
	public String resolveName(HttpRequestData request, String name, boolean keepName, Map<String, String> properties,
			ToggleFlag unnamed)
	{
		if (properties != null
				&& SuffixSchemeParser.parse(properties.get(UriSegmentNaming.SCHEME_PARAM)) == URISuffixScheme.PARAM_VALUE)
		{
			// The suffix is appended to the name as it is: for example, name "checkout" with
			// suffix "-eu" gives "checkout-eu", and a null name gives just "-eu".
			String suffix = paramNaming.resolveName(request, properties);
			if (suffix != null)
				return name == null ? suffix : name + suffix;
			// With no suffix, the optional flag tells the caller that the name is still pending,
			// and null is returned even when keepName is true.
			if (unnamed != null)
				unnamed.set(true);
			return null;
		}
		// With no properties, or with a scheme other than PARAM_VALUE, the properties play no
		// part.
		return keepName ? name : null;
	}
}
