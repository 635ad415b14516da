/*
 * Extracts the process id, process name and crash time from a crash file, reading the file lazily
 * on the first query and at most once per instance. Each getter calls parse. parse keeps the first
 * pid and the first command line it meets, and lets each "Time:" line that parses replace the
 * crash time. FallbackCrashParser overrides the getters and never reads the file.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a JVM fatal error log: the process id from "pid=", the process name from the "Command Line:" line (its
 * first word that is no option) and the crash time from the "Time:" line (else the file's time).
 */
abstract class CrashParser {

    private static final Pattern PID = Pattern.compile("pid=(\\d+)");

    /**
     * Only the first 2000 lines are scanned; fields found past them keep their defaults.
     */
    private static final int MAX_LINES = 2000;

    protected final File file;

    protected final AgentLogger logger;

    private boolean parsed;

    /**
     * Stays -1 until a "pid=" line is found, so matchesProcess is then false for any non-negative
     * id.
     */
    private long processId = -1L;

    private String processName;

    /**
     * Starts as the file's modification time and is replaced only by a "Time:" line that parses.
     */
    private long crashTime;

    CrashParser(File file, AgentLogger logger) {
        this.file = file;
        this.logger = logger;
    }

    boolean matchesProcess(long pid) {
        parse();
        return processId == pid;
    }

    String getProcessName() {
        parse();
        return processName;
    }

    long getCrashTime() {
        parse();
        return crashTime;
    }

    private synchronized void parse() {
        if (parsed) {
            return;
        }
        // Set before reading, so a file that fails to read is not tried again. Because the method
        // is synchronized, concurrent getters wait for the one scan.
        parsed = true;
        crashTime = file.lastModified();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            for (int n = 0; n < MAX_LINES && (line = reader.readLine()) != null; n++) {
                Matcher pid = PID.matcher(line);
                // Only the first pid counts. Later "pid=" lines fall through to the other tests,
                // and each line takes at most one branch.
                if (processId < 0 && pid.find()) {
                    processId = Long.parseLong(pid.group(1));
                } else if (processName == null && line.startsWith("Command Line:")) {
                    processName = firstNonOption(line.substring("Command Line:".length()));
                } else if (line.startsWith("Time:")) {
                    crashTime = parseTime(line.substring("Time:".length()), crashTime);
                }
            }
        } catch (IOException e) {
            logger.warn("Cannot read crash file " + file + ": " + e);
        }
    }

    /**
     * Example: " -Xmx1g -jar app.jar" gives "app.jar". A line of options only, or an empty one,
     * gives null.
     */
    private static String firstNonOption(String commandLine) {
        for (String word : commandLine.trim().split("\\s+")) {
            if (word.length() > 0 && !word.startsWith("-")) {
                return word;
            }
        }
        return null;
    }

    private static long parseTime(String text, long fallback) {
        String time = text.trim();
        // Cuts off an " elapsed ..." tail, then parses in the US locale so day and month names are
        // English. Text that does not fit the pattern returns the fallback.
        int elapsed = time.indexOf(" elapsed");
        if (elapsed > 0) {
            time = time.substring(0, elapsed).trim();
        }
        try {
            return new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy zzz", Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return fallback;
        }
    }
}
