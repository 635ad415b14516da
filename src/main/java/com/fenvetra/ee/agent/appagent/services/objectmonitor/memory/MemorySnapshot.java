/*
 * Holds one named memory measurement: a required name, an attribute map, and start and end times,
 * with getters and a bracketed toString. The fields are package-visible and not final.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import java.util.Map;

public class MemorySnapshot {
    String name;
    Map<String, String> attributes;
    long startTime;
    long endTime;
    private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    public MemorySnapshot(String name, Map<String, String> attributes, long startTime, long endTime) {
        // Only the name is checked; attributes are stored as given and may be null.
        if(name == null) {
        	throw new IllegalArgumentException(strings[5]);
        }
        this.name = name;
        this.attributes = attributes;
        this.startTime = startTime;
        this.endTime = endTime;
    }
    
    
    /**
     * Appends a prefix, the name closed by a single quote, the attributes, startTime, endTime and
     * a closing bracket, with each label taken from the strings table.
     */
    @Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(strings[3]);
		sb.append(strings[4]).append(name).append('\'');
		sb.append(strings[2]).append(attributes);
		sb.append(strings[1]).append(startTime);
		sb.append(strings[0]).append(endTime);
		sb.append(']');
		return sb.toString();
	}


	public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Runs at class load to build the strings table, XORing each char with one of five keys chosen
     * by index modulo 5 and interning the result.
     */
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        int length = cs.length;
        for (int i = 0; i < length; i++) {
            char c = cs[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 109;
                    break;
            }
            cs[i] = (char) (c ^ key);
        }
        return new String(cs).intern();
    }
}
