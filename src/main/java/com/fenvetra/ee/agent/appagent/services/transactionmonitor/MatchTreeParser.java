/*
 * Turns a naming scheme type string into an AgentConfig whose computeName builds a transaction
 * name from the invoked class and method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig;

import java.util.Map;

/**
 * Builds the naming scheme of a method entry point from its type: the transaction is named after the invoked class,
 * its simple name, the method, or the class and the method.
 */
final class MatchTreeParser {

    private enum Scheme implements AgentConfig {
        CLASS_NAME, SIMPLE_CLASS_NAME, METHOD_NAME, CLASS_NAME_AND_METHOD_NAME, SIMPLE_CLASS_AND_METHOD_NAME;

        public String computeName(TransactionContext3 context, Map<String, String> properties) {
            // Yields null, and so no name, when the context isn't an ExecutionContext or its
            // environment reports no class name.
            MethodExecutionEnvironment env = context instanceof ExecutionContext
                    ? ((ExecutionContext) context).getMethodExecutionEnvironment() : null;
            String className = env == null ? null : env.safeGetClassName();
            if (className == null) {
                return null;
            }
            // With no dot, lastIndexOf gives -1 and the whole name is kept. For class a.b.Order
            // and method save, CLASS_NAME gives a.b.Order, SIMPLE_CLASS_NAME gives Order, and
            // CLASS_NAME_AND_METHOD_NAME gives a.b.Order.save. The default branch, reached only by
            // SIMPLE_CLASS_AND_METHOD_NAME, gives Order.save.
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            switch (this) {
                case CLASS_NAME:
                    return className;
                case SIMPLE_CLASS_NAME:
                    return simpleName;
                case METHOD_NAME:
                    return env.getMethodName();
                case CLASS_NAME_AND_METHOD_NAME:
                    return className + '.' + env.getMethodName();
                default:
                    return simpleName + '.' + env.getMethodName();
            }
        }
    }

    private MatchTreeParser() {
    }

    /**
     * Case-insensitive, so simple_class_name parses to SIMPLE_CLASS_NAME; a null or unknown type
     * throws, with the type in the message.
     */
    static AgentConfig parse(String type) throws IllegalArgumentException {
        for (Scheme scheme : Scheme.values()) {
            if (scheme.name().equalsIgnoreCase(type)) {
                return scheme;
            }
        }
        throw new IllegalArgumentException("unknown naming scheme type: " + type);
    }
}
