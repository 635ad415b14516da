/*
 * Shares one buffer between the scheduled runs, which overwrite it with each new read, and the
 * reader, which empties it. Both sides lock the buffer, so a take never sees a half-written read.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

/**
 * On each run of a log monitoring task, reads the lines the agent's latest log file gained since the previous run
 * and keeps those of the last run until they are taken.
 */
class LogLinesProcessor implements LogOperationProcessor {

    private final LatestLogFinder logFinder;
    private final StringBuilder lines = new StringBuilder();

    LogLinesProcessor(LatestLogFinder logFinder) {
        this.logFinder = logFinder;
    }

    public void process() throws Exception {
        String read = logFinder.read();
        synchronized (lines) {
            // The old content is discarded rather than appended to, so lines not taken before the
            // next run are replaced by that run's read.
            lines.setLength(0);
            lines.append(read);
        }
    }

    /** The lines of the last run not taken yet, the buffer then emptied. */
    String takeLines() {
        synchronized (lines) {
            // Returns an empty string when nothing was read since the last take.
            String taken = lines.toString();
            lines.setLength(0);
            return taken;
        }
    }
}
