package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;

import java.sql.Connection;

/**
 * ReflectiveIdReader variant that never inspects the connection: it reports a fixed key and the id
 * -1.
 */
public final class UnknownRowCountStrategy extends ReflectiveIdReader {
	private static final String name = xorDecode("".toCharArray());

	@Override
	protected String getKey() {
		return name;
	}

	@Override
	protected long queryId(Connection conn) throws ReflectionException2 {
		// Returns -1 for any argument, including null, since conn is never touched.
		return -1L;
	}

	// Decodes a string with a repeating five-value XOR key.
	private static String xorDecode(char[] xorStringChar) {
		// Position 2, for example, uses key 50; each char is XORed in place and the resulting
		// string is interned.
		for (int z = 0; z < xorStringChar.length; z++) {
			int keyChar;
			switch (z % 5) {
			case 0:
				keyChar = 47;
				break;
			case 1:
				keyChar = 87;
				break;
			case 2:
				keyChar = 50;
				break;
			case 3:
				keyChar = 89;
				break;
			default:
				keyChar = 61;
			}
			xorStringChar[z] = (char)(xorStringChar[z] ^ keyChar);
		}
		return new String(xorStringChar).intern();
	}
}
