/*
 * Builds a static exit call detector of RMI type from an exit point descriptor, using the
 * descriptor's identifier as identifier and its fields as properties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.StaticExitCallDetector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.LinkedHashMap;
import java.util.Map;

/** The exit call of a remote method call, to the backend its remote reference names: host, port and URL. */
class RmiExitCall extends StaticExitCallDetector {

    RmiExitCall(MethodExecutionEnvironment environment, ExitPointDescriptor exitInfo) {
        super(environment, properties(exitInfo), exitInfo.getIdentifier(), TransactionExitPointType.RMI);
    }

    /**
     * Properties keep insertion order HOST, PORT, URL; PORT is left out when the descriptor has no
     * detail, so name "h", detail null and identifier "u" give {HOST=h, URL=u}.
     */
    private static Map<String, String> properties(ExitPointDescriptor exitInfo) {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put(RMIExitCallConstants.HOST.name(), exitInfo.getName());
        if (exitInfo.getDetail() != null) {
            properties.put(RMIExitCallConstants.PORT.name(), exitInfo.getDetail());
        }
        properties.put(RMIExitCallConstants.URL.name(), exitInfo.getIdentifier());
        return properties;
    }
}
