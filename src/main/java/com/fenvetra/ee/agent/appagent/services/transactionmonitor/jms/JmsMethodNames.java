package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * The getters that give the destination of a message body of a known provider, tried in order. None is known yet,
 * so the destination is taken from the message itself.
 */
final class JmsMethodNames {

    /**
     * With zero entries, a loop over it looks up no getter at all.
     */
    static final String[] DESTINATION_GETTERS = new String[0];

    private JmsMethodNames() {
    }
}
