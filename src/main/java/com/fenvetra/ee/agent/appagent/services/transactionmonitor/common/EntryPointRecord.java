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
	private List<CallerChainEntry> segments;
	private static final String[] strings;

	public EntryPointRecord(String paramString,
			TransactionEntryPointType paramTransactionEntryPointType, long paramLong) {
		this.name = paramString;
		this.entryPointType = paramTransactionEntryPointType;
		this.timestamp = paramLong;
	}

	public EntryPointRecord(String paramString,
			TransactionEntryPointType paramTransactionEntryPointType,
			long paramLong, List<CallerChainEntry> paramList) {
		this.name = paramString;
		this.entryPointType = paramTransactionEntryPointType;
		this.timestamp = paramLong;
		this.segments = paramList;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String paramString) {
		this.name = paramString;
	}

	public TransactionEntryPointType getEntryPointType() {
		return this.entryPointType;
	}

	public void setEntryPointType(
			TransactionEntryPointType paramTransactionEntryPointType) {
		this.entryPointType = paramTransactionEntryPointType;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(long paramLong) {
		this.timestamp = paramLong;
	}

	public List<CallerChainEntry> getSegments() {
		return this.segments;
	}

	public void setSegments(List<CallerChainEntry> paramList) {
		this.segments = paramList;
	}

	@Override
	public boolean equals(Object paramObject) {
		if (!(paramObject instanceof EntryPointRecord))
			return false;
		EntryPointRecord localEntryPointRecord = (EntryPointRecord) paramObject;
		if (!this.name.equals(localEntryPointRecord.getName()))
			return false;
		if (this.entryPointType != localEntryPointRecord.getEntryPointType())
			return false;
		if (this.timestamp != localEntryPointRecord.getTimestamp())
			return false;
		if ((this.segments != null) && (localEntryPointRecord.getSegments() != null)
				&& (!CollectionEquality.areEqual(this.segments, localEntryPointRecord.getSegments())))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return HashCodeUtil.hash(this.name, this.entryPointType, this.timestamp);
	}

	@Override
	public String toString() {
		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append(strings[1]).append(this.name).append(strings[0])
				.append(EnumUtil.nameOf(this.entryPointType, this.entryPointType))
				.append(strings[2])
				.append(this.timestamp).append("");

		return localStringBuilder.toString();
	}

	// Decodes the obfuscated toString labels.
	static {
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
