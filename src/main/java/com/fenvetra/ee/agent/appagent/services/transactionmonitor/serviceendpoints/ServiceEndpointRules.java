/*
 * Holds the three rule sources the endpoint builders read: primary and secondary custom
 * match-point rules, and discovery match configs. Each source is paired with a flag telling
 * whether any entry in it is enabled. The setters build the new list aside and then swap it in,
 * and a null argument leaves the current list and flag untouched. hasEnabledRules combines the
 * three flags, and ServiceEndpointDetector checks it before running any builder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.util.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class ServiceEndpointRules {
	/**
	 * Volatile, so a flag written by a setter on one thread is seen by detector threads without
	 * locking.
	 */
	private volatile boolean secondaryRulesEnabled = false;
	private volatile boolean primaryRulesEnabled = false;
	private volatile boolean matchConfigsEnabled = false;

	/**
	 * The lists start empty, so a builder reading them before any setter has run iterates over
	 * nothing.
	 */
	private List<CustomMatchPointDefinition> primaryRules = new ArrayList<CustomMatchPointDefinition>();
	private List<CustomMatchPointDefinition> secondaryRules = new ArrayList<CustomMatchPointDefinition>();
	private List<ServiceEndpointMatchConfig> matchConfigs = new ArrayList<ServiceEndpointMatchConfig>();

	private static final String[] messages = { decode(""), decode(""), decode(""), decode("") };

    public List<CustomMatchPointDefinition> getPrimaryRules() {
        return primaryRules;
    }

    public List<CustomMatchPointDefinition> getSecondaryRules() {
        return secondaryRules;
    }

    public List<ServiceEndpointMatchConfig> getMatchConfigs() {
        return matchConfigs;
    }

	/**
	 * Wraps each definition in a ServiceEndpointDefinitionAdapter, sorts the wrapped list with
	 * RuleComparator, then swaps it in. The flag is true if at least one match-point rule is
	 * enabled; for example, three definitions with only the second enabled still give true.
	 */
	public void setPrimaryRules(List<ServiceEndpointDefinition> rules) {
		if (rules == null) return;

		boolean hasEnabledRules = false;

		List<CustomMatchPointDefinition> adaptedRules = new ArrayList<CustomMatchPointDefinition>();
		for (ServiceEndpointDefinition def : rules) {
			ServiceEndpointDefinitionAdapter rule = new ServiceEndpointDefinitionAdapter(def);
			adaptedRules.add(rule);

			// The enabled state is read from the raw definition, not from the adapter.
			if (def.getMatchPointRule().isEnabled()) {
				hasEnabledRules = true;
			}
		}

        // Sorts in place; the returned list is the same object, so its result is not needed here.
        sortRules(adaptedRules);
        // The list reference is assigned before the volatile flag that announces it.
        this.primaryRules = adaptedRules;
		this.primaryRulesEnabled = hasEnabledRules;
	}

	/**
	 * Same steps as setPrimaryRules, applied to the secondary list and its flag.
	 */
	public void setSecondaryRules(List<ServiceEndpointDefinition> rules) {
		if (rules == null) return;
		boolean hasEnabledRules = false;

		List<CustomMatchPointDefinition> adaptedRules = new ArrayList<CustomMatchPointDefinition>();
		for (ServiceEndpointDefinition def : rules) {
			ServiceEndpointDefinitionAdapter rule = new ServiceEndpointDefinitionAdapter(def);
			adaptedRules.add(rule);

			if (def.getMatchPointRule().isEnabled()) {
				hasEnabledRules = true;
			}
		}

        sortRules(adaptedRules);
        this.secondaryRules = adaptedRules;
        this.secondaryRulesEnabled = hasEnabledRules;
	}

    /**
     * Stores the caller's list as given, unsorted and not copied, so later changes the caller
     * makes to that list are seen by the config builder. The flag is true if any config is
     * enabled.
     */
    public void setMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
		if (matchConfigs == null) return;
		boolean hasEnabledRules = false;
		for (ServiceEndpointMatchConfig matchConfig : matchConfigs) {
			if (matchConfig.isEnabled()) {
				hasEnabledRules = true;
			}
		}
		this.matchConfigs = matchConfigs;
		this.matchConfigsEnabled = hasEnabledRules;
    }

	/**
	 * True if any group has at least one enabled entry; it does not say which group, and the
	 * config builder still checks each config's own flag.
	 */
	public boolean hasEnabledRules() {
		return matchConfigsEnabled || secondaryRulesEnabled || primaryRulesEnabled;
	}

    /**
     * Debug text combining the overall enabled flag, the secondary rules and the match configs,
     * joined by the message strings.
     */
    public String toString() {
        return (messages[2] + hasEnabledRules() +
                messages[3] + secondaryRules +
                messages[1] + matchConfigs + messages[0]);
    }

    /**
     * Null input yields a new empty list; otherwise the list is sorted in place with
     * RuleComparator and returned.
     */
    private List<CustomMatchPointDefinition> sortRules(List<CustomMatchPointDefinition> rules) {
        if (rules == null) return new ArrayList<CustomMatchPointDefinition>();
        CollectionUtils.sort(rules, new RuleComparator());
        return rules;
    }

    // XOR-decodes a masked string constant
    private static String decode(String s) {
        // Each char is XORed with a key chosen by its index modulo 5, cycling 77, 36, 126, 55, 29;
        // the result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
