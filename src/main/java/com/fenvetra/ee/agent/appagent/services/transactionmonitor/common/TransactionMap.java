/*
 * Maps key objects to TransactionContext2 values in a bounded reference cache that compares keys
 * by identity, holds at most 10000 entries and reports to the given listener. Reads and puts pass
 * straight through to the cache. Removal is conditional: an entry whose counter cap is still
 * positive is put back after being taken out.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServiceProvider;
import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.Option;
import com.fenvetra.ee.util.collections.ObjectListener;
import com.fenvetra.ee.util.collections.ReferenceCache;

import java.util.EnumSet;

public class TransactionMap
{
	/**
	 * Keys compare with ==, so two equal but distinct key objects get separate entries.
	 */
	private final ReferenceCache<Object, TransactionContext2> cache;

	public TransactionMap(ObjectListener listener, ServiceProvider services)
	{
		this.cache = new CacheBuilder().withListener(listener)
				.withOptions(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS)).withMaxSize(10000).withName(strings[0])
				.withDescription(strings[1]).withServices(services).build();
	}
	
	public TransactionContext2 put2(Object key, TransactionContext2 value)
	{
		return cache.put(key, value);
	}

	public TransactionContext2 putIfAbsent2(Object key, TransactionContext2 value)
	{
		return cache.putIfAbsent(key, value);
	}

	/**
	 * Returns the removed context even when it is re-added, so the result does not tell whether
	 * the mapping survived. If another thread maps the key between the remove and putIfAbsent,
	 * that value wins and the old context is not restored.
	 */
	public TransactionContext2 remove2(Object key)
	{
		TransactionContext2 tx = cache.remove(key);

		if (tx != null && tx.getCounterCap() > 0)
		{
			// still in use, so keep it mapped
			putIfAbsent2(key, tx);
		}

		return tx;
	}

	public boolean containsKey2(Object key)
	{
		return cache.containsKey(key);
	}

	private static final String[] strings =
	{ xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))
	};

	/**
	 * Same in-place XOR by index mod 5 as the other classes use, but with different constants; it
	 * builds the cache name and description.
	 */
	private static String xorDecode(char charArray[])
	{
		int length = charArray.length;
		for (int i = 0; length > i; ++i)
		{
			charArray[i] = (char) (charArray[i] ^ (i % 5 < 2 ? ((i % 5 == 0) ? 74 : 59) : ((i % 5 == 2) ? 100 : (i % 5 == 3) ? 72 : 7)));
		}

		return(new String(charArray)).intern();
	}

	private static char[] toXorChars(String input)
	{
		char[] chars = input.toCharArray();

		return chars;
	}
}
