/*
 * Declares a single hook, execute, which may throw any exception to its caller.
 */
package com.fenvetra.ee.agent.commonservices;

/**
 * A service the kernel can ask to do its pending work at once, e.g. to flush before the agent stops.
 */
public interface CommonService {

    void execute() throws Exception;
}
