/*
 * Tallies JDBC queries under one name. addTime adds to a running total duration, and recordQuery
 * counts calls per resource and name pair in an insertion-ordered map. getSummaries renders one
 * line per pair with its count, and getNames lists the resource of each pair.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JdbcQueryTally {
	
	private final static Logger logger = Logger.getLogger(decodeXor(toXorChars("")));

	private String name;
	private int count;
	private long totalTime;
	public JdbcQueryTally(String name) {
		this.name = name;
	}
	public void addTime(long time) {
		totalTime += time;
	}
	public String getName() {return name;}
	public int getCount() {
		return count;
	}
	public long getTotalTime() {
		return totalTime;
	}
	
	/**
	 * A LinkedHashMap, so summaries follow the order in which pairs were first recorded; replacing
	 * the count for an existing key keeps its place. Lookups build a fresh key each time, so they
	 * only match when ObjectArrayConverter compares by content.
	 */
	private Map<ObjectArrayConverter, Integer> counts = new LinkedHashMap<ObjectArrayConverter, Integer>();
	
	/**
	 * A missing or zero count starts at 1; otherwise it is incremented and stored back, so
	 * recording ("r", "q") three times leaves 1, then 2, then 3.
	 */
	public void recordQuery(String resource, String name) {
    	Integer rcount = counts.get(new ObjectArrayConverter(resource, name, null));
    	if (rcount == null || rcount == 0) {
    		counts.put(new ObjectArrayConverter(resource, name, null), rcount = 1);
    		if (logger.isDebugEnabled()) {
    			logger.debug(strings[1] + resource + "");
      		
    		}
    	}
    	else {
    		rcount = rcount + 1;
    		counts.put(new ObjectArrayConverter(resource, name, null), rcount);
    		if (logger.isDebugEnabled()) {
    			logger.debug(strings[3] + resource + strings[2] + rcount);
      		
    		}
    	}		
	}
    
    public List<String> getSummaries() {
    	List<String> results = new ArrayList<String>();
    	Set<ObjectArrayConverter> queries = counts.keySet();
    	for (ObjectArrayConverter jdbcResource: queries) {
     	   // Entries recorded without a name get a different layout that leaves the name out.
     	   if (jdbcResource.getName() != null) {
     		   results.add(new StringBuilder().append(jdbcResource.getResource())
     		   .append("").append(jdbcResource.getName()).append("").append(counts.get(jdbcResource)).toString());
     	   }
     	   else {
     		   results.add(new StringBuilder().append(jdbcResource.getResource() )
     		   .append(
     			"").append("").append("").append(counts.get(jdbcResource)).toString());
     	   }
    	}
     	if (logger.isDebugEnabled()) {
     		logger.debug(strings[4] + results + "");
    	}
 	   return results;
    }
    
    /**
     * Returns one resource per key, so a resource recorded under two names appears twice.
     */
    public List<String> getNames() {
    	List<String> results = new ArrayList<String>();
    	Set<ObjectArrayConverter> queries = counts.keySet();
    	for (ObjectArrayConverter jdbcResource: queries) {
     	   results.add(jdbcResource.getResource());
    	}
     	
 	   return results;
    }
	@Override
	public String toString() {
		return strings[0] + name + "";
	}

	private static final String [] strings = {
		decodeXor(toXorChars("")),
		decodeXor(toXorChars("")),
		decodeXor(toXorChars("")),
		decodeXor(toXorChars("")),
		decodeXor(toXorChars(""))
	};

	/**
	 * A one-character input gets an extra XOR before decodeXor; longer input is unchanged.
	 */
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x58;
		}
		return chars;
	}

	/**
	 * XORs each char in place with a key cycling every five positions and interns the result.
	 */
	private static String decodeXor(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0: key = 74; break;
			case 1: key = 18; break;
			case 2: key = 87; break;
			case 3: key = 98; break;
			default: key = 88; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
