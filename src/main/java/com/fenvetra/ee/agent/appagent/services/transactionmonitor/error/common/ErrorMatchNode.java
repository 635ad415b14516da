/*
 * A tree node that holds a child node per exception type name and an optional message match.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.HashMap;
import java.util.Map;

/** A node of the error match tree: children by exception type name, and the message match held at the node. */
class ErrorMatchNode {
    /**
     * One child per name; addChild with a name already present replaces that child, as HashMap.put
     * does.
     */
    private final Map<String, ErrorMatchNode> children = new HashMap<String, ErrorMatchNode>();
    /**
     * Null means the node holds no match; hasMatch tests exactly that.
     */
    private StringMatch match;

    boolean hasChild(String name) {
        return children.containsKey(name);
    }

    ErrorMatchNode getChild(String name) {
        return children.get(name);
    }

    void addChild(String name, ErrorMatchNode child) {
        children.put(name, child);
    }

    boolean hasMatch() {
        return match != null;
    }

    StringMatch getMatch() {
        return match;
    }

    void setMatch(StringMatch match) {
        this.match = match;
    }
}
