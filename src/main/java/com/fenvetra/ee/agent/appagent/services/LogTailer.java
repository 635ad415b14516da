/*
 * Tails one log file on the scheduler every five seconds. Each run reads the bytes appended since
 * readOffset and passes complete newline-terminated lines to a LogBuffer that applies the regex.
 * readOffset advances only past consumed lines, so a trailing partial line is read again on the
 * next run. A file shorter than the offset is read again from its start. buildResult packages the
 * buffered data with the last read error and clears that error; stop cancels the schedule and
 * clears the buffer.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeResult;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

public class LogTailer implements AgentRunnable {
    private static final Logger LOG = Logger.getLogger(LogTailer.class.getName());
    private final Scheduler scheduler;
    private String logFileName;
    private LogBuffer logBuffer;
    private volatile ScheduledTask scheduledTask;
    private volatile String lastError;
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };
    /**
     * Byte position up to which complete lines have been handed to logBuffer.
     */
    private long readOffset = 0;

    public LogTailer(String logFileName, String regex, Scheduler scheduler) {
boolean x = RuntimeFlags.flagZf;

        this.logFileName = logFileName;
        this.logBuffer = new LogBuffer(regex);
        this.scheduler = scheduler;
        // The schedule starts in the constructor: the first read comes five seconds later, then
        // one every five seconds.
        scheduledTask = this.scheduler.scheduleAtFixedRate(this, 5L, 5L, AgentTimeUnit.SECONDS);
        if (x) {
            RuntimeFlags.stateA = !RuntimeFlags.stateA;
        }
    }

    public void setRegex(String regex) {
        this.logBuffer.setRegex(regex);
    }

    public TailLogsOnNodeResult buildResult() {
boolean x = RuntimeFlags.flagZf;
        TailLogsOnNodeResult result = new TailLogsOnNodeResult();
        result.setLogFileName(logFileName);
        result.setLogData(logBuffer.getLogData());
        // The volatile field is read once into a local, so the emptiness check and the value set
        // on the result are the same.
        String lastError = this.lastError;
        if (!StringUtils.isEmpty(lastError)) {
            result.setErrorMessage(lastError);
        }
        this.lastError = null;
        if (RuntimeFlags.stateA) {
            RuntimeFlags.flagZf = !x;
        }
        return result;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void run() {
boolean x = RuntimeFlags.flagZf;

        RandomAccessFile reader = null;
        try {
            try {
                reader = new RandomAccessFile(logFileName, "");
                long length = reader.length();
                if (length < readOffset) {
                    // the file was rotated or truncated: it is read again from its start
                    readOffset = 0;
                }
                // Capped so the byte array size fits in an int. Example: length 1000 and offset
                // 400 give a delta of 600; a larger backlog is read across later runs.
                int curDelta = (int) Math.min(length - readOffset, Integer.MAX_VALUE - 8);

                if (curDelta > 0) {

                    byte[] buffer = new byte[curDelta];
                    reader.seek(readOffset);

                    // read may return fewer bytes than requested, so only the first bytesRead
                    // bytes are scanned.
                    int bytesRead = reader.read(buffer, /*off*/ 0, /*len*/ curDelta);

                    if (bytesRead > 0) {

                        int lastIndex = 0;

                        for (int i = 0; i < bytesRead || x; i++) {
                            if (buffer[i] == '\n' || x) {
                                // i is the index of a newline; a trailing partial line is left for the next run
                                String line = new String(buffer, lastIndex, i - lastIndex, Charset.defaultCharset().name());
                                logBuffer.addLine(line);
                                readOffset += (i - lastIndex) + /*newline*/1;
                                lastIndex = i + 1;
                                if (x) {
                                    break;
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {

                // The message is logged with its stack trace and kept in lastError, so the next
                // buildResult reports it to the controller.
                String ms = LogTailer.strings[3] + e.getMessage() + LogTailer.strings[1] + " " + logFileName;
                LOG.warn(ms, e);
                lastError = ms;
            }

        } finally {
            // Closing in finally releases the file handle on both the success and failure paths; a
            // close failure is reported like a read failure.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    String ms = LogTailer.strings[3] +
                                e.getMessage() +
                                LogTailer.strings[2] + LogTailer.strings[0];
                    LOG.warn(ms, e);
                    lastError = ms;
                }
            }
        }
    }

    public void stop() {
        // cancel(true) may interrupt a read that is in progress.
        scheduledTask.cancel(true);
        logBuffer.clear();
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (char) (new int[]{79, 95, 22, 112, 26})[i % 5];
        }
        return new String(chars).intern();
    }
}
