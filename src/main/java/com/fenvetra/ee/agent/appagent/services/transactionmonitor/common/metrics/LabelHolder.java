/*
 * Holds one label string, fixed at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

class LabelHolder {
    final String label;

    LabelHolder(String label) {
        this.label = label;
    }
}
