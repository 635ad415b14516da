/*
 * Maps objects to names in a static map built by CacheBuilder with the IDENTITY_COMPARISONS
 * option. setName stores a name and getName looks it up. getName returns the empty string, equal
 * to EMPTY, when the object is null or has no stored name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;

import java.util.EnumSet;
import java.util.Map;

public class ObjectNameRegistry {
	private static final Map<Object, String> nameMap;
	public static final String EMPTY = "";

	public static void setName(Object object, String name) {
		nameMap.put(object, name);
	}

	/**
	 * A null object returns early, so the map is never queried with a null key.
	 */
	public static String getName(Object object) {
		if (object == null) {
			return "";
		} else {
			String result = nameMap.get(object);
			if (result == null) {
				result = "";
			}

			return result;
		}
	}

	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 46;
					break;
				case 1:
					key = 125;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 51;
					break;
				default:
					key = 125;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		nameMap = (new CacheBuilder()).withOptions(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS)).withName(decode("")).withCategory(decode("")).build();
	}
}
