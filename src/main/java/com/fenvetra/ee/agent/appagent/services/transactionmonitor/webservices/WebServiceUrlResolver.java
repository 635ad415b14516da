/*
 * Resolves a name for a transaction context from the error message of a WebServiceCallData
 * context, applying the URI scheme rules in configMap through UriNamingUtil.applyUriScheme.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import java.util.Map;

public class WebServiceUrlResolver extends ServiceNameResolver {
    @Override
    public String resolveName(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3 context, Map<String, String> configMap) {
        // A null context or any other context type fails this check and gives null.
        if ((context instanceof WebServiceCallData)) {
            WebServiceCallData callData = (WebServiceCallData)context;

            String errorMessage = callData.getErrorMessage();

            // A context whose error message is null also gives null.
            if (errorMessage != null) {
                return com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.UriNamingUtil.applyUriScheme(errorMessage, configMap);
            }
        }
        return null;
    }
}
