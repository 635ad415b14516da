/*
 * Captures System.out while the console processes one ObjectName against the platform MBean
 * server, then checks that the printed text contains that name.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;

import org.junit.Test;

public class JmxConsoleTest {

    @Test
    public void aConsoleOfOneServerPrintsTheMBeansACommandNames() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream standardOut = System.out;
        // Autoflush is on, so each println reaches the buffer before the check.
        System.setOut(new PrintStream(printed, true));
        try {
            new JmxConsole(ManagementFactory.getPlatformMBeanServer()).processLine("java.lang:type=Runtime");
        } finally {
            // System.out is restored in finally, so a processLine that throws does not leave the
            // stream redirected for later tests.
            System.setOut(standardOut);
        }
        assertTrue(printed.toString().contains("java.lang:type=Runtime"));
    }
}
