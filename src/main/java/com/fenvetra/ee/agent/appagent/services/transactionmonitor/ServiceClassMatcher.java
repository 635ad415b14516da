/*
 * Acts as a class-load condition that TransactionMonitorSetup uses to select classes for
 * JRubyHttpCorrelationInterceptor. A class matches when its name starts with the first stored
 * string and its class loader's concrete class name equals the second. The static block fills both
 * entries by XORing each character with a five-value key cycled by position. Equality goes by
 * runtime class, so all instances count as the same condition.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassLoadContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCondition;

class ServiceClassMatcher extends MatchCondition
{
	ServiceClassMatcher(TransactionMonitorSetup setup) {
		this.outer = setup;
	}
	public boolean matches(ClassLoadContext context) {
		// Compares the loader's class name rather than the loader instance, so any loader of that
		// class qualifies.
		return context.getClassName().startsWith(strings[0])
				&& context.getClassLoader().getClass().getName().equals(strings[1]);
	}

	public void loadTargetClass() throws ClassNotFoundException {
		// Loads ClassLoadContext by name; a failure surfaces as ClassNotFoundException.
		Class.forName(ClassLoadContext.class.getName());
	}

	@Override
	public int hashCode() {
		// Class-based hash, consistent with equals, so all instances hash alike in sets.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(Object other) {
		return this.getClass().equals(other.getClass());
	}

	final TransactionMonitorSetup outer;

	private static final String strings[] = new String[2];

	static {
		String encoded = "";
		char[] chars = encoded.toCharArray();
		char[] buffer = chars;
		int length = chars.length;

		for (int index = 0; length > index; ++index) {
			char[] target = buffer;
			int position = index;
			char current = buffer[index];
			int key;
			// The key repeats every five characters: positions 0, 5, 10 use 126, positions 1, 6,
			// 11 use 72, and so on.
			switch (index % 5) {
			case 0:
				key = 126;
				break;
			case 1:
				key = 72;
				break;
			case 2:
				key = 83;
				break;
			case 3:
				key = 41;
				break;
			default:
				key = 102;
			}

			target[position] = (char) (current ^ key);
		}

		String decoded = (new String(buffer)).intern();
		int decodedLength = length;
		strings[0] = decoded;
		// Same routine again, this time producing the second entry.
		encoded = "";
		chars = encoded.toCharArray();
		buffer = chars;
		length = chars.length;

		for (int index = 0; length > index; ++index) {
			char[] target = buffer;
			int position = index;
			char current = buffer[index];
			int key;
			switch (index % 5) {
			case 0:
				key = 126;
				break;
			case 1:
				key = 72;
				break;
			case 2:
				key = 83;
				break;
			case 3:
				key = 41;
				break;
			default:
				key = 102;
			}

			target[position] = (char) (current ^ key);
		}

		decoded = (new String(buffer)).intern();
		decodedLength = length;
		strings[1] = decoded;
	}

}
