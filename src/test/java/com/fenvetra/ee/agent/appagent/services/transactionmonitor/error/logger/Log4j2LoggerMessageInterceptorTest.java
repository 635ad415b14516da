package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Log4j2LoggerMessageInterceptorTest {

    /** A null message passed to the logger is named as the logger prints it. */
    @Test
    public void aNullMessageIsNamedAsNull() {
        assertEquals("null", Log4j2LoggerMessageInterceptor.extractMessageFromArgs(new Object[]{null}, false));
    }
}
