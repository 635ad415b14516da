/*
 * Holds, with getters only, the settings of one custom exit interceptor binding: how outgoing
 * objects are gathered, how each exit call gets its name and where the correlation header is
 * written. Every getter returns its field unchanged, so an unset setting reads as null or false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * The target an entry point's binding names for its interceptor; see {@link TransactionRegistryLookup}: how the
 * custom exit interceptor gathers the outgoing objects, names the exit call it makes for each and where it writes
 * the correlation header on them.
 */
public class AgentConfigFlags {
    private MethodInvocationDataGathererConfig gathererConfig;
    private boolean enabled;
    /**
     * Read through hasSuffix; when true, the exit call id gets a suffix before it is written.
     */
    private boolean suffix;
    private FieldAccessSpec correlationSource;
    private MethodInvocationDataGathererConfig nameConfig;
    private String nameSource;
    /**
     * When set, this name stands in place of the one nameConfig would gather, as getNameConfig's
     * own comment has it.
     */
    private String fixedName;
    private String prefix;

    /** Gathers the objects the correlation header is written to. */
    public MethodInvocationDataGathererConfig getGathererConfig() {
        return gathererConfig;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Whether the exit call id gets a suffix before it is written. */
    public boolean hasSuffix() {
        return suffix;
    }

    /** Where on the gathered object the correlation header is written. */
    public FieldAccessSpec getCorrelationSource() {
        return correlationSource;
    }

    /** Gathers the name of the exit call when the name is not fixed. */
    public MethodInvocationDataGathererConfig getNameConfig() {
        return nameConfig;
    }

    public String getNameSource() {
        return nameSource;
    }

    public String getFixedName() {
        return fixedName;
    }

    public String getPrefix() {
        return prefix;
    }
}
