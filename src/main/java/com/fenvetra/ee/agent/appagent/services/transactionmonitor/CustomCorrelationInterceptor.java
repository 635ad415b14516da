/*
 * Injects a correlation header into a target object at the place a field access spec describes,
 * reporting success as a boolean instead of throwing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Writes the correlation header of an exit call onto an outgoing object, where its correlation source says: the
 * outgoing side of what {@link CustomCorrelationInterceptor2} reads on the incoming side.
 */
public class CustomCorrelationInterceptor {
    private static final Logger logger = Logger.getLogger(CustomCorrelationInterceptor.class.getName());

    /**
     * @return whether the header was written
     */
    public boolean correlate(TransactionContext2 parentContext, FieldAccessSpec correlationSource, Object target, String correlationHeader) {
        // A null target gets nothing written and counts as not written.
        if (target == null) {
            return false;
        }
        try {
            InterceptionGuard.injectValue(target, correlationSource, correlationSource.getArgumentValue(), correlationHeader);
            return true;
        } catch (Exception e) {
            // Any exception is logged with the parent's GUID, or null when there is no parent, and
            // turned into false rather than thrown.
            logger.warn("Could not write the correlation header of transaction " + (parentContext == null ? null : parentContext.getGuid())
                + " to " + target.getClass().getName(), e);
            return false;
        }
    }
}
