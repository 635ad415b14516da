/*
 * Appends properties for a Cassandra exit point taken from three of its four call arguments: index
 * 0 via addKeyProperty, 1 via addFieldProperty and 3 via addReflectedProperty. Static setup
 * decodes the name, description and logger name and takes the interceptor id from
 * FastInterceptorClassRegistry.Id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CassandraInsertInterceptor extends AbstractCassandraExitPoint {
	private static final String name;
	private static final String description;
	private static final Logger logger;
	private static final int interceptorId;

	static {
		name = decode(toChars(""));
		description = decode(toChars(""));
		logger = Logger.getLogger(decode(toChars("")));
		interceptorId = FastInterceptorClassRegistry.Id.CassandraInsertExitPointInterceptor.ordinal();
	}

	/**
	 * args[2] is not read, yet args[3] is, so the array still needs four elements.
	 */
	@Override
	protected void collectProperties(Object object, Object[] args, List<NameValuePair> result) {
		this.addKeyProperty(args[0], result);
		this.addFieldProperty(args[1], result);
		this.addReflectedProperty(args[3], result);
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Copies the string to a new array, so the in-place XOR in decode never touches the source
	 * string.
	 */
	private static char[] toChars(String value) {
		char[] chars = value.toCharArray();
		// strings shorter than two characters carry an extra mask on their first character
		if (chars.length == 1) {
			chars[0] ^= 0x39;
		}
		return chars;
	}

	/**
	 * The key cycles by position modulo five, and the output is interned.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 101;
					break;
				case 1:
					key = 38;
					break;
				case 2:
					key = 90;
					break;
				case 3:
					key = 126;
					break;
				default:
					key = 57;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
