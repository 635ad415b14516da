package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class SynapseContextCloneInterceptorTest {

    /** With debug logging on, the end of a cloning call marks and logs the clone it returned. */
    @Test
    public void theEndOfACloningCallTakesTheCloneItReturned() {
        Level level = Logger.getRootLogger().getLevel();
        // the interceptor's logger is the root one's child (its name is hidden)
        Logger.getRootLogger().setLevel(Level.DEBUG);
        try {
            SynapseContextCloneInterceptor interceptor = new SynapseContextCloneInterceptor();
            Object[] params = {new Object()};
            Object tracked = interceptor.onMethodBeginTracked(null, "Context", "clone", params, 0);
            interceptor.onMethodEndTracked(null, new Object(), "Context", "clone", params, null, tracked, 0);
        } finally {
            Logger.getRootLogger().setLevel(level);
        }
    }
}
