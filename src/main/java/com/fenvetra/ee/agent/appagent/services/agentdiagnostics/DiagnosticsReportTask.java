/*
 * Runnable task that logs a fixed error line on every run and then, depending on BootState.enabled
 * and AgentFlags.flagY, logs its collector's report, starts a new collection, or does both. The
 * collector is built once in the constructor, so every run of one task instance uses the same
 * collector.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.BootState;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.util.org.apache.log4j.Logger;

public class DiagnosticsReportTask implements AgentRunnable {
    private DiagnosticsContext owner;
    private static final Logger logger;
    /**
     * Built once at class load from a constant through the two helpers below, and logged first on
     * every run.
     */
    private static final String errorText = decodeString(decodeChars(""));
    static {
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }
    private DiagnosticsCollector collector;
    public DiagnosticsReportTask(DiagnosticsContext context) {
        this.owner = context;
        collector = new DiagnosticsCollector();
    }
    public void run() {
        logger.error(errorText);
        // With BootState.enabled set, the report is logged and run returns, unless
        // AgentFlags.flagY is set, in which case it goes on to collect(). With it clear, only
        // collect() runs.
        if (BootState.enabled) {
            String diagData = collector.getReport();
            logger.error(diagData);
            if (AgentFlags.flagY)
                /* nop */ ;
            else
                return;
        }
        collector.collect();
    }
    /**
     * Only a one-character input has its char XORed with 'p'. Input of any other length, including
     * empty, is returned as a plain array.
     */
    private static char[] decodeChars(String d) {
        char[] c = d.toCharArray();
        if (c.length == 1) {
            c[0] = (char) (c[0] ^ 'p');
        }
        return c;
    }
    /**
     * XORs each char in place with the key for its index mod 5, so indexes 0 and 5 use 'f' and
     * index 4 uses 'p'. It then interns the text so equal results share one instance.
     */
    private static String decodeString(char[] c) {
        for (int i = 0, len = c.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    c[i] = (char) (c[i] ^ 'f');
                    break;
                case 1:
                    c[i] = (char) (c[i] ^ '*');
                    break;
                case 2:
                    c[i] = (char) (c[i] ^ '{');
                    break;
                case 3:
                    c[i] = (char) (c[i] ^ 't');
                    break;
                default:
                    c[i] = (char) (c[i] ^ 'p');
            }
        }
        return new String(c).intern();
    }
}
