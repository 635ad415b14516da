/*
 * Results are created only through success or failure, so the flag never changes. The outputs map
 * starts empty and runbooks fill it through getOutputs, which returns the live map.
 */
package com.fenvetra.ee.agent.runbook;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether a runbook succeeded, and the values it gives back.
 */
public class RunbookResult {

    private final boolean success;

    /**
     * Each result gets its own map, so outputs never leak between results.
     */
    private final Map<String, String> outputs = new HashMap<String, String>();

    private RunbookResult(boolean success) {
        this.success = success;
    }

    public static RunbookResult success() {
        return new RunbookResult(true);
    }

    public static RunbookResult failure() {
        return new RunbookResult(false);
    }

    public boolean isSuccess() {
        return success;
    }

    public Map<String, String> getOutputs() {
        return outputs;
    }
}
