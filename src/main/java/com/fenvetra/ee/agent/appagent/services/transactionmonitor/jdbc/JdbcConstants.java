/*
 * Holds text constants shared by the JDBC interceptors: a plain newline and four strings that are
 * unmasked once, in the static initializer, when the class is first initialized.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Shared text constants of the JDBC interceptors.
 */
public class JdbcConstants {
    public static final String newline = "\n";

    public static final String label;
    public static final String prefix;
    public static final String suffix;
    public static final String separator;
	
	static {
	    // All four fields are final and assigned here, so any reader sees them only after they are
	    // set.
	    prefix = decode("".toCharArray());
	    suffix = decode("".toCharArray());
	    separator = decode("".toCharArray());
	    label = decode("".toCharArray());
	}

	/** Removes the XOR mask from the characters */
	private static String decode(char[] chars) {
		// Same scheme as elsewhere: a cycle of five XOR keys chosen by index mod 5.
		for (int i = 0, l = chars.length; i < l; i++) {
    	char key;
    	switch (i%5) {
    	case 0:	key = (char) 17; break;
    	case 1: key = (char) 95; break;
    	case 2: key = (char) 123; break;
    	case 3: key = (char) 42; break;
    	default: key = (char) 7;
    	}
    	chars[i] = (char) (chars[i]^key);
    }
		return new String(chars).intern();
	}
}
