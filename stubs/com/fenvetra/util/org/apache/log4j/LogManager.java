/*
 * Stand-in: the relocated log4j 1.2 LogManager the proxy's start calls, handing on to log4j 1.2.17.
 */
package com.fenvetra.util.org.apache.log4j;

import com.fenvetra.util.org.apache.log4j.spi.RepositorySelector;

/**
 * Only setRepositorySelector exists here, unlike log4j's fuller LogManager.
 */
public class LogManager {

    private LogManager() {
    }

    public static void setRepositorySelector(RepositorySelector selector, Object guard) {
        org.apache.log4j.LogManager.setRepositorySelector(selector, guard);
    }
}
