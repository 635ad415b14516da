/*
 * Checks that LogBuffer keeps only lines that match its pattern, returns them newline-terminated,
 * and empties on each getLogData call.
 */
package com.fenvetra.ee.agent.appagent.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LogBufferTest {

    @Test
    public void keepsMatchingLinesUntilTaken() {
        LogBuffer buffer = new LogBuffer("ERROR|WARN");
        buffer.addLine("INFO started");
        buffer.addLine("ERROR failed");
        buffer.addLine("WARN slow");
        assertEquals("ERROR failed\nWARN slow\n", buffer.getLogData());
        assertEquals("", buffer.getLogData());
    }

    @Test
    public void aBlankExpressionKeepsEveryLine() {
        LogBuffer buffer = new LogBuffer("  ");
        buffer.addLine("a");
        // Three lines go in and two come back, starting with the "a" added while the pattern was
        // blank.
        buffer.setRegex("b");
        buffer.addLine("a");
        buffer.addLine("b");
        assertEquals("a\nb\n", buffer.getLogData());
    }
}
