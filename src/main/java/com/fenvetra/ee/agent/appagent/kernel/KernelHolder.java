/*
 * Passes the running JavaAgent to the shutdown thread through a volatile field.
 */
package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Holds the running agent for the shutdown hook.
 */
class KernelHolder {
    volatile JavaAgent instance;

    KernelHolder(JavaAgent instance) {
        this.instance = instance;
    }
}
