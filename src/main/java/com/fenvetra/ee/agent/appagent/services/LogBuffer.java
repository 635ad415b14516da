/*
 * Lines are filtered as they arrive, appended with a newline to one builder and drained whole by
 * getLogData; the regex can be swapped while lines arrive.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.util.string.StringUtils;

import java.util.regex.Pattern;

/**
 * Keeps the lines read from a tailed log that match a regular expression (all of them when it is blank) until they
 * are taken for a result.
 */
class LogBuffer {

    private final StringBuilder lines = new StringBuilder();
    private volatile Pattern pattern;

    LogBuffer(String regex) {
        setRegex(regex);
    }

    void setRegex(String regex) {
        // An invalid regex makes Pattern.compile throw before the assignment, so the old pattern
        // stays.
        pattern = StringUtils.isBlank(regex) ? null : Pattern.compile(regex);
    }

    synchronized void addLine(String line) {
        // The pattern is read once, so a concurrent setRegex cannot change it between the null
        // check and the match.
        Pattern p = pattern;
        // find matches anywhere in the line: the regex ERROR keeps "x ERROR y".
        if (p == null || p.matcher(line).find()) {
            lines.append(line).append('\n');
        }
    }

    // The lines kept since the last call, one per line; the buffer is emptied.
    synchronized String getLogData() {
        String data = lines.toString();
        lines.setLength(0);
        return data;
    }

    synchronized void clear() {
        lines.setLength(0);
    }
}
