/*
 * Reads a numeric id off a JDBC connection: the method named by strings[0] is invoked reflectively
 * and its result is turned into a long by toLongId, while getKey returns strings[1].
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.sql.Connection;

public final class JdbcSessionValueReader extends ReflectiveIdReader {
	private static final String[] strings = {
		decode(""),
		decode("")
	};
	@Override
	protected long queryId(Connection connection)
			throws ReflectionException2 {
    	
    	// A ReflectionException2 from the invocation is not caught here and reaches the caller.
    	long value = toLongId(ReflectionUtil.invoke(connection, strings[0]));
		return value;
	}

	@Override
	protected String getKey() {
		return strings[1];
	}

	/**
	 * XORs each char in place with a key cycling over five positions and interns the result.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0: key = 113; break;
			case 1: key = 69; break;
			case 2: key = 21; break;
			case 3: key = 98; break;
			default: key = 41; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
}
