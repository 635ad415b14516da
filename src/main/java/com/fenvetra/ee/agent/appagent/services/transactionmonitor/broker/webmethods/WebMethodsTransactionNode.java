/*
 * Holds the broker client of one publish for the exit call detector, which reads it through
 * getClient to name the backend. The recipient given to the constructor is not stored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;

/** State of one publish to the broker: the broker client the event goes through. */
class WebMethodsTransactionNode extends TransactionNode
{
	/**
	 * May be null; the detector then writes it out as the text "null".
	 */
	private final Object client;

	/**
	 * @param recipient the event published; it carries the exit call id (see the interceptor's reportEntry) and takes
	 *                  no part in naming the backend
	 * @param client the broker client the event is published through
	 */
	WebMethodsTransactionNode(AbstractExitCallInterceptor owner, Object recipient, Object client)
	{
		super(owner);
		this.client = client;
	}

	Object getClient()
	{
		return client;
	}
}
