/*
 * Names of the RMI exit call properties; the code uses each constant's name() as the property key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

public enum RMIExitCallConstants {
    HOST,
    PORT,
    URL,
    TARGET
}
