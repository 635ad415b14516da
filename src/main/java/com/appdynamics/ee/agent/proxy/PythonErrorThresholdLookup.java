/*
 * Holds a table from each Python error threshold to a small case number (INFO 1 through CRITICAL
 * 4), filled once when the class loads, so that a switch can branch on
 * thresholdIndex[threshold.ordinal()].
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

/**
 * Maps a Python error threshold to the case number of PythonAgentConfig.formatMessage.
 */
final class PythonErrorThresholdLookup {
    /**
     * Sized to the enum so every ordinal is a valid index; a threshold not assigned below keeps 0,
     * which matches no case.
     */
    static final int[] thresholdIndex = new int[PHPAgentProtobufs.Error.PythonErrorThreshold.values().length];

    static {
        thresholdIndex[PHPAgentProtobufs.Error.PythonErrorThreshold.INFO.ordinal()] = 1;
        thresholdIndex[PHPAgentProtobufs.Error.PythonErrorThreshold.WARNING.ordinal()] = 2;
        thresholdIndex[PHPAgentProtobufs.Error.PythonErrorThreshold.ERROR.ordinal()] = 3;
        thresholdIndex[PHPAgentProtobufs.Error.PythonErrorThreshold.CRITICAL.ordinal()] = 4;
    }

    private PythonErrorThresholdLookup() {
    }
}
