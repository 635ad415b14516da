/*
 * An empty package-private class with no members.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

class TransactionMarker {
}
