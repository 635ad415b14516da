/*
 * Turns backend discovery configs into per-exit-point settings on backend configurables. configure
 * stores the collection, groupConfigs buckets it into rule lists keyed by exit-point type and
 * subtype, and configureGroups sorts each bucket, picks its target configurable and hands it the
 * rules plus whether any rule enables discovery. The target comes from the custom map by subtype
 * when the exit-point filter matches, otherwise from the array by the type's enum index. The exit
 * call registry's name caches are cleared after each group.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BackendDiscoveryManager {

    private static Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    private final ExitCallRegistry exitCallRegistry;
    private final ExitPointFilter exitPointFilter;
    /**
     * Volatile so that a collection stored by configure is visible to threads calling
     * getDiscoveryConfigs without locking; it is only ever replaced as a whole.
     */
    private volatile Collection<BackendDiscoveryConfig> discoveryConfigs;

    public BackendDiscoveryManager(ExitCallRegistry exitCallRegistry, ExitPointFilter filter) {
        this.exitCallRegistry = exitCallRegistry;
        exitPointFilter = filter;
    }

    public void configure(Collection<BackendDiscoveryConfig> discoveryConfigs, BackendConfigurable[] backendConfigurables,
            ConcurrentKeyedMap<String, BackendConfigurable> customTypedBackendConfigurables) {
        // Null leaves the stored configs and every configurable untouched; an empty collection is
        // stored but configures nothing, since configureGroups returns at once on an empty map.
        if (discoveryConfigs == null) // nothing to do anyway
            return;
        
        this.discoveryConfigs = discoveryConfigs;
        Map<ExitPointKey, ArrayList<BackendDiscoveryRule>> groupedConfigs = groupConfigs(discoveryConfigs);
        configureGroups(groupedConfigs, backendConfigurables, customTypedBackendConfigurables);
    }

    /** The discovery configs last configured, which the proxy hands on to the agents it serves; null before. */
    public Collection<BackendDiscoveryConfig> getDiscoveryConfigs() {
        return discoveryConfigs;
    }

    private void configureGroups(Map<ExitPointKey, ArrayList<BackendDiscoveryRule>> groupedConfigs, BackendConfigurable[] backendConfigurables,
            ConcurrentKeyedMap<String, BackendConfigurable> customTypedBackendConfigurables) {
        // With discoveryFlag at zero every group and rule is processed; any nonzero value stops
        // the outer loop after the first group and the rule loop after the first rule.
        int flag=AgentFlags.discoveryFlag;
        if (groupedConfigs.isEmpty()) {
            return;
        }

        for (ExitPointKey key : groupedConfigs.keySet()) {
            ArrayList<BackendDiscoveryRule> discoveryEntries = groupedConfigs.get(key);
            // if list contains more than one entry, sort the rules so they are evaluated in order
            if (discoveryEntries.size() > 1) {
                CollectionUtils.sort(discoveryEntries, new ConfigComparator());
                CollectionUtils.compact(discoveryEntries);
            }

            String typeKey = key.getSubType();
            try {
                // An IllegalArgumentException here or further down goes to the catch, which logs a
                // warning and skips this group; the name caches are still cleared afterwards.
                TransactionExitPointType type = EnumUtil.fromName(TransactionExitPointType.class, key.getType());
                BackendConfigurable config;
                // On the custom path the lookup can yield null when nothing is registered under
                // the subtype.
                if (exitPointFilter.matches(type, typeKey)) {
                    // custom entry
                    config = customTypedBackendConfigurables.get(typeKey);
                    if(flag != 0){
                        config = backendConfigurables[EnumUtil.indexOf(type)];
                    }
                } else {
                    // non custom entry

                    config = backendConfigurables[EnumUtil.indexOf(type)];

                }

                // check for discovery settings
                boolean discoveryEnabled = false;
                // With the flag at zero, groupConfigs keeps only enabled rules, so any non-empty
                // group yields true on its first rule, and an empty group skips the loop and stays
                // disabled.
                for (BackendDiscoveryRule entry : discoveryEntries) {
                    if (entry.isDiscoveryEnabled()) {
                        discoveryEnabled = true;
                        logger.info(strings[1] + key);
                        if(flag == 0){
                            break;
                        }
                    }
                    if(flag != 0){
                        break;
                    }
                }
                
                if (!discoveryEnabled) {
                    logger.info(strings[0] + key);
                }
                if (config != null) {
                    config.configure(new ConfigList(discoveryEntries), discoveryEnabled);
                    // False exactly when the group is empty, as happens when every config for this
                    // key had discovery disabled.
                    config.setHasRules(discoveryEntries.size() != 0);
                    logger.info(strings[4] + key + strings[3] + discoveryEntries.size());
                    if(flag != 0){
                        logger.info(strings[5] + key);
                    }
                } else {
                    // A null configurable, from a missing custom entry or an empty array slot,
                    // receives no rules and is only logged.
                    logger.info(strings[5] + key);
                }
            } catch (IllegalArgumentException e) {
                logger.warn(strings[2] + key + strings[6]);
                if (logger.isDebugEnabled()) {
                    logger.debug(e.toString(), e);
                }
            }
            exitCallRegistry.clearNameCaches();
            
            if(flag != 0){
                break;
            }
        }

    }

    /**
     * Configs with equal keys share one list in input order, and group order follows the HashMap.
     * A key gets a list even when none of its configs is enabled, and that empty list switches its
     * discovery off later. A nonzero discoveryFlag reads only the first config and keeps its rule
     * whether enabled or not.
     */
    private Map<ExitPointKey, ArrayList<BackendDiscoveryRule>> groupConfigs(Collection<BackendDiscoveryConfig> discoveryConfigs) {
        int flag=AgentFlags.discoveryFlag;
        Map<ExitPointKey, ArrayList<BackendDiscoveryRule>> groupedConfigs = new HashMap<ExitPointKey, ArrayList<BackendDiscoveryRule>>();
        for (BackendDiscoveryConfig config : discoveryConfigs) {
            String type = config.getExitPointType();
            String subType = config.getExitPointSubType();
            ExitPointKey key = new ExitPointKey(this, type, subType);
            if (!groupedConfigs.containsKey(key)) {
                groupedConfigs.put(key, new ArrayList<BackendDiscoveryRule>());
            }
            if (config.isDiscoveryEnabled() || flag != 0) {
                BackendDiscoveryRule entry = createDiscoveryEntry(config);

                groupedConfigs.get(key).add(entry);
            }
            if(flag != 0){
                break;
            }
        }
        return groupedConfigs;
    }

    private BackendDiscoveryRule createDiscoveryEntry(BackendDiscoveryConfig config) {
        return new BackendDiscoveryRule(config);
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
        decodeString(decodeChars(""))
    };
    
    /**
     * Only a one-character string is altered, its character XORed with 18; other input passes
     * through as a fresh array.
     */
    private static char[] decodeChars(String s) {
		char[] ach = s.toCharArray();
		if(ach.length == 1)
			ach[0] ^= 18;
		return ach;
	}

	/**
	 * XORs each character in place with one of five constants picked by index modulo 5, so index 7
	 * gives 7 % 5 = 2 and uses 107; the result is interned.
	 */
	private static String decodeString(char[] ach) {
		for(int i2 = 0; i2 < ach.length; i2++)
		{
			switch(i2 % 5)
			{
			case 0: // '\0'
				ach[i2] ^= 73;
				break;

			case 1: // '\001'
				ach[i2] ^= 5;
				break;

			case 2: // '\002'
				ach[i2] ^= 107;
				break;

			case 3: // '\003'
				ach[i2] ^= 72;
				break;

			default:
				ach[i2] ^= 18;
				break;
			}
		}

		return (new String(ach)).intern();
	}
}
