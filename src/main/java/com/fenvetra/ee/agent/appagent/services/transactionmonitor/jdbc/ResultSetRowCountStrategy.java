package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.sql.Connection;

/**
 * Reads a connection's id by reflection: queryId fetches a named field from the Connection and
 * converts it with toLongId, and getKey supplies the key this reader is known by. Reflection
 * failures surface as ReflectionException2.
 */
public final class ResultSetRowCountStrategy extends ReflectiveIdReader {
	/**
	 * Index 0 holds the field name that queryId reads; index 1 holds the key that getKey returns.
	 */
	private static final String[] strings = { xorDecode("".toCharArray()), xorDecode("".toCharArray()) }; 

	@Override
	protected String getKey()
	{
		return strings[1];
	}

	@Override
	protected long queryId(Connection conn) throws ReflectionException2
	{
		return toLongId(ReflectionUtil.readField(conn, strings[0]));
	}

	// Decodes a string with a repeating five-value XOR key.
	private static String xorDecode(char[] xorStringChar) {
		// Each position picks its key by index mod 5; position 4, for example, falls to the
		// default and uses 5.
		for (int z = 0; z < xorStringChar.length; z++) {
			int keyChar;
			switch (z % 5) {
			case 0:
				keyChar = 18;
				break;
			case 1:
				keyChar = 119;
				break;
			case 2:
				keyChar = 5;
				break;
			case 3:
				keyChar = 24;
				break;
			default:
				keyChar = 5;
			}
			xorStringChar[z] = (char)(xorStringChar[z] ^ keyChar);
		}
		return new String(xorStringChar).intern();
	}
}
