/*
 * Naming strategy: each subclass turns a call's transaction context and a string property map into
 * one name part.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

import java.util.Map;

/**
 * Derives a name part (method, interface, object name) from the context of an intercepted call.
 */
public abstract class AbstractMethodNameExtractor {

    public abstract String extractName(TransactionContext3 context, Map<String, String> properties);
}
