/*
 * Singleton giving each exit point name a stable int id and mapping ids back to names, using two
 * bounded concurrent maps whose size is the number of TransactionExitPointType constants.
 * getOrAssignId works without locks: it reserves an id from the counter, publishes it with
 * putIfAbsent, and a thread that loses the race returns the winning id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.BatchEntry;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitPointRegistry {
	private static final Logger logger;
	private static final ExitPointRegistry instance;
	/**
	 * Supplies new ids through incrementAndGet; ids are given back only by the rollback in
	 * getOrAssignId.
	 */
	private final BoundedCounter idSequence = new BoundedCounter();
	private final ConcurrentKeyedMap<String, BatchEntry> nameToId = new BoundedCache(
			EnumUtil.sizeOf(TransactionExitPointType.class),
			strings[4], strings[2]);

	private final ConcurrentKeyedMap<BatchEntry, String> idToName = new BoundedCache(
			EnumUtil.sizeOf(TransactionExitPointType.class),
			strings[4], strings[3]);

	public static ExitPointRegistry getInstance() {
		return instance;
	}

	public int getOrAssignId(String name) {
		// Fast path: a name already registered returns its id without touching the counter.
		BatchEntry existing = (BatchEntry) this.nameToId.get(name);
		if (existing != null) {
			return existing.getValue();
		}

		BatchEntry assigned = new BatchEntry(this.idSequence.incrementAndGet());
		BatchEntry previous = (BatchEntry) this.nameToId
				.putIfAbsent(name, assigned);
		if (previous == null) {
			logger.info(strings[1]
					+ assigned + strings[0]
					+ name);

			// The reverse entry is written after the forward one, so getNameById can miss an id
			// for a moment after it is assigned.
			this.idToName.put(assigned, name);
			return assigned.getValue();
		}

		// Another thread registered the name first; give back the reserved id unless a later one was handed out since.
		this.idSequence.compareAndSet(assigned.getValue(), assigned.getValue() - 1);

		return previous.getValue();
	}

	public String getNameById(int id) {
		// Looks the name up through a new BatchEntry wrapping the id.
		return (String) this.idToName.get(new BatchEntry(id));
	}

	private static final String[] strings;

	// Decodes an obfuscated string constant (first stage).
	private static char[] xorToChars(String paramString) {
		char[] arrayOfChar = paramString.toCharArray();
		if (arrayOfChar.length == 1)
			arrayOfChar[0] = ((char) (arrayOfChar[0] ^ 0x5D));
		return arrayOfChar;
	}

	// Decodes an obfuscated string constant (second stage).
	private static String xorToString(char[] paramArrayOfChar) {
		int j = (paramArrayOfChar).length;
		for (int k = 0; k < j; k++) {
			char ch = paramArrayOfChar[k];
			int m;
			switch (k % 5) {
			case 0:
				m = 103;
				break;
			case 1:
				m = 26;
				break;
			case 2:
				m = 77;
				break;
			case 3:
				m = 54;
				break;
			default:
				m = 93;
			}
			paramArrayOfChar[k] = ((char) (ch ^ m));
		}
		return new String(paramArrayOfChar).intern();
	}

	static {
		// The strings come first because the logger and the instance fields read them.
		strings = new String[5];
		ExitPointRegistry.strings[0] = xorToString(xorToChars(""));

		ExitPointRegistry.strings[1] = xorToString(xorToChars(""));

		ExitPointRegistry.strings[2] = xorToString(xorToChars(""));

		ExitPointRegistry.strings[3] = xorToString(xorToChars(""));

		ExitPointRegistry.strings[4] = xorToString(xorToChars(""));

		logger = Logger.getLogger(
				xorToString(xorToChars("")));

		// Created last: the instance fields read the decoded strings.
		instance = new ExitPointRegistry();
	}
}
