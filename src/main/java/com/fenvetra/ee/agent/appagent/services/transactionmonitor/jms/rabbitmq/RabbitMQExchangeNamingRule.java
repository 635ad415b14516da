/*
 * Names an entry point after the exchange read from its first call argument, and decides whether
 * it matches by reading a map value from that same argument. Both paths read the invocation's
 * parameter values, accept only one or two arguments, and walk the first argument by reflection:
 * first to the object under STRINGS[5], then to the exchange under STRINGS[4] or to the map under
 * STRINGS[8], whose STRINGS[10] entry goes to isIgnoredName. getDiscoveredName reuses
 * getDestinationName. Reflection failures are logged, and the methods then return false or the
 * default name.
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

public class RabbitMQExchangeNamingRule extends JmsNamingRule
{
	/**
	 * Each entry is built once at class load and referred to by index below, so reordering the
	 * array changes which field names and log texts the methods use.
	 */
	private static final String[] STRINGS = {joinArray(prepareChars("")),
			joinArray(prepareChars("")), joinArray(prepareChars("")),
			joinArray(prepareChars("")),
			joinArray(prepareChars("")), joinArray(prepareChars("")),
			joinArray(prepareChars("")),
			joinArray(prepareChars("")),
			joinArray(prepareChars("")), joinArray(prepareChars("")),
			joinArray(prepareChars(""))};
	private static final Logger LOGGER = Logger.getLogger(joinArray(prepareChars("")));
	/**
	 * Created per instance in the constructor and returned by getMatchPointMatcher, so the
	 * superclass matches entry points with this evaluator.
	 */
	private final EntryPointHandler propertyExtractor;

	public RabbitMQExchangeNamingRule(AgentContext config)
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
			// This mask comes before joinArray, so a single character is XORed twice, here with
			// 0x28 and again with the index-0 key 8, which is 0x20 overall.
			chars[0] ^= 0x28;
		}
		return chars;
	}

	// XOR-decodes an obfuscated string constant.
	private static String joinArray(char[] values) {
		int length = values.length;
		for (int i = 0; length > i; ++i) {
			char cur = values[i];
			int key;
			// The key repeats every five characters; for example, index 6 gets key 55 again
			// because 6 % 5 is 1.
			switch (i % 5) {
				case 0:
					key = 8;
					break;
				case 1:
					key = 55;
					break;
				case 2:
					key = 101;
					break;
				case 3:
					key = 87;
					break;
				default:
					key = 40;
					break;
			}
			cur ^= key;
			// The array is changed in place; prepareChars always passes a fresh array from
			// toCharArray, so no shared data is altered.
			values[i] = cur;
		}
		String tmp = new String(values);
		// Interning returns the pooled instance, so equal constants share one String.
		return tmp.intern();
	}

	@Override
	protected boolean matchesEntryPoint(TransactionContext3 pPointContext)
	{
		// The cast assumes the context is an ExecutionContext; any other TransactionContext3
		// throws ClassCastException here.
		Object[] params = ((ExecutionContext)pPointContext).getInvocation().getParamValues();
		// A null array or any count other than one or two skips the checks and falls through to
		// the final false.
		if (hasValidArgCount(params))
		{
			Object envelope = params[0];
			if (envelope != null)
			{
				try
				{
					// Each reflective step is null-checked, so a missing object at any level ends
					// the match with false rather than throwing.
					Object props = ReflectionUtil.getValue(envelope, STRINGS[5]);
					if (props == null)
					{
						return false;
					}
					// Only ReflectionException2 is caught below, so a value that is not a Map
					// propagates as ClassCastException.
					Map<Object, Object> propsMap = (Map<Object, Object>)ReflectionUtil.getValue(props, STRINGS[8]);
					if (propsMap == null)
					{
						return false;
					}
					Object typeObj = propsMap.get(STRINGS[10]);
					if (typeObj == null)
					{
						return false;
					}
					String type = typeObj.toString();
					if (LOGGER.isDebugEnabled())
					{
						LOGGER.debug(STRINGS[9] + type + STRINGS[7]);
					}
					// The result is whatever isIgnoredName reports for the text form of the found
					// value.
					return isIgnoredName(type);
				}
				catch (ReflectionException2 e)
				{
					// After logging, control drops to the final return false.
					RabbitMQExchangeNamingRule.LOGGER.error(STRINGS[6], e);
				}
			}
		}
		return false;
	}

	@Override
	protected String getDestinationName(TransactionContext3 pPointContext, NamingContext pNamingContext)
	{
		// This is returned when the argument count is wrong, when any step yields null, or when
		// reflection fails.
		String exchange = STRINGS[2];
		Object[] params = ((ExecutionContext)pPointContext).getInvocation().getParamValues();
		if (hasValidArgCount(params))
		{
			Object envelope = params[0];
			if (envelope != null)
			{
				try
				{
					// This is the same first step as matchesEntryPoint; the exchange is then read
					// from this object.
					Object envelop = ReflectionUtil.getValue(envelope, STRINGS[5]);
					if (envelop != null)
					{
						Object exchangeObj = ReflectionUtil.getValue(envelop, STRINGS[4]);
						if (exchangeObj != null)
						{
							if (LOGGER.isDebugEnabled())
							{
								LOGGER.debug(STRINGS[1] + exchangeObj + STRINGS[0]);
							}
							exchange = exchangeObj.toString();
						}
					}
				}
				catch (ReflectionException2 e)
				{
					RabbitMQExchangeNamingRule.LOGGER.error(STRINGS[3], e);
				}
			}
		}
		return exchange;
	}

	@Override
	public String getDiscoveredName(TransactionContext3 pPointContext, DiscoveryNamingConfig pConfig, EntryPointDelegate pAction)
	{
		// The naming context is passed as null and the config and delegate are not used, so the
		// discovered name always equals the destination name.
		return getDestinationName(pPointContext, null);
	}

	private boolean hasValidArgCount(Object[] pParams)
	{
		if (pParams == null)
		{
			return false;
		}
		// For example, length 1 or 2 gives true, while length 0 or 3 gives false.
		return (pParams.length == 1) || (pParams.length == 2);
	}
}
