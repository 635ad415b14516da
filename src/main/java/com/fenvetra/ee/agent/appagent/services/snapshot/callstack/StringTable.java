/*
 * Holds five package-visible string constants, each produced at class initialisation by decode,
 * which XORs every character of an array with a value chosen by cycling through a fixed key.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

class StringTable
{
    final static String HEADER = decode( "".toCharArray() );
    final static String LABEL = decode( "".toCharArray() );
    final static String CAPTION = decode( "".toCharArray() );
	final static String NOTE = decode( "".toCharArray() );
	final static String REMARK = decode( "".toCharArray() );

	/**
	 * Position i uses key character i % 5, which the switch maps to a numeric value; the array is
	 * changed in place and the resulting string is interned.
	 */
	static private String decode( final char[] stringChar )
	{
		String key = "&\"U#+";
		String result = null;
		char[] keybuf = key.toCharArray();
		int keylength = keybuf.length;
		for ( int i = 0, n = stringChar.length; i < n; i++ )
		{
			char key_char = keybuf[i % keylength];
			switch ( key_char )
			{
			case '&':
				key_char = 6;
				break;
			case '\"':
				key_char = 34;
				break;
			case 'U':
				key_char = 85;
				break;
			case '#':
				key_char = 35;
				break;
			case '+':
				key_char = 43;
				break;
			default:
				key_char = 6;
				break;
			}
			stringChar[i] = ( char ) ( stringChar[i] ^ key_char );
		}
		result = new String( stringChar ).intern();
		return result;
	}
}
