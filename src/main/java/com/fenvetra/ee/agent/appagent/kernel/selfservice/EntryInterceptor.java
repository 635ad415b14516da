package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 * Bound to the application server's start methods while the node's name is still being worked out.
 */
class EntryInterceptor extends ExitInterceptor {
}
