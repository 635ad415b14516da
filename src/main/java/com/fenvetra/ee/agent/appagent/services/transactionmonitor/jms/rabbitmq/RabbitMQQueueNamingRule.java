/*
 * Names an entry point after the queue read from the second of four call arguments, and decides
 * matching from a map read off the third argument. Both methods act only when the invocation has
 * exactly four parameters. They use reflection to reach the map under STRINGS[2], whose STRINGS[0]
 * entry goes to isIgnoredName, and the queue value under STRINGS[8]. getDiscoveredName reuses
 * getDestinationName. Reflection failures are logged, and the methods then return false or the
 * default STRINGS[6].
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.NamingContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsNamingRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoMatchRuleEvaluator;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class RabbitMQQueueNamingRule extends JmsNamingRule
{
	/**
	 * Each entry is referred to by index below, so reordering the array changes which field names
	 * and log texts the methods use.
	 */
	private static final String[] STRINGS = {joinArray(prepareChars("")),
			joinArray(prepareChars("")),
			joinArray(prepareChars("")),
			joinArray(prepareChars("")),
			joinArray(prepareChars("")),
			joinArray(prepareChars("")),
			joinArray(prepareChars("")),
			joinArray(prepareChars("")),
			joinArray(prepareChars("")), joinArray(prepareChars(""))};
	private static final Logger LOGGER = Logger.getLogger(joinArray(prepareChars("")));
	/**
	 * Created per instance in the constructor and returned by getMatchPointMatcher for the
	 * superclass's matching.
	 */
	private final EntryPointHandler propertyExtractor;

	public RabbitMQQueueNamingRule(AgentContext config)
	{
		super(config);
		propertyExtractor = new PojoMatchRuleEvaluator();
	}

	@Override
	protected EntryPointHandler getMatchPointMatcher()
	{
		return propertyExtractor;
	}

	// Single-character strings get an extra XOR mask.
	private static char[] prepareChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			// Combined with the index-0 key 100 (0x64), a single character ends up XORed with 0x6e
			// ^ 0x64 = 0x0A.
			chars[0] ^= 0x6e;
		}
		return chars;
	}

	// XOR-decodes an obfuscated string constant.
	private static String joinArray(char[] values) {
		int length = values.length;
		for (int i = 0; length > i; ++i) {
			char cur = values[i];
			int key;
			// Keys repeat with period five; for example, index 7 uses key 2 because 7 % 5 is 2.
			switch (i % 5) {
				case 0:
					key = 100;
					break;
				case 1:
					key = 89;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 49;
					break;
				default:
					key = 110;
					break;
			}
			cur ^= key;
			values[i] = cur;
		}
		String tmp = new String(values);
		return tmp.intern();
	}

	@Override
	protected boolean matchesEntryPoint(TransactionContext3 pPointContext)
	{
		Object[] params = ((ExecutionContext)pPointContext).getInvocation().getParamValues();
		// params is read without a null check; only an invocation with exactly four arguments is
		// examined, and any other count returns false.
		if (params.length == 4)
		{
			// Matching reads the third argument, while getDestinationName reads the second.
			Object props = params[2];
			if (props != null)
			{
				try
				{
					// Only ReflectionException2 is caught below, so a value that is not a Map
					// propagates as ClassCastException.
					Map<Object, Object> propsMap = (Map<Object, Object>)ReflectionUtil.getValue(props, STRINGS[2]);
					if (propsMap == null)
					{
						return false;
					}
					Object typeObj = propsMap.get(STRINGS[0]);
					if (typeObj == null)
					{
						return false;
					}
					String type = typeObj.toString();
					if (LOGGER.isDebugEnabled())
					{
						LOGGER.debug(STRINGS[4] + type + STRINGS[3]);
					}
					// The result is whatever isIgnoredName reports for the text form of the map
					// value.
					return isIgnoredName(type);
				}
				catch (ReflectionException2 e)
				{
					RabbitMQQueueNamingRule.LOGGER.error(STRINGS[1], e);
				}
			}
		}
		return false;
	}

	@Override
	protected String getDestinationName(TransactionContext3 pPointContext, NamingContext pNamingContext)
	{
		// This is returned when the count is not four, the envelope or queue value is null, or
		// reflection fails.
		String queue = STRINGS[6];
		Object[] params = ((ExecutionContext)pPointContext).getInvocation().getParamValues();
		if (params.length == 4)
		{
			Object envelope = params[1];
			if (envelope != null)
			{
				try
				{
					Object queueObj = ReflectionUtil.getValue(envelope, STRINGS[8]);
					if (queueObj != null)
					{
						if (LOGGER.isDebugEnabled())
						{
							LOGGER.debug(STRINGS[9] + queueObj + STRINGS[5]);
						}
						// The reflected value is converted with toString, whatever its type.
						queue = queueObj.toString();
					}
				}
				catch (ReflectionException2 e)
				{
					RabbitMQQueueNamingRule.LOGGER.error(STRINGS[7], e);
				}
			}
		}
		return queue;
	}

	@Override
	public String getDiscoveredName(TransactionContext3 pPointContext, DiscoveryNamingConfig pConfig, EntryPointDelegate pAction)
	{
		// The naming context is passed as null and the config and delegate are not used, so
		// discovery yields the same queue name.
		return getDestinationName(pPointContext, null);
	}
}
