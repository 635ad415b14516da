/*
 * Maps a class name to the BoxedPrimitiveType that the runbook arithmetic handles, so a caller can
 * pick the checked add or subtract to use.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * Tells the numeric type of an attribute value from its class name.
 */
final class BoxedPrimitiveResolver {

    private BoxedPrimitiveResolver() {
    }

    /**
     * @return the type, or null for a class that is none of them
     */
    static BoxedPrimitiveType fromClassName(String className) {
        // Names must be canonical, e.g. java.lang.Integer; a primitive name such as int, or
        // another box such as Byte, falls through to null.
        if (Short.class.getCanonicalName().equals(className)) {
            return BoxedPrimitiveType.SHORT;
        } else if (Integer.class.getCanonicalName().equals(className)) {
            return BoxedPrimitiveType.INTEGER;
        } else if (Long.class.getCanonicalName().equals(className)) {
            return BoxedPrimitiveType.LONG;
        }
        return null;
    }
}
