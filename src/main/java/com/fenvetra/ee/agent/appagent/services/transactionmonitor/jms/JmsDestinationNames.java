/*
 * Maps a destination string to a name by scanning DestinationPatterns.patterns for the first
 * pattern it contains, falling back to defaultName. Each result is memoized in a static concurrent
 * map keyed by the input string. The is*Name predicates compare an already resolved name against
 * fixed constants, so callers resolve first and classify afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;

/**
* Resolves destination names to names taken from the known destination patterns, caching the results.
*/
public class JmsDestinationNames {

	static final Logger logger;
	public static final String defaultName;
	private static ConcurrentKeyedMap<String, String> cache;
	private static final String[] strings;

	static
	{
		strings = new String[5];
		defaultName = decode(prepare(""));
		strings[0] = decode(prepare(""));
		strings[1] = decode(prepare(""));
		strings[2] = decode(prepare(""));
		strings[3] = decode(prepare(""));
		strings[4] = decode(prepare(""));
		logger = Logger.getLogger(decode(prepare("")));
		cache = new ConcurrentKeyedMap<String, String>();
	}

	public static String resolveName(final String destination)
	{
		// Check-then-put is not atomic, so two threads that miss at once may each run lookupName
		// and put; the last put wins.
		String resolved = cache.get(destination);
		if (resolved == null)
		{
			resolved = lookupName(destination);
			cache.put(destination, resolved);
		}
		// The debug line is built after caching, so it logs both cache hits and fresh lookups.
		if (logger.isDebugEnabled())
		{
			final String s = strings[0] + resolved + strings[1] + destination;
			logger.debug(s);
		}
		return resolved;
	}

	private static String lookupName(final String destination)
	{
		final int flag = AgentFlags.loopFlag;
		// Pattern iteration order decides overlaps: for a destination containing two patterns, the
		// name of the one met first is returned. A nonzero loopFlag stops the scan after the first
		// pattern.
		for (String pattern : (Collection<String>) (Collection) DestinationPatterns.patterns)
		{
			if (destination.contains(pattern))
			{
				return (String) DestinationPatterns.namesByPattern.get(pattern);
			}
			if (flag != 0)
			{
				break;
			}
		}
		return defaultName;
	}

	public static boolean isTopicName(final String name)
	{
		return name.equals(strings[4]);
	}

	public static boolean isQueueName(final String name)
	{
		return name.equals(strings[3]);
	}

	public static boolean isTemporaryName(final String name)
	{
		return name.equals(strings[2]);
	}

	// Decodes the class's XOR-encoded string constants
	private static char[] prepare(String value)
	{
		char[] chars = value.toCharArray();
		// Only a single-character input is altered here, by XOR with 0x15, before decode applies
		// its cycling key.
		if (chars.length == 1)
		{
			chars[0] ^= 0x15;
		}
		return chars;
	}

	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// Example: index 3 gives 3 % 5 = 3, so key 48.
			switch (i % 5)
			{
				case 0:
					key = 7;
					break;
				case 1:
					key = 16;
					break;
				case 2:
					key = 7;
					break;
				case 3:
					key = 48;
					break;
				default:
					key = 21;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
