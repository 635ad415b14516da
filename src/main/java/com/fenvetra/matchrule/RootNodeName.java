/*
 * Supplies a call tree's root node name as a constant; no instances exist.
 */
package com.fenvetra.matchrule;

/** Name of the root node of a transaction's call tree; the name is not known, so it stays blank. */
public final class RootNodeName
{
	private RootNodeName()
	{
	}

	public static String get()
	{
		return "";
	}
}
