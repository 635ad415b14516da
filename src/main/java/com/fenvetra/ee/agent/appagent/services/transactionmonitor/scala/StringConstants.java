/*
 * Holds two class-level string constants, each produced once at class load by passing a literal
 * through the private decode method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

public class StringConstants {
	public static final String CLASS_NAME
		= decode("");
	public static final String METHOD_NAME
		= decode("");

	// decodes an obfuscated string constant
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each character is XORed with one of five keys chosen by its index modulo 5, so index
			// 7 uses the case-2 key, and the resulting string is interned.
			switch (i % 5) {
				case 0:
					key = 16;
					break;
				case 1:
					key = 3;
					break;
				case 2:
					key = 124;
					break;
				case 3:
					key = 61;
					break;
				default:
					key = 37;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
