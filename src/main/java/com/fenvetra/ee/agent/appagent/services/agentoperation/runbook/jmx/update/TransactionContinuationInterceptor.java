/*
 * Short variant of the checked arithmetic. It widens every operand to long and reuses
 * LongAttributeOps, so limits and wrap-around are judged in long. It then narrows the answer back
 * to short and records failures the same way.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * Adds to or subtracts from a short attribute value, within a limit and the range of a short; on failure the
 * result says why and null is returned.
 */
public class TransactionContinuationInterceptor implements AttributeOperations {

    public static Short addChecked(Short current, Short delta, Short limit, CollectionFactory result) {
        Long sum = LongAttributeOps.addChecked(current.longValue(), delta.longValue(), limit.longValue(), result);
        return toShort(sum, result);
    }

    public static Short subtractChecked(Short current, Short delta, Short limit, CollectionFactory result) {
        Long difference = LongAttributeOps.subtractChecked(current.longValue(), delta.longValue(), limit.longValue(), result);
        return toShort(difference, result);
    }

    private static Short toShort(Long value, CollectionFactory result) {
        // A null here means LongAttributeOps has already recorded the failure, so it is passed on
        // without writing a second message.
        if (value == null) {
            return null;
        }
        // Guards the narrowing, which would otherwise keep only the low 16 bits without any sign
        // of trouble.
        if (value > Short.MAX_VALUE || value < Short.MIN_VALUE) {
            LongAttributeOps.fail(result, String.format("%d is out of the range of a short", value));
            return null;
        }
        return value.shortValue();
    }
}
