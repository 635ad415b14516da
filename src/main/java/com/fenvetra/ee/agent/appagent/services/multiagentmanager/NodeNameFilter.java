/*
 * Rejects only a directory whose name equals the node name exactly, case included. A plain file of
 * that name and every other entry are accepted.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.io.File;
import java.io.FileFilter;

/**
 * Leaves out the host node's own configuration folder when the configuration is copied for the clones:
 * each clone gets a copy of that folder under its own node name instead.
 */
class NodeNameFilter implements FileFilter {

    private final String nodeName;

    NodeNameFilter(MultiAgentManagerService service, String nodeName) {
        this.nodeName = nodeName;
    }

    public boolean accept(File file) {
        return !(file.isDirectory() && file.getName().equals(nodeName));
    }
}
