/*
 * Static parser that turns a configuration element into a method-invocation data gatherer.
 */
package com.fenvetra.matchrule;

import org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * Reads a method-invocation data gatherer from its configuration element. The element's attribute and child
 * names are not known (the first commit keeps no trace of them), so only an absent element can be read.
 */
public final class DataGathererConfigParser
{
	private DataGathererConfigParser()
	{
	}

	public static MethodInvocationDataGathererConfig parse(Element element)
	{
		// A null element yields null, so an optional child can be passed in as found.
		if (element == null)
		{
			return null;
		}
		// Every non-null element raises IllegalArgumentException naming its node.
		throw new IllegalArgumentException("the layout of the data gatherer element " + element.getNodeName() + " is not known");
	}
}
