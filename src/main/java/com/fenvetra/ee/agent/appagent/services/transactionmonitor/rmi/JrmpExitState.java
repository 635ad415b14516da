/*
 * A transaction node for one JRMP exit call, holding the remote reference it was created with so
 * the handler can read it and a detail text can be built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.util.org.apache.log4j.Logger;

/** State of one JRMP exit call: the remote reference the call goes through. */
class JrmpExitState extends TransactionNode {

    private final Object remoteRef;

    JrmpExitState(AbstractExitCallInterceptor owner, Object remoteRef) {
        super(owner);
        this.remoteRef = remoteRef;
    }

    Object getRemoteRef() {
        return remoteRef;
    }

    String buildDetailString(Logger logger) {
        // toString of the reference runs application code and may throw; such a failure is logged
        // at debug and gives null instead of propagating.
        try {
            return String.valueOf(remoteRef);
        } catch (RuntimeException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cannot describe the remote reference", e);
            }
            return null;
        }
    }
}
