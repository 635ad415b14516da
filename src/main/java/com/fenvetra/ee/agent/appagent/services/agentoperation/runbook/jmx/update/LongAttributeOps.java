/*
 * Static helpers that compute a new long attribute value and record any failure in the given
 * CollectionFactory instead of throwing. A null return always means the result already holds the
 * reason.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * Adds to or subtracts from a long attribute value, within a limit and without overflow; on failure the result
 * says why and null is returned.
 */
public class LongAttributeOps implements AttributeOperations {

    public static Long addChecked(Long current, Long delta, Long limit, CollectionFactory result) {
        long sum = current + delta;
        // The limit is tested first: current 9, delta 3 and limit 10 give 12, which is reported as
        // above the limit.
        if (sum > limit) {
            return fail(result, String.format("%d is above the limit %d", sum, limit));
        }
        // Wrap-around shows up as a smaller value: Long.MAX_VALUE plus 1 becomes Long.MIN_VALUE,
        // which passes the limit test but lies below current.
        if (sum < current) {
            return fail(result, String.format("adding to %d overflowed to %d", current, sum));
        }
        return sum;
    }

    public static Long subtractChecked(Long current, Long delta, Long limit, CollectionFactory result) {
        long difference = current - delta;
        if (difference < limit) {
            return fail(result, String.format("%d is below the limit %d", difference, limit));
        }
        if (difference > current) {
            return fail(result, String.format("subtracting from %d overflowed to %d", current, difference));
        }
        return difference;
    }

    static Long fail(CollectionFactory result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return null;
    }
}
