/*
 * Transaction node for a web socket call whose key is fixed at construction; the constructor
 * accepts any value, null included.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** State of one web socket exit call: the key (the path of the socket) its backend is known by. */
public class WebSocketNode extends TransactionNode {

    private final String key;

    public WebSocketNode(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
