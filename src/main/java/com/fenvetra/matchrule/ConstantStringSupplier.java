/*
 * Supplies a fixed display name, built once in the static initializer by XORing each character of
 * a literal with a key picked by its index mod 5.
 */
package com.fenvetra.matchrule;

public class ConstantStringSupplier extends DisplayNameProvider
{


	private static final String displayName;

	@Override
	public String getDisplayName() {
		return displayName;
	}

	static {char[] data = "".toCharArray();for (int i = 0, len = data.length; i < len; i++){switch (i % 5) {case 0: data[i] ^= 5;break;case 1: data[i] ^= 43;break;case 2: data[i] ^= 35;break;case 3: data[i] ^= 56;break;default: data[i] ^= 84;}}displayName = new String(data).intern();}

}
