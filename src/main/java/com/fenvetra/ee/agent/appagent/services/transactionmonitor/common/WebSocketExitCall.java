/*
 * Singleton exit-call detector for WebSocket exit points that identifies each call by the key of
 * its WebSocketNode. That key serves as the cache key and as the single identifying property. When
 * the config caches, it is also the display name; otherwise the display name comes from the node's
 * snapshot. Every method that takes a TransactionNode casts it to WebSocketNode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class WebSocketExitCall extends BaseExitCallDetector
{
	private static final String[] strings =
	{ xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))
	};

	private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));
	private static final WebSocketExitCall INSTANCE = new WebSocketExitCall();
	
	/**
	 * Lower-cased identifying property name, paired by index with values when buildDisplayName
	 * reads allProps.
	 */
	private static final String[] keys = 
	{
		strings[1].toLowerCase()
	};

	private static final String values[] = 
	{
		""
	};

	private WebSocketExitCall()
	{
		super(ExitCallRules.getNormalizedValuesRule());
	}

	@Override
	protected TransactionExitPointType getExitPointType()
	{
		return TransactionExitPointType.WEBSOCKET;
	}

	public static BaseExitCallDetector getInstance()
	{
		return INSTANCE;
	}

	@Override
	public String getOldFashionedCacheKey(TransactionNode node, Object o)
	{
		WebSocketNode wsNode = (WebSocketNode) node;

		return wsNode.getKey();
	}

	/**
	 * This is the detector-level answer; generateDisplayName separately consults
	 * config.shouldCache().
	 */
	@Override
	public boolean shouldCache()
	{
		return true;
	}

	@Override
	protected Map<String, String> generateIdentifyingProperties(Object monitoredObject, String instrumentedClassName,
			String instrumentedMethodName, Object[] params, Throwable thrownException, Object returnValue,
			TransactionNode node) throws Exception
	{
		WebSocketNode wsNode = (WebSocketNode) node;

		Map<String, String> props = new HashMap<String, String>();
		props.put(strings[1], wsNode.getKey());
		return props;
	}

	@Override
	protected String generateDisplayName(Object monitoredObject, String instrumentedClassName,
			String instrumentedMethodName, Object[] params, Throwable thrownException, Object returnValue,
			TransactionNode node, Map<String, String> allProps, Map<String, String> identifyingProps)
	{
		// With caching on, the result is the key. Otherwise it is null without a snapshot, a name
		// built from allProps when they are non-empty, or else the snapshot's own name.
		WebSocketNode wsNode = (WebSocketNode) node;

		if (config.shouldCache())
		{
			return wsNode.getKey();
		}
		else
		{
			String name = null;
			if (node.getSnapshot() != null)
			{
				if (allProps != null && !(allProps.isEmpty()))
				{
					name = buildDisplayName(keys, values, allProps, node.getSnapshot());
				}
				else
				{
					name = node.getSnapshot().getName();
				}
			}

			return name;
		}
	}

	@Override
	public String getRuntimeValue(ExitPointProperty prop, TransactionNode node, Object callObject)
	{
		// Only the identifying property resolves, to the node key; any other name logs a warning
		// and yields null.
		String orderedProperty = prop.getName();

		if (orderedProperty.equals(strings[1]))
		{
			WebSocketNode wsNode = (WebSocketNode) node;

			return wsNode.getKey();
		}
		else
		{
			logger.warn(strings[0] + prop.getName());
			return null;
		}
	}

	private static String xorDecode(char charArray[])
	{
		int length = charArray.length;
		for (int i = 0; length > i; ++i)
		{
			// Indices with i % 5 equal to 2 or 4 share one constant here, so only four distinct
			// XOR values are used.
			charArray[i] = (char) (charArray[i] ^ (i % 5 < 2 ? ((i % 5 == 0) ? 92 : 'a') : ((i % 5 == 3) ? 'F' : 51)));
		}

		return (new String(charArray)).intern();
	}

	private static char[] toXorChars(String input)
	{
		char[] chars = input.toCharArray();

		// A one-character input gets an extra XOR with 51 before xorDecode runs.
		if (chars.length == 1)
			chars[0] ^= 51;

		return chars;
	}
}
