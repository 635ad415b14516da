/*
 * A static holder whose only method returns an empty, immutable set of package names. As a result,
 * no provider's messages get their properties copied.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import java.util.Collections;
import java.util.Set;

/**
 * The packages of the JMS providers whose messages get their properties rebuilt when a property cannot be set on a
 * sent message. None is listed yet.
 */
final class TransactionContinuationInterceptor {

    private TransactionContinuationInterceptor() {
    }

    static Set<String> getPropertyCopyPackages() {
        return Collections.emptySet();
    }
}
