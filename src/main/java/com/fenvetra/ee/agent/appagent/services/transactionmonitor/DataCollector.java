/*
 * Collects diagnostic data for a transaction as named value lists and named integer counters,
 * capped by key-count, list-size and formatting limits read from TransactionMonitorSettings at
 * construction. collect passes the call to DataGatherHelper, which calls back into gatherForMethod
 * and gatherForConfig; these extract one string per gatherer config and store it through addEntry,
 * while recordValue feeds the counters. getSnapshot merges both maps into one unmodifiable string
 * map and caches it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.util.AgentIdentity;
import com.fenvetra.ee.agent.util.Counter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.collections.CollectionFormatter;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataCollector {
	protected static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
	/**
	 * Both maps are created lazily on first use, so an unused collector holds neither.
	 */
	private Map<String, ArrayList<Object>> listsByKey = null;
	private Map<String, Counter> gatherersByKey = null;
	private Map<String, String> snapshot = null;
	private boolean listLimitHit;
	private boolean gathererLimitHit;
	/**
	 * These marker flags belong to the collector, not to a key: once any list has received its
	 * overflow marker, later full lists get none.
	 */
	private boolean listFullLogged;
	private boolean gathererFullLogged;
	private int maxKeys;
	private int maxListSize;
	private int maxItems;
	
	public DataCollector() {
		this.maxKeys = TransactionMonitorSettings.current().getMaxKeys();
		this.maxListSize = TransactionMonitorSettings.current().getMaxListSize();
		this.maxItems = TransactionMonitorSettings.current().getMaxItems();
	}
	
	private DataCollector(Map<String, ArrayList<Object>> listsByKey, Map<String, Counter> gatherersByKey) {
		this.listsByKey = listsByKey;
		this.gatherersByKey = gatherersByKey;
	}

	
	public boolean isFull() {
		return (this!=instance && listsByKey != null && listsByKey.size() >= maxKeys);
	}
	
	public boolean addEntry(String key, Object value) {
		if(listsByKey == null) 
			listsByKey = new LinkedHashMap<String, ArrayList<Object>>();
		
		ArrayList<Object> list = getOrCreateList(key);
		if(list != null) {
			list.add(value);
			return true;
		}
		return false;
	}

	/**
	 * Example with maxKeys 2 and maxListSize 3: a third distinct key is refused and sets
	 * listLimitHit; a fourth value for an existing key appends the overflow marker instead, so a
	 * list can reach maxListSize + 1 items, and null makes addEntry return false.
	 */
	private ArrayList<Object> getOrCreateList(String key) {
		ArrayList<Object> list = listsByKey.get(key);
		if(list == null) {
			if(listsByKey.size() >= maxKeys) {
				listLimitHit = true;
				return null;
			}
			list = new ArrayList<Object>(4);
			listsByKey.put(key, list);
		}
		
		if(list.size() >= maxListSize) {
			if(!listFullLogged) {
				list.add(strings[7] + maxListSize + strings[6]);
				listFullLogged = true;
			}
			return null;
		}
		return list;
	}
	
	public boolean recordValue(String key, int value) {
		if(gatherersByKey == null) 
			gatherersByKey = new HashMap<String, Counter>(4);
		
		Counter gatherer = getOrCreateCounter(key);
		if(gatherer != null) {
			gatherer.add(value);
			return true;
		}
		return false;
	}
	
	private Counter getOrCreateCounter(String key) {
		Counter counter = gatherersByKey.get(key);
		if(counter == null) {
			if(gatherersByKey.size() >= maxKeys) {
				gathererLimitHit = true;
				return null;
			}
			counter = new Counter();
			gatherersByKey.put(key, counter);
		}
		
		// Counters are capped the same way, except the overflow marker is the value -123 added to
		// the counter itself.
		if(counter.size() >= maxListSize) {
			if(!gathererFullLogged) {
				counter.add(-123);
				gathererFullLogged = true;
			}
			return null;
		}
		
		return counter;
	}
	
	public Map<String, String> getSnapshot(){
		int flag=AgentFlags.collectorFlag;
		
		// The first call fixes the result; later calls return the same map even if entries or
		// counters were added since.
		if(snapshot != null)
			return snapshot;
		
		Map<String, String> entries;
		
		// With no data and collectorFlag zero, the cached snapshot wraps a fresh AgentIdentity
		// map; a nonzero flag falls through and builds from an empty HashMap instead.
		if(isListEmpty() && isCounterEmpty()) {
			entries = AgentIdentity.createMap();
			if(flag == 0) {
				snapshot = CollectionUtils.<String, String>toUnmodifiable(entries);
				return snapshot;
			}
		}
		entries = new HashMap<String, String>();
		
		if(!isListEmpty()) {
			for(String key : listsByKey.keySet()) {
				// Each list becomes one string formatted by CollectionFormatter with maxItems as
				// its limit; a nonzero collectorFlag keeps only the first key of each map.
				entries.put(key, CollectionFormatter.format(listsByKey.get(key), maxItems));
				if(flag != 0){
					break;
				}
			}
			
			if(listLimitHit) {
				entries.put(strings[5], strings[4]);
			}
		}
		
		if(!isCounterEmpty()) {
			for(String key : gatherersByKey.keySet()) {
				entries.put(strings[1] + key + "", strings[3] + gatherersByKey.get(key).format(maxItems));
				if(flag != 0){
					break;
				}
			}
			
			if(gathererLimitHit) {
				entries.put(strings[0], strings[2]);
			}
		}
			
		snapshot = CollectionUtils.<String, String> toUnmodifiable(entries);
		return snapshot;
	}
	
	private boolean isListEmpty() {
		return ( listsByKey == null ||  listsByKey.size() == 0);
	}
	
	private boolean isCounterEmpty() {
		return (gatherersByKey == null || gatherersByKey.size() == 0);
	}
	
	/**
	 * Built with the private constructor, so maxKeys and maxListSize stay 0: every list lookup
	 * meets size >= 0 and is refused, making addEntry return false on this instance, and isFull
	 * excludes it explicitly.
	 */
	public static DataCollector instance = new DataCollector(AgentIdentity.createMap(), AgentIdentity.createMap());
	
	public boolean collect(Object pojo, String method, String className,Object[] params, Throwable thrown, Object returnValue, int interceptorId) {
        if(listsByKey == null) 
        	listsByKey = new LinkedHashMap<String, ArrayList<Object>>();
        
        // Refuses only when the key count already exceeds maxKeys; at exactly maxKeys gathering
        // still runs and getOrCreateList then rejects any new key.
        if(listsByKey.size() > maxKeys)
        	return false;
        
        DataGatherHelper.gather(this, pojo, method, className, params, thrown, returnValue, interceptorId);
        return true;
    }


    /**
     * Returns early when the POJO method definition does not match; otherwise runs the gatherer
     * configs in order, each with a fresh ReflectResult, and with collectorFlag zero stops at the
     * first value addEntry refuses, while a nonzero flag runs only the first config.
     */
    void gatherForMethod(POJODataGathererConfig config, Object pojo, String method, String className,
            Object[] params, Throwable thrown, Object returnValue) {
        int flag=AgentFlags.collectorFlag;
    	POJOMethodDefinition pojoMethodDefinition = config.getDefinition();
        MethodInvocationDataGathererConfig[] configs = config.getMethodDataGathererConfigs();

        if (!MethodDataExtractor.matchesDefinition(pojoMethodDefinition, pojo, className, method, params, thrown, returnValue)) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[10]);
            }
            return;
        }
        for (MethodInvocationDataGathererConfig gathererConfig : configs) {
            if (!gatherForConfig(config, pojo, method, className, params, thrown, returnValue, gathererConfig, new ReflectResult())) {
                if(flag == 0)
                    break;
            }
            if(flag != 0){
                break;
            }
        }
    }

    /**
     * When reflection fails, its error message is stored under the gatherer's name in place of the
     * value, so failures still show in the snapshot.
     */
    protected boolean gatherForConfig(POJODataGathererConfig config, Object pojo, String method, String className,
            Object[] params, Throwable thrown, Object returnValue, MethodInvocationDataGathererConfig gathererConfig, ReflectResult sharedReflectResult) {
        String value = MethodDataExtractor.gatherString(pojo, method, className, params, returnValue, gathererConfig, sharedReflectResult);
        if (!sharedReflectResult.isSuccess()) {
            value = sharedReflectResult.getErrorMessage();
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[8] + value + strings[9] + gathererConfig.getName());
        }
        return addEntry(gathererConfig.getName(), value);
    }
    
    
    /**
	 * String obfuscator
	 */
    private final static String strings[] = new String[] {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };
	
    /**
     * Only a one-character string is altered, its character XORed with 37.
     */
    private static char[] decodeChars(String s) {
		char[] ach = s.toCharArray();
		if(ach.length == 1)
			ach[0] ^= 37;
		return ach;
	}

	/**
	 * XORs each character in place with one of five constants picked by index modulo 5, then
	 * interns the result.
	 */
	private static String decodeString(char[] ach) {
		for(int i2 = 0; i2 < ach.length; i2++)
		{
			switch(i2 % 5)
			{
			case 0: // '\0'
				ach[i2] ^= 54;
				break;

			case 1: // '\001'
				ach[i2] ^= 74;
				break;

			case 2: // '\002'
				ach[i2] ^= 9;
				break;

			case 3: // '\003'
				ach[i2] ^= 30;
				break;

			default:
				ach[i2] ^= 37;
				break;
			}
		}

		return (new String(ach)).intern();
	}
}
