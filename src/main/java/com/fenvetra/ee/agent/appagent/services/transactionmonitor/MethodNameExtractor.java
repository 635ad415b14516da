/*
 * Returns the executing method's name as the extracted name; the context must be an
 * ExecutionContext or the cast throws ClassCastException, and additionalProps is not read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

import java.util.Map;

public class MethodNameExtractor extends AbstractMethodNameExtractor{
    public String extractName(TransactionContext3 context, Map<String, String> additionalProps) {
        return ((ExecutionContext)context).getEnvironment().getMethodName();
    }

}
