/*
 * Hands the error to the proxy agent's formatter, wrapped in an object array with index 0 and with
 * this handler as the source. A warning is logged only when a label comes back.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;
import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Logs the errors that a language agent reports from its own logging, labelled by the agent kind's
 * threshold names; errors without a known threshold are dropped.
 */
class ErrorMessageHandler {
    private static final Logger log = Logger.getLogger(ErrorMessageHandler.class.getName());

    void handle(PHPAgentProtobufs.Error error) {
        String label = ProxyAgentBase.getInstance().formatMessage(this, null, null, new Object[] {error}, 0);
        // A null label drops the error without any log output.
        if (label != null) {
            log.warn(label);
        }
    }
}
