/*
 * Empty package-private type; ProxyClassChecker's package constructor takes one and ignores it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

class ConstructorMarker {

}
