/*
 * Combines several Scrubber rules with a logical OR and replaces the value of any flagged item
 * with a fixed mask, logging each masking at debug level.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** All the configured rules as one: an item is sensitive if any rule says so, and its value is then masked. */
public class CompositeScrubber implements Scrubber {

    public static final String MASK = "****";

    /**
     * A copy of the given rules, so later changes to the caller's collection are not seen here.
     */
    private final List<Scrubber> scrubbers = new ArrayList<Scrubber>();
    protected final AgentLogger logger;

    /** @param scrubbers the rules; null for none */
    public CompositeScrubber(Collection<? extends Scrubber> scrubbers, AgentLogger logger) {
        if (scrubbers != null) {
            this.scrubbers.addAll(scrubbers);
        }
        this.logger = logger;
    }

    public boolean matches(SensitiveDataConfig.Type type, String name) {
        // Stops at the first rule that matches; with no rules nothing is ever sensitive.
        for (Scrubber scrubber : scrubbers) {
            if (scrubber.matches(type, name)) {
                return true;
            }
        }
        return false;
    }

    /** The value to report for the item: the value itself, or the mask if the item is sensitive. */
    public String scrub(SensitiveDataConfig.Type type, String name, String value) {
        // A null value comes back as null even when the name is sensitive.
        if (value == null || !matches(type, name)) {
            return value;
        }
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("Masked the value of " + type + " " + name);
        }
        return MASK;
    }

    public int size() {
        return scrubbers.size();
    }
}
