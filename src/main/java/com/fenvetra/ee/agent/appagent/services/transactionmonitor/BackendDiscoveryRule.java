/*
 * Holds one backend discovery rule built from a BackendDiscoveryConfig, whose name, flags,
 * priority, exit point type, conditions and identity options the constructor copies into fields.
 * resolveIdentities then fills three parallel arrays, indexed like its options argument, with a
 * property resolver, an identity value and a string match for each option. It also sets
 * conditionMatched when an option name equals a condition's identity name. The arrays stay null
 * until resolveIdentities or applyIdentityOptions has run, so their getters return null before
 * that.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class BackendDiscoveryRule
{
	private static Logger logger;
	private final boolean discoveryEnabled;
	private final boolean correlationEnabled;
	private final boolean supportsCorrelation;
	/**
	 * Not final: setPriority can change it after construction, and isHighPriority reads the
	 * current value.
	 */
	private int priority;
	private final String exitPointType;
	private final String name;
	private final BackendDiscoveryCondition discoveryConditions[];
	private String identityValues[];
	private StringMatch matches[];
	private final BackendIdentityOption identityOptions[];
	/**
	 * Only ever assigned true after its initial false, so a later resolveIdentities call with
	 * non-matching options keeps an earlier true.
	 */
	private boolean conditionMatched = false;
	private ExitPointProperty resolvers[];
	private final BackendDiscoveryConfig config;
	/** XOR key used to unmask the class's strings */
	private static final int[] XOR_KEY = {42, 67, 78, 67, 7};
	/**
	 * Entries are used by position: 0 is a format taking an option name and 1 is a warning, both
	 * in resolveIdentities; 2 to 6 are pieces joined by toString.
	 */
	private static final String strings[] = new String[] {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")) };

	public BackendDiscoveryRule(BackendDiscoveryConfig discoveryConfig)
	{
		config = discoveryConfig;
		name = discoveryConfig.getName();
		discoveryEnabled = discoveryConfig.isDiscoveryEnabled();
		correlationEnabled = discoveryConfig.isCorrelationEnabled();
		supportsCorrelation = discoveryConfig.isSupportsCorrelation();
		priority = discoveryConfig.getPriority();
		exitPointType = discoveryConfig.getExitPointType();
		discoveryConditions = discoveryConfig.getDiscoveryConditions();
		identityOptions = discoveryConfig.getIdentityOptions();
	}

	public void applyIdentityOptions()
	{
		// Resolves the configured options against themselves with no name map, so each identity
		// value becomes the option's own name.
		resolveIdentities(config.getIdentityOptions(), null);
	}

	/**
	 * Each call reallocates all three arrays to options.length, discarding earlier results; a null
	 * options array throws NullPointerException.
	 */
	public void resolveIdentities(BackendIdentityOption options[],
			Map<String, String> identityNames)
	{
		resolvers = new ExitPointProperty[options.length];
		identityValues = new String[options.length];
		matches = new StringMatch[options.length];
		for (int index = 0; index < options.length; index++)
		{
			BackendIdentityOption option = options[index];
			// A null slot is only logged; all three arrays keep null at this index.
			if (option == null)
			{
				logger.warn(strings[1]);
			} else
			{
				boolean found = false;
				BackendIdentityOption configuredOptions[];
				// The first configured option with an equal name wins; later duplicates are never
				// looked at.
				if ((configuredOptions = config.getIdentityOptions()) != null && configuredOptions.length > 0)
				{
					BackendIdentityOption candidates[] = configuredOptions;
					int count = configuredOptions.length;
					int i = 0;
					while (i < count)
					{
						BackendIdentityOption candidate = candidates[i];
						if (option.getName().equals(candidate.getName()))
						{
							found = true;
							ExitPointProperty resolver = ExitPointPropertyFactory.create(candidate);
							resolvers[index] = resolver;
							String value = null;
							// With a non-empty map the value is looked up by candidate name, e.g.
							// {"host" -> "db1"} gives "db1" for option "host". A missing key
							// yields null and the slot stays null. A null or empty map falls back
							// to the name itself.
							if (identityNames != null && !identityNames.isEmpty())
							{
								value = (String) identityNames.get(candidate.getName());
							} else
							{
								value = candidate.getName();
							}
							if (value != null)
								identityValues[index] = value;
							break;
						}
						i++;
					}
					// An unmatched name is only logged at info level and leaves the resolver slot
					// null; the condition scan below still runs for it.
					if (!found)
					{
						String format = strings[0];
						logger.info(String.format(format, option.getName()));
					}
				}
				if (config.getDiscoveryConditions() != null)
				{
					BackendDiscoveryCondition conditions[] = config.getDiscoveryConditions();
					int conditionCount = conditions.length;
					// Only the first condition whose identity name equals the option name is kept
					// for this index.
					for (int conditionIndex = 0; conditionIndex < conditionCount; conditionIndex++)
					{
						BackendDiscoveryCondition condition = conditions[conditionIndex];
						if (option.getName().equals(condition.getIdentityName()))
						{
							StringMatch match = condition.getMatch();
							if (option.getName().equals(condition.getIdentityName()))
							{
								matches[index] = match;
								conditionMatched = true;
								break;
							}
						}
					}
				}
			}
		}
	}

	public boolean isHighPriority()
	{
		// Zero and negative priorities both count as not high.
		return priority > 0;
	}

	@Override
	public String toString()
	{
		// When AgentFlags.flagDc is non-zero, each loop below stops after its first element, so at
		// most one option and one condition are printed. The option loop also flips
		// AgentFlags.stateA in that case.
		int flag = AgentFlags.flagDc;
		StringBuffer buffer = new StringBuffer();
		buffer.append(strings[5] + getName() + strings[6]
				+ getPriority() + strings[3]);
		BackendIdentityOption options[] = getIdentityOptions();
		// Null identity options or null conditions from the config throw NullPointerException
		// here.
		int optionCount = options.length;
		int i = 0;
		while (i < optionCount)
		{
			BackendIdentityOption option = options[i];
			buffer.append(option.toString() + strings[2]);
			i++;
			if (flag != 0)
			{
				AgentFlags.stateA = !AgentFlags.stateA;
				break;
			}
		}
		buffer.append(strings[4]);
		BackendDiscoveryCondition conditions[] = getDiscoveryConditions();
		int conditionCount = conditions.length;
		for (int index = 0; index < conditionCount; index++)
		{
			BackendDiscoveryCondition condition = conditions[index];
			buffer.append(condition.toString() + strings[2]);
			if (flag != 0)
				break;
		}
		return buffer.toString();
	}

	public boolean isConditionMatched()
	{
		return conditionMatched;
	}

	public String getName()
	{
		return name;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int newPriority)
	{
		priority = newPriority;
	}

	public boolean isDiscoveryEnabled()
	{
		return discoveryEnabled;
	}

	public BackendDiscoveryCondition[] getDiscoveryConditions()
	{
		return discoveryConditions;
	}

	public boolean isCorrelationEnabled()
	{
		return correlationEnabled;
	}

	public BackendIdentityOption[] getIdentityOptions()
	{
		return identityOptions;
	}

	public String[] getIdentityValues()
	{
		return identityValues;
	}

	public StringMatch[] getMatches()
	{
		return matches;
	}

	public ExitPointProperty[] getResolvers()
	{
		return resolvers;
	}

	public BackendDiscoveryConfig getConfig()
	{
		return config;
	}

	static
	{
		logger = Logger.getLogger(xorDecode(toXorChars("")));
	}

	/**
	 * A one-character input is XORed with 7 before xorDecode XORs it again with XOR_KEY[0]; other
	 * lengths pass through unchanged.
	 */
	private static char[] toXorChars(String encoded)
	{
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0]   = (char)(chars[0] ^ 7);
		}
		return chars;
	}

	/**
	 * XORs each character in place with XOR_KEY cycled by index modulo 5, e.g. index 6 uses
	 * XOR_KEY[1]. The result is interned, so equal decoded strings share one instance.
	 */
	private static String xorDecode(char[] encodedCharArr)
	{
		for (int index = 0; index < encodedCharArr.length; index++)
		{
			encodedCharArr[index] = (char)(encodedCharArr[index] ^ XOR_KEY[index % 5]);
		}
		return (new String(encodedCharArr)).intern();
	}

}
