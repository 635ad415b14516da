package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** Receives the values a value callback reports. */
interface ResultCollector {
}
