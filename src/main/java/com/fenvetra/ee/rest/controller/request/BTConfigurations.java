/*
 * Holds a timestamp and a map of BTConfiguration values keyed by long, read through getters only;
 * nothing here assigns either.
 */
package com.fenvetra.ee.rest.controller.request;

import java.util.Map;

public class BTConfigurations {
    private Map<Long, BTConfiguration> configurations;
    private long timestamp;

    public Map<Long, BTConfiguration> getConfigurations() {
        return configurations;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
