/*
 * Reads a numeric id from a JDBC connection by reflectively invoking the method named in
 * strings[0] and converting the result with toLongId, and reports strings[1] as its key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.sql.Connection;

public final class JdbcCatalogValueReader extends ReflectiveIdReader {
	private static final String[] strings = {
		decode(""),
		decode("")
	};
	@Override
	protected long queryId(Connection connection)
			throws ReflectionException2 {
		long val = toLongId(ReflectionUtil.invoke(connection, strings[0]));
		return val;
	}

	@Override
	protected String getKey() {
		return strings[1];
	}

	/**
	 * XORs each char in place with a key that cycles every five positions, then interns the
	 * result.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0: key = 104; break;
			case 1: key = 41; break;
			case 2: key = 32; break;
			case 3: key = 2; break;
			default: key = 113; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
}
