/*
 * Holds the sampling figures for one collection: a size and type set at construction (plus an
 * optional name), a count that callers set, increment or reset, and a current value whose highest
 * reading is kept in peak. The header text is built once when the class loads and is shared by
 * every instance's toString.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryInfo.COLLECTION_TYPE;

import java.util.Date;

public class CollectionStats {

	private COLLECTION_TYPE type;
	private long size;
	private int count;
	private long current;
	private long peak;
	private long lastTime;
	private String name;
	private static final String header;
	
	/**
	 * Builds header by XORing each character of the literal with a key picked by its index modulo
	 * 5, so the key cycle repeats every five characters, then interns the result.
	 */
	static
	{
		String hdr = "";
		char[] chars = hdr.toCharArray();
		int l = chars.length;
		int i = 0;
		char[] source = chars;
		int j = l;
		while (j > i)
		{
			char ch = source[i];
			switch (i % 5)
			{
			case 0: 
				l = 60;
				break;
			case 1: 
				l = 3;
				break;
			case 2: 
				l = 94;
				break;
			case 3: 
				l = 82;
				break;
			default: 
				l = 79;
			}
			chars[i] = ((char)(ch ^ l));
			i++;
		}
		header = new String(chars).intern();
	}

	public CollectionStats(long size, COLLECTION_TYPE collectionType) {
		this.size = size;
		this.type = collectionType;
	}

	public CollectionStats(long size, COLLECTION_TYPE collectionType, String name) {
		this.size = size;
		this.type = collectionType;
		this.name = name;
	}

	public COLLECTION_TYPE getType() {
		return type;
	}
	public void setType(COLLECTION_TYPE type) {
		this.type = type;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void incrementCount() {
		this.count ++;
	}
	public void resetCount() {
		this.count = 0;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public long getCurrent() {
		return current;
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	/**
	 * Peak only rises here. Starting from 0, updates of 40, 70 and 50 leave current at 50 and peak
	 * at 70, and a negative value never becomes the peak; only setPeak can lower it.
	 */
	public void updateCurrent(long current) {
		this.current = current;
		if (current > peak) peak = current;
	}

	public long getPeak() {
		return peak;
	}
	public void setPeak(long peak) {
		this.peak = peak;
	}

	public String getName() {
		return name;
	}

	/**
	 * The output includes none of the fields. It is header followed by a Date for the moment
	 * toString is called.
	 */
	@Override
	public String toString() {

		return (header + new Date(System.currentTimeMillis()) + "");
	}
}
