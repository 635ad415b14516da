/*
 * Delegates to the SkewHandler given at construction and adds no conversion of its own.
 */
package com.fenvetra.ee.agent.commonservices;

/**
 * Turns the times of one node into the controller's times by the skew measured for that node.
 */
public class NodeSkewHandler {

    private final SkewHandler skewHandler;

    public NodeSkewHandler(SkewHandler skewHandler) {
        this.skewHandler = skewHandler;
    }

    public long toControllerTime(long nodeTime) {
        return skewHandler.toServerTime(nodeTime);
    }
}
