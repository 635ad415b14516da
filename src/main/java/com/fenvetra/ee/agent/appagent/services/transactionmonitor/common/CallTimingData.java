package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** The timing a snapshot keeps for the calls of one method, by class and method name. */
public class CallTimingData {
}
