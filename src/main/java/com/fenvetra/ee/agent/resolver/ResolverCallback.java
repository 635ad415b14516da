/*
 * Callers set the known names, call resolve to fill the rest, and read them back through the
 * getters. isPending and isComplete report whether resolution is still under way or done.
 * setListener takes the NodeNameSink involved.
 */
package com.fenvetra.ee.agent.resolver;

/**
 * A resolution of the node's names still under way (pending) or finished (complete). It takes the names the agent's
 * settings give, fills in the missing ones ({@link #resolve()}), and once started tells the node's names a node name
 * it found late.
 */
public interface ResolverCallback {

    boolean isPending();

    boolean isComplete();

    void setAppName(String appName);

    void setTierName(String tierName);

    void setNodeName(String nodeName);

    void resolve();

    String getAppName();

    String getTierName();

    String getNodeName();

    void setListener(NodeNameSink listener);

    void start();
}
