/*
 * Accepts every file except the clones' runtime folder. It reads the service's field on each call,
 * so it follows later changes, and it accepts everything while that field is null.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.io.File;
import java.io.FileFilter;

/**
 * Leaves the clones' runtime folder out when the agent's install folder is copied for the clones.
 */
class InstallDirectoryFilter implements FileFilter {

    private final MultiAgentManagerService service;

    InstallDirectoryFilter(MultiAgentManagerService service) {
        this.service = service;
    }

    public boolean accept(File file) {
        File runtimeDir = service.multiAgentRuntimeDir;
        // Both paths are made absolute, so a relative and an absolute path to the same folder
        // compare equal.
        return runtimeDir == null || !file.getAbsoluteFile().equals(runtimeDir.getAbsoluteFile());
    }
}
