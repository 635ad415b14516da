/*
 * Identifies outgoing RabbitMQ calls as JMS exit points and builds their identifying properties,
 * cache keys and display names. One shared instance is created lazily through getInstance.
 * Properties come from two routes. generateIdentifyingProperties reads the instrumented object's
 * connection factory (STRINGS[10]) and port (STRINGS[11]), and takes the exchange and routing key
 * from the first two arguments. buildProperties reads the same data from a RabbitMQExitCallNode
 * and feeds getRuntimeValue and getOldFashionedCacheKey. generateDisplayName either joins the
 * connection text with the exchange and routing key, or formats the cached identifying properties
 * through the node's snapshot rule.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.RabbitMQExitCallConstants;
import com.fenvetra.ee.util.collections.ClassStringMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class RabbitMQExitCallIdentifier extends BaseExitCallDetector
{
	/**
	 * Entries 0 to 3 are used as-is as property-map keys in buildProperties and, lower-cased, as
	 * the constant names, so their positions matter.
	 */
	private static final String[] STRINGS = {joinArray(prepareChars("")), joinArray(prepareChars("")), joinArray(prepareChars("")), joinArray(prepareChars("")),
			joinArray(prepareChars("")), joinArray(prepareChars("")), joinArray(prepareChars("")),
			joinArray(prepareChars("")),
			joinArray(prepareChars("")), joinArray(prepareChars("")), joinArray(prepareChars("")),
			joinArray(prepareChars("")), joinArray(prepareChars("")),
			joinArray(prepareChars("")),
			joinArray(prepareChars(""))};
	private static final Logger LOGGER = Logger.getLogger(joinArray(prepareChars("")));
	private static final String EMPTY_STRING = "";
	/**
	 * getInstance reads this without a lock, and ensureInstance checks it again under the class
	 * lock, so only one instance is constructed.
	 */
	private static RabbitMQExitCallIdentifier instance = null;
	/**
	 * Holds the text form of each connection object, so buildQualifiedName calls toString only
	 * once per connection.
	 */
	private final ClassStringMap<Object, String> cache = new CacheBuilder().withName(STRINGS[5]).withType(STRINGS[4]).build();
	/**
	 * Static fields initialise in textual order; this map reads STRINGS, which is already set at
	 * this point.
	 */
	private static final Map<RabbitMQExitCallConstants, String> constantNames = createConstantNameMap();
	/**
	 * This array must come after constantNames, because getConstantName reads that map and would
	 * hit a null map if this array were initialised first.
	 */
	private static final String[] identifyingKeys = {
			joinArray(prepareChars("")),
			getConstantName(RabbitMQExitCallConstants.HOST),
			getConstantName(RabbitMQExitCallConstants.PORT),
			getConstantName(RabbitMQExitCallConstants.ROUTING_KEY),
			getConstantName(RabbitMQExitCallConstants.EXCHANGE)};

	/**
	 * Same length as identifyingKeys (five); it is passed as the values array to buildDisplayName.
	 */
	private static final String[] cachedValues = new String[identifyingKeys.length];

	/**
	 * Names are lower-cased here, but buildProperties keys its map with the STRINGS entries
	 * unchanged, so the two maps use the same keys only when those entries have no upper-case
	 * letters.
	 */
	private static Map<RabbitMQExitCallConstants, String> createConstantNameMap()
	{
		Map<RabbitMQExitCallConstants, String> names = new HashMap<>(RabbitMQExitCallConstants.values().length);
		names.put(RabbitMQExitCallConstants.HOST, STRINGS[0].toLowerCase());
		names.put(RabbitMQExitCallConstants.PORT, STRINGS[3].toLowerCase());
		names.put(RabbitMQExitCallConstants.ROUTING_KEY, STRINGS[2].toLowerCase());
		names.put(RabbitMQExitCallConstants.EXCHANGE, STRINGS[1].toLowerCase());
		return names;
	}

	public static RabbitMQExitCallIdentifier getInstance()
	{
		if (instance == null)
		{
			ensureInstance();
		}
		return instance;
	}

	private static synchronized RabbitMQExitCallIdentifier ensureInstance()
	{
		if (instance == null)
		{
			instance = new RabbitMQExitCallIdentifier();
		}
		return instance;
	}

	private RabbitMQExitCallIdentifier()
	{
		super(ExitCallRules.getNormalizedKeysRule());
	}

	@Override
	public String getOldFashionedCacheKey(TransactionNode pTransactionNode, Object pInstrumentedObject)
	{
		// The cast assumes the node is a RabbitMQExitCallNode.
		RabbitMQExitCallNode node = (RabbitMQExitCallNode)pTransactionNode;
		StringBuilder str = new StringBuilder();
		try
		{
			// The key joins host, port, routing key and exchange in that order with nothing
			// between them; host "h", port "5672", key "k" and exchange "x" give "h5672kx", and a
			// missing entry is appended as the text null.
			Map<String, String> cacheKey = buildProperties(node);
			str.append((String)cacheKey.get(STRINGS[0])).append(EMPTY_STRING);
			str.append((String)cacheKey.get(STRINGS[3])).append(EMPTY_STRING);
			str.append((String)cacheKey.get(STRINGS[2])).append(EMPTY_STRING);
			str.append((String)cacheKey.get(STRINGS[1]));
		}
		catch (Exception e)
		{
			RabbitMQExitCallIdentifier.LOGGER.error(STRINGS[6] + e.toString() + STRINGS[14], e);
			// Any failure gives null rather than a partial key.
			return null;
		}
		return str.toString();
	}

	@Override
	protected String generateDisplayName(Object pInstrumentedObject, String pMethodName, String pMethodDescriptor, Object[] pArgs, Throwable pThrown, Object pReturnValue, TransactionNode pTransactionNode, Map<String, String> pCachedIdentifyingProperties, Map<String, String> pCalculatedIdentifyingProperties)
	{
		try
		{
			BackendDiscoveryRule rule;
			String retval;
			if (config.usesDefaultDefinition())
			{
				// This path needs at least two arguments and builds the name straight from the
				// call rather than from cached properties.
				retval = buildQualifiedName(pInstrumentedObject, pArgs[0], pArgs[1]);
			}
			else
			{
				rule = pTransactionNode.getSnapshot();
				String[] values = cachedValues;

				if ((pCachedIdentifyingProperties != null) && (!pCachedIdentifyingProperties.isEmpty()))
				{
					// A nonzero RuntimeFlags.flowState then replaces the formatted name with the
					// rule's plain name.
					retval = buildDisplayName(identifyingKeys, values, pCachedIdentifyingProperties, rule);
					if (RuntimeFlags.flowState != 0)
					{
						retval = rule.getName();
					}
				}
				else {
					// Without cached identifying properties, the snapshot rule's name is used
					// unchanged.
					retval = rule.getName();
				}
			}
			return retval;
		}
		catch (ReflectionException2 e)
		{
			if (!e.isSuppressed())
			{
				RabbitMQExitCallIdentifier.LOGGER.error(STRINGS[13], e);
			}
			// A reflection failure returns the fixed fallback STRINGS[12] instead of propagating.
			return STRINGS[12];
		}
	}

	@Override
	protected String getSeparator()
	{
		return "";
	}

	@Override
	protected TransactionExitPointType getExitPointType()
	{
		return TransactionExitPointType.JMS;
	}

	@Override
	public String getRuntimeValue(ExitPointProperty pProperty, TransactionNode pTransactionNode, Object pInstrumentedObject)
	{
		String ret = null;
		RabbitMQExitCallNode node = (RabbitMQExitCallNode)pTransactionNode;
		try
		{
			// The map is built at most once per node and stored on it, so later lookups of other
			// properties reuse it.
			Object props = node.getProperties();
			if (props == null)
			{
				props = buildProperties(node);
				node.setProperties((Map)props);
			}
			// A property that is not in the map gives null; the map is keyed by STRINGS entries,
			// so pProperty.getName() must equal one of them.
			ret = (String)((Map)props).get(pProperty.getName());
		}
		catch (Exception e)
		{
			RabbitMQExitCallIdentifier.LOGGER.error(STRINGS[6] + e.toString() + STRINGS[7] + pProperty.getName(), e);
		}
		return ret;
	}

	private Map<String, String> buildProperties(RabbitMQExitCallNode node) throws Exception
	{
		Map<String, String> props = new HashMap<>();

		Object delivery = node.getInstrumentedObject();
		Object exchange = node.getExchange();
		Object routingKey = node.getRoutingKey();
		try
		{
			// A null instrumented object leaves out the host and port entirely, so the map holds
			// only the routing key and exchange.
			Object connFactory = delivery != null ? ReflectionUtil.getValue(delivery, STRINGS[10]) : null;
			if (connFactory != null)
			{
				Object port = ReflectionUtil.getValue(connFactory, STRINGS[11]);
				// The host falls back to STRINGS[9] when ConfigGate returns null, and is also
				// overwritten with it whenever RuntimeFlags.flowState is nonzero.
				String broker = ConfigGate.getHost(connFactory);
				if (broker != null) {
					props.put(STRINGS[0], broker);
					if (RuntimeFlags.flowState != 0) {
						props.put(STRINGS[0], STRINGS[9]);
					}
				}
				else {
					props.put(STRINGS[0], STRINGS[9]);
				}
				if (port != null) {
					props.put(STRINGS[3], port.toString());
				}
			}
			if (routingKey != null) {
				props.put(STRINGS[2], routingKey.toString());
			}
			if (exchange != null) {
				props.put(STRINGS[1], exchange.toString());
			}
		}
		catch (ReflectionException2 e)
		{
			// Entries put before the failure remain, so a partly filled map can be returned.
			if (!e.isSuppressed()) {
				RabbitMQExitCallIdentifier.LOGGER.error(STRINGS[8], e);
			}
		}
		return props;
	}

	@Override
	protected Map<String, String> generateIdentifyingProperties(Object pInstrumentedObject, String pMethodName, String pMethodDescriptor, Object[] pArgs, Throwable pThrown, Object pReturnValue, TransactionNode pTransactionNode) throws Exception
	{
		Map<String, String> props = new HashMap<>();
		Object conn = pInstrumentedObject;
		try
		{
			Object connFactory = null;
			Object port = null;
			if (conn != null)
			{
				// connFactory stays null when conn is null, and is still passed to
				// ConfigGate.getHost below, so the host entry is always written here.
				connFactory = ReflectionUtil.getValue(conn, STRINGS[10]);
				if (connFactory != null) {
					port = ReflectionUtil.getValue(connFactory, STRINGS[11]);
				}
			}
			// pArgs needs at least two elements; a shorter array throws
			// ArrayIndexOutOfBoundsException, which the catch below does not handle.
			Object exchange = pArgs[0];
			Object routingKey = pArgs[1];

			String broker = ConfigGate.getHost(connFactory);
			if (broker != null) {
				// These keys are the lower-cased constant names, not the raw STRINGS entries used
				// by buildProperties.
				props.put(getConstantName(RabbitMQExitCallConstants.HOST), broker);
				if (RuntimeFlags.flowState != 0) {
					props.put(getConstantName(RabbitMQExitCallConstants.HOST), STRINGS[9]);
				}
			}
			else {
				props.put(getConstantName(RabbitMQExitCallConstants.HOST), STRINGS[9]);
			}
			if (port != null) {
				props.put(getConstantName(RabbitMQExitCallConstants.PORT), port.toString());
			}
			if (routingKey != null) {
				props.put(getConstantName(RabbitMQExitCallConstants.ROUTING_KEY), routingKey.toString());
			}
			if (exchange != null) {
				props.put(getConstantName(RabbitMQExitCallConstants.EXCHANGE), exchange.toString());
			}

		}
		catch (ReflectionException2 e)
		{
			if (!e.isSuppressed()) {
				RabbitMQExitCallIdentifier.LOGGER.error(STRINGS[8], e);
			}
		}

		return props;
	}

	private String buildQualifiedName(Object pInstrumentedObject, Object pExchange, Object pRoutingKey) throws ReflectionException2
	{
		// For example, with connection text "c", exchange "  " and routing key "k", the blank
		// exchange is skipped and the result is "ck".
		Object conn = ReflectionUtil.getValue(pInstrumentedObject, STRINGS[10]);
		String cachedName = cache.get(conn);
		if (cachedName == null)
		{
			// If conn is null and nothing is cached for it, this toString throws
			// NullPointerException, which is not a ReflectionException2.
			cachedName = conn.toString();
			cache.put(conn, cachedName);
		}
		StringBuilder name = new StringBuilder(cachedName);
		if ((pExchange != null) && (pExchange.toString().trim().length() > 0)) {
			name.append(pExchange).append(EMPTY_STRING);
		}
		if ((pRoutingKey != null) && (pRoutingKey.toString().trim().length() > 0))
		{
			name.append(pRoutingKey);
		}
		return name.toString();
	}

	private static String getConstantName(RabbitMQExitCallConstants pConstant)
	{
		// Returns null for any constant not put into createConstantNameMap.
		return constantNames.get(pConstant);
	}

	// Single-character strings get an extra XOR mask.
	private static char[] prepareChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			// Combined with the index-0 key 40 (0x28), a single character is XORed with 0x32 ^
			// 0x28 = 0x1A overall.
			chars[0] ^= 0x32;
		}
		return chars;
	}

	// XOR-decodes an obfuscated string constant.
	private static String joinArray(char[] values) {
		int length = values.length;
		for (int i = 0; length > i; ++i) {
			char cur = values[i];
			int key;
			// Keys repeat every five characters; indexes 2 and 3 share key 24.
			switch (i % 5) {
				case 0:
					key = 40;
					break;
				case 1:
					key = 27;
					break;
				case 2:
					key = 24;
					break;
				case 3:
					key = 24;
					break;
				default:
					key = 50;
					break;
			}
			cur ^= key;
			values[i] = cur;
		}
		return (new String(values)).intern();
	}

	/**
	 * Gives classes in this package access to the logger.
	 */
	static Logger getLogger() {
		return RabbitMQExitCallIdentifier.LOGGER;
	}


}
