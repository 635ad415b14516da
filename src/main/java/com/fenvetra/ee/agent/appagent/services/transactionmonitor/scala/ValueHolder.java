/*
 * Package-private mutable holder for one Object, set by its constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

class ValueHolder {
    Object value;

    public ValueHolder(final Object value) {
        this.value = value;
    }
}
