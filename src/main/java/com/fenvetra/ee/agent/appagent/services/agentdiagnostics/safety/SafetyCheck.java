package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;

/** A part of the safety service that follows the transaction monitor being disabled and enabled again. */
interface SafetyCheck extends ErrorSubsystem {
}
