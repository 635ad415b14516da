/*
 * Names a transaction after the object a method was invoked on. It casts the context to
 * ExecutionContext, reads the invoked object from its method execution environment and asks
 * CacheHandler for that object's name, returning null when there is no invoked object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class InvokedObjectNameResolver extends AbstractMethodNameExtractor
{

	private static final Logger logger;

	static
	{
		// unmask the logger name
		int[] key = {123, 64, 33, 24, 116};
		char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			// Each character is XORed with key[index % 5] before the result is interned as the
			// logger name.
			chars[index] = (char)(chars[index] ^ key[index % 5]);
		}
		logger = Logger.getLogger(new String(chars).intern());

	}
	public String extractName(TransactionContext3 context, Map<String, String> map)
	{
		// Any context that is not an ExecutionContext throws ClassCastException here.
		ExecutionContext executionContext = ((ExecutionContext)context);
		MethodExecutionEnvironment methodExecutionEnvironment = 
				executionContext.getMethodExecutionEnvironment();
		if (methodExecutionEnvironment.getInvokedObject() != null)
		{
			return describeObject(methodExecutionEnvironment.getInvokedObject());
		}

		return null;
	}

	private String describeObject(Object object)
	{
		return CacheHandler.getObjectName(object);
	}
}
