/*
 * Detects the exit call of a publish to the broker and gives every name it needs as the same
 * string: the text of the client held by the node. The cache key, the display name and every
 * runtime property value therefore agree. Only the identifying properties differ: the base class
 * collects them from a fresh value array and the node's snapshot. Every hook casts the node to
 * WebMethodsTransactionNode, so any other node type fails with ClassCastException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

/**
 * Names the backend of an event published to the broker from the broker client it goes through, under the
 * backend discovery rules of custom exit calls.
 */
class WebMethodsExitCallResult extends BaseExitCallDetector
{
	WebMethodsExitCallResult()
	{
		// Backend discovery follows the generic rule from ExitCallRules.
		super(ExitCallRules.getGenericRule());
	}

	/**
	 * All publishes through one client share one cache key, because the key is just the client
	 * text.
	 */
	@Override
	public String getOldFashionedCacheKey(TransactionNode node, Object target)
	{
		return client(node);
	}

	@Override
	protected String generateDisplayName(Object target, String className, String methodName, Object[] args,
			Throwable thrown, Object returnValue, TransactionNode node,
			Map<String, String> identifyingProperties, Map<String, String> otherProperties)
	{
		return client(node);
	}

	@Override
	protected TransactionExitPointType getExitPointType()
	{
		// Reported under the custom exit point type.
		return TransactionExitPointType.CUSTOM;
	}

	@Override
	protected Map<String, String> generateIdentifyingProperties(Object target, String className, String methodName,
			Object[] args, Throwable thrown, Object returnValue, TransactionNode node) throws Exception
	{
		// The call's arguments, return value and thrown exception play no part here; only the node
		// and the target are passed on.
		return collectProperties(createValueArray(), node.getSnapshot(), node, target);
	}

	@Override
	public String getRuntimeValue(ExitPointProperty property, TransactionNode node, Object target)
	{
		return client(node);
	}

	/**
	 * String.valueOf turns a null client into the text "null" instead of throwing. The cast fails
	 * for any node that is not a WebMethodsTransactionNode.
	 */
	private static String client(TransactionNode node)
	{
		return String.valueOf(((WebMethodsTransactionNode) node).getClient());
	}
}
