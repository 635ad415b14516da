/*
 * Value object naming one entry point by name, entry point type and timestamp, with an optional
 * list of caller chain segments. equals and hashCode take the name, type and timestamp; segments
 * count toward equality only when both sides have them, and toString joins labels from the static
 * block with the name, type and timestamp.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.collections.HashCodeUtil;
import com.fenvetra.ee.util.collections.CollectionEquality;

import java.util.List;

public class EntryPointRecord {
	private String name;
	private TransactionEntryPointType entryPointType;
	private long timestamp;
	/**
	 * Left null by the three-argument constructor.
	 */
	private List<CallerChainEntry> segments;
	private static final String[] strings;

	public EntryPointRecord(String name,
			TransactionEntryPointType entryPointType, long timestamp) {
		this.name = name;
		this.entryPointType = entryPointType;
		this.timestamp = timestamp;
	}

	public EntryPointRecord(String name,
			TransactionEntryPointType entryPointType,
			long timestamp, List<CallerChainEntry> segments) {
		this.name = name;
		this.entryPointType = entryPointType;
		this.timestamp = timestamp;
		this.segments = segments;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TransactionEntryPointType getEntryPointType() {
		return this.entryPointType;
	}

	public void setEntryPointType(
			TransactionEntryPointType entryPointType) {
		this.entryPointType = entryPointType;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public List<CallerChainEntry> getSegments() {
		return this.segments;
	}

	public void setSegments(List<CallerChainEntry> segments) {
		this.segments = segments;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof EntryPointRecord))
			return false;
		EntryPointRecord record = (EntryPointRecord) other;
		// Throws NullPointerException when this record's name is null.
		if (!this.name.equals(record.getName()))
			return false;
		if (this.entryPointType != record.getEntryPointType())
			return false;
		if (this.timestamp != record.getTimestamp())
			return false;
		// Segments are compared only when both sides have them; a record with segments equals one
		// with null segments if the other three fields match.
		if ((this.segments != null) && (record.getSegments() != null)
				&& (!CollectionEquality.areEqual(this.segments, record.getSegments())))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Leaves segments out, which stays consistent with equals since records that differ only
		// in segments can still be equal.
		return HashCodeUtil.hash(this.name, this.entryPointType, this.timestamp);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Labels are used in the order 1, 0, 2, around the name, the type's name from
		// EnumUtil.nameOf and the timestamp.
		builder.append(strings[1]).append(this.name).append(strings[0])
				.append(EnumUtil.nameOf(this.entryPointType, this.entryPointType))
				.append(strings[2])
				.append(this.timestamp).append("");

		return builder.toString();
	}

	// Decodes the obfuscated toString labels.
	static {
		// Builds the three labels the same way: each character is XORed with a key chosen by its
		// index mod 5, and the result is interned.
		String[] arrayOfString = new String[3];
		char[] arrayOfChar = "".toCharArray();
		int j = (arrayOfChar).length;
		for (int k = 0; k < j; k++) {
			char ch = arrayOfChar[k];
			int m;
			switch (k % 5) {
				case 0:
					m = 66;
					break;
				case 1:
					m = 24;
					break;
				case 2:
					m = 101;
					break;
				case 3:
					m = 116;
					break;
				default:
					m = 84;
			}
			arrayOfChar[k] = ((char) (ch ^ m));
		}
		String str = new String(arrayOfChar).intern();

		arrayOfString[0] = str;
		arrayOfChar = "".toCharArray();
		j = (arrayOfChar).length;
		for (int k = 0; k < j; k++) {
			char ch = arrayOfChar[k];
			int n;
			switch (k % 5) {
				case 0:
					n = 66;
					break;
				case 1:
					n = 24;
					break;
				case 2:
					n = 101;
					break;
				case 3:
					n = 116;
					break;
				default:
					n = 84;
			}
			arrayOfChar[k] = ((char) (ch ^ n));
		}
		str = new String(arrayOfChar).intern();

		arrayOfString[1] = str;
		arrayOfChar = "".toCharArray();
		j = (arrayOfChar).length;
		for (int k = 0; k < j; k++) {
			char ch = arrayOfChar[k];
			int i1;
			switch (k % 5) {
				case 0:
					i1 = 66;
					break;
				case 1:
					i1 = 24;
					break;
				case 2:
					i1 = 101;
					break;
				case 3:
					i1 = 116;
					break;
				default:
					i1 = 84;
			}
			arrayOfChar[k] = ((char) (ch ^ i1));
		}
		str = new String(arrayOfChar).intern();

		arrayOfString[2] = str;

		strings = arrayOfString;
	}
}
