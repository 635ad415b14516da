/*
 * Holds one shared boxed constant, the field number 100; as a non-instantiable holder it has no
 * state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/** Field number under which the agent marks its own entry in a remote actor message (the tag carries it shifted by 3). */
final class MarkerConstants {
    static final Integer markerId = Integer.valueOf(100);

    private MarkerConstants() {
    }
}
