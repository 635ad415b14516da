package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * Identifies the chain an error event belongs to; errors of one chain are reported once. Implementations are
 * compared with equals and hashCode.
 */
public interface ErrorChainSource {
}
