/*
 * Returns the trailing run of digits of a string, as text.
 */
package com.fenvetra.matchrule;

/** Reads the sequence counter that ends a caller-chain entry (a snapshot prefix followed by the number). */
public final class SequenceUtils
{
	private SequenceUtils()
	{
	}

	public static String extractSequence(String value)
	{
		int start = value.length();
		while (start > 0 && Character.isDigit(value.charAt(start - 1)))
		{
			start--;
		}
		// No digits at the end, empty input included, means nothing to return, so it throws;
		// "snap-007" gives "007", zeros kept.
		if (start == value.length())
		{
			throw new NumberFormatException("no sequence number at the end of " + value);
		}
		return value.substring(start);
	}
}
