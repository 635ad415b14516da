/*
 * Detects whether a watched JVM process left a crash artifact and reports it to a controller.
 * resolveCrashReport first checks a persisted process record against the given process id,
 * controller, account and node. It then searches three kinds of files in turn and builds a
 * property map from the accepted one. uploadCrashData sends the files through a
 * QueryStringRequest, records the returned names in the properties and submits the report through
 * UploadContext; when the upload fails it schedules a retry task every 60 seconds instead, with a
 * static counter capping pending retries across all instances. Directory searches run on timed
 * FileSearchThreads, and startProcess relaunches the process from its stored command line through
 * one shared ProcessBuilder.
 */
package com.fenvetra.ee.agent.crashdetect;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.resolver.NodeNameSink;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.QueryStringRequest;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.MetricBatch;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance covers one process id. resolveCrashReport overwrites some instance fields from the
 * persistence record, namely working directory, environment, names and account, so later searches,
 * uploads and startProcess see the updated values.
 */
public class CrashReportUploader {
    /**
     * Indexed table filled by the static block. Every log format, property key, XML name and
     * request parameter name below is looked up here by position, so entries must not be
     * reordered.
     */
    private static final String[] messages;
    private static final String timeoutProperty;
    /**
     * Matches the 5000 literal used as the default in readFileSearchTimeout; that method does not
     * read this constant, so change both together.
     */
    private static final long defaultTimeoutMillis = 5000L;
    private static final String primaryFileNamePattern;
    private static final String secondaryFileNamePattern;
    private static final String dumpArgPrefix;
    private static final String pathArgPrefix;
    private static final String delayProperty;
    private static final String pathOverrideKey;
    /**
     * findPatternFile formats both patterns with the process id, in this order.
     */
    private static final String[] fileNamePatterns;
    /**
     * Startup delay in milliseconds, set once from delayProperty at class load; zero unless the
     * property holds a non-negative integer.
     */
    static long startupDelayMillis;
    /**
     * Row and column inside pathPlaceholders that resolvePath overwrites with the process id
     * before substituting.
     */
    private static final int[] placeholderIndex;
    /**
     * Shared by every instance: counts uploads currently waiting on a scheduled retry, so the cap
     * of five applies to all processes watched by this JVM together.
     */
    static final BoundedCounter failureCounter;
    /**
     * These two constants mirror literals in scheduleUpload (5) and retryUpload (60), which do not
     * read them; keep them in step.
     */
    private static final int MAX_FAILURES = 5;
    private static final int MAX_RETRIES = 60;
    /**
     * Regex and replacement pairs that resolvePath applies in order to the dump path argument.
     */
    private static final String[][] pathPlaceholders;
    /**
     * Literal target and replacement pairs that sanitizeValue applies in order to request
     * parameter values.
     */
    private static String[][] valueReplacements;
    /**
     * Milliseconds each directory search thread may run before it is stopped; zero means wait
     * without limit.
     */
    static long fileSearchTimeoutMillis;
    /**
     * Epoch milliseconds; files whose lastModified is below this are treated as stale by
     * isFileRecent.
     */
    private final long minModifiedTime;
    private final long processId;
    /**
     * Not final: resolveCrashReport replaces it with the working directory from the persistence
     * record when the two differ.
     */
    private String workingDirectory;
    private final String persistenceDir;
    private final String[] commandArgs;
    private final String ipAddressPattern;
    /**
     * Filled from the persistence record when the constructor received null.
     */
    private Map<String, String> environmentVars;
    final AgentLogger logger;
    /**
     * Set by scheduleUpload and cleared by retryUpload when the retry loop ends.
     */
    private ScheduledTask scheduledTask;
    /**
     * Counts upload attempts in the current retry loop; volatile because the scheduler thread
     * increments it after another thread set it.
     */
    private volatile int retryCount;
    private String applicationName;
    private String tierName;
    private String nodeName;
    /**
     * Loaded lazily by resolveCrashReport or injected via setPersistenceFile; a non-null value is
     * reused on every later lookup.
     */
    private JVMProcessPersistenceFile persistenceFile;
    private String accountName;
    /**
     * Lazily created statics shared by all instances; startProcess reconfigures the single builder
     * under its lock for each launch.
     */
    private static ThreadGroup threadGroup;
    private static ProcessBuilder processBuilder;
    private static List<String> processCommand;

    static {
        // The static block depends on its order: the property names are assigned before
        // readFileSearchTimeout and readStartupDelay read them at the end, and fileNamePatterns
        // needs both patterns already set.
        String[] strings = new String[61];
        timeoutProperty = decodeString(toScrambledChars(""));
        primaryFileNamePattern = decodeString(toScrambledChars(""));
        pathArgPrefix = decodeString(toScrambledChars(""));
        dumpArgPrefix = decodeString(toScrambledChars(""));
        secondaryFileNamePattern = decodeString(toScrambledChars(""));
        delayProperty = decodeString(toScrambledChars(""));
        pathOverrideKey = decodeString(toScrambledChars(""));
        strings[0] = decodeString(toScrambledChars(""));
        strings[1] = decodeString(toScrambledChars(""));
        strings[2] = decodeString(toScrambledChars(""));
        strings[3] = decodeString(toScrambledChars(""));
        strings[4] = decodeString(toScrambledChars(""));
        strings[5] = decodeString(toScrambledChars(""));
        strings[6] = decodeString(toScrambledChars(""));
        strings[7] = decodeString(toScrambledChars(""));
        strings[8] = decodeString(toScrambledChars(""));
        strings[9] = decodeString(toScrambledChars(""));
        strings[10] = decodeString(toScrambledChars(""));
        strings[11] = decodeString(toScrambledChars(""));
        strings[12] = decodeString(toScrambledChars(""));
        strings[13] = decodeString(toScrambledChars(""));
        strings[14] = decodeString(toScrambledChars(""));
        strings[15] = decodeString(toScrambledChars(""));
        strings[16] = decodeString(toScrambledChars(""));
        strings[17] = decodeString(toScrambledChars(""));
        strings[18] = decodeString(toScrambledChars(""));
        strings[19] = decodeString(toScrambledChars(""));
        strings[20] = decodeString(toScrambledChars(""));
        strings[21] = decodeString(toScrambledChars(""));
        strings[22] = decodeString(toScrambledChars(""));
        strings[23] = decodeString(toScrambledChars(""));
        strings[24] = decodeString(toScrambledChars(""));
        strings[25] = decodeString(toScrambledChars(""));
        strings[26] = decodeString(toScrambledChars(""));
        strings[27] = decodeString(toScrambledChars(""));
        strings[28] = decodeString(toScrambledChars(""));
        strings[29] = decodeString(toScrambledChars(""));
        strings[30] = decodeString(toScrambledChars(""));
        strings[31] = decodeString(toScrambledChars(""));
        strings[32] = decodeString(toScrambledChars(""));
        strings[33] = decodeString(toScrambledChars(""));
        strings[34] = decodeString(toScrambledChars(""));
        strings[35] = decodeString(toScrambledChars(""));
        strings[36] = decodeString(toScrambledChars(""));
        strings[37] = decodeString(toScrambledChars(""));
        strings[38] = decodeString(toScrambledChars(""));
        strings[39] = decodeString(toScrambledChars(""));
        strings[40] = decodeString(toScrambledChars(""));
        strings[41] = decodeString(toScrambledChars(""));
        strings[42] = decodeString(toScrambledChars(""));
        strings[43] = decodeString(toScrambledChars(""));
        strings[44] = decodeString(toScrambledChars(""));
        strings[45] = decodeString(toScrambledChars(""));
        strings[46] = decodeString(toScrambledChars(""));
        strings[47] = decodeString(toScrambledChars(""));
        strings[48] = decodeString(toScrambledChars(""));
        strings[49] = decodeString(toScrambledChars(""));
        strings[50] = decodeString(toScrambledChars(""));
        strings[51] = decodeString(toScrambledChars(""));
        strings[52] = decodeString(toScrambledChars(""));
        strings[53] = decodeString(toScrambledChars(""));
        strings[54] = decodeString(toScrambledChars(""));
        strings[55] = decodeString(toScrambledChars(""));
        strings[56] = decodeString(toScrambledChars(""));
        strings[57] = decodeString(toScrambledChars(""));
        strings[58] = decodeString(toScrambledChars(""));
        strings[59] = decodeString(toScrambledChars(""));
        strings[60] = decodeString(toScrambledChars(""));
        messages = strings;
        // Row 1 starts with messages[18] as its replacement, which resolvePath overwrites with a
        // process id, so messages must be filled before this table.
        pathPlaceholders = new String[][]{{decodeString(toScrambledChars("")), decodeString(toScrambledChars(""))},
                {decodeString(toScrambledChars("")), messages[18]},
                {decodeString(toScrambledChars("")), ""}};
        placeholderIndex = new int[]{1, 1};
        valueReplacements = new String[][]{{"", decodeString(toScrambledChars(""))}, {" ", decodeString(toScrambledChars(""))},
                {"", decodeString(toScrambledChars(""))}, {"", decodeString(toScrambledChars(""))},
                {"", decodeString(toScrambledChars(""))}, {"", decodeString(toScrambledChars(""))},
                {"", decodeString(toScrambledChars(""))}, {"", decodeString(toScrambledChars(""))},
                {"", decodeString(toScrambledChars(""))}, {"", decodeString(toScrambledChars(""))},
                {"", decodeString(toScrambledChars(""))}, {"", decodeString(toScrambledChars(""))},
                {"", decodeString(toScrambledChars(""))}, {"", decodeString(toScrambledChars(""))},
                {"", decodeString(toScrambledChars(""))}, {"", decodeString(toScrambledChars(""))},
                {"", decodeString(toScrambledChars(""))}, {"", decodeString(toScrambledChars(""))},
                {"", decodeString(toScrambledChars(""))}, {"", decodeString(toScrambledChars(""))},
                {"", decodeString(toScrambledChars(""))}, {"", decodeString(toScrambledChars(""))},
                {"", decodeString(toScrambledChars(""))}, {"", decodeString(toScrambledChars(""))}};
        fileNamePatterns = new String[]{primaryFileNamePattern, secondaryFileNamePattern};
        // Both timeouts are read from system properties only once, at class load; changing the
        // properties later has no effect.
        fileSearchTimeoutMillis = readFileSearchTimeout();
        startupDelayMillis = readStartupDelay();
        failureCounter = new BoundedCounter();
    }

    // The property values are given in seconds.
    private static long readFileSearchTimeout() {
        long timeout = 5000L;
        String property = System.getProperty(timeoutProperty);
        if (property != null) {
            int seconds = StringUtils.parseInt(property, -1);
            if (seconds >= 0) {
                timeout = seconds * 1000L;
            }
        }
        return timeout;
    }

    /**
     * Same scheme as readFileSearchTimeout but defaults to 0, and an unparsable value also gives
     * 0; "3" gives 3000 ms.
     */
    private static long readStartupDelay() {
        long delay = 0L;
        String property = System.getProperty(delayProperty);
        if (property != null) {
            int seconds = StringUtils.parseInt(property, 0);
            if (seconds >= 0) {
                delay = seconds * 1000L;
            }
        }
        return delay;
    }

    /**
     * Stores the launch details of one process. nameSink is optional, and its names are only
     * starting values, because a matching persistence record replaces application, tier and node
     * names. minModifiedTime is compared with File.lastModified, so it is in epoch milliseconds.
     */
    public CrashReportUploader(long processId, String persistenceDir, String workingDirectory, String[] args, Map<String, String> env, NodeNameSink nameSink, long minModifiedTime, AgentLogger logger) {
        this.ipAddressPattern = messages[1];
        this.processId = processId;
        this.persistenceDir = persistenceDir;
        this.workingDirectory = workingDirectory;
        this.commandArgs = args;
        this.environmentVars = env;
        this.logger = logger;
        this.minModifiedTime = minModifiedTime;
        if (nameSink != null) {
            this.applicationName = nameSink.getApplicationName();
            this.tierName = nameSink.getTierName();
            this.nodeName = nameSink.getNodeName();
        }
    }

    /**
     * Returns true whenever crash files were found, even if the upload failed and was handed to
     * the retry scheduler. Returns false when the persistence record rejects the process or no
     * file was accepted. After an upload failure the report is submitted later by retryUpload, not
     * here.
     */
    public boolean uploadCrashData(UploadContext uploadContext) {
        boolean found = false;
        this.logger.info(String.format(messages[6], Long.valueOf(this.processId)));
        CrashReport crashReport = resolveCrashReport(uploadContext.getControllerHost(), uploadContext.getAccountName(), uploadContext.getNodeName());
        if (crashReport != null && !crashReport.getFiles().isEmpty()) {
            boolean submitNow = true;
            Map uploadedFiles = null;
            // A parser is always set when files is non-empty, since each stage adds a file only
            // after creating its parser.
            if (crashReport.getParser() != null) {
                try {
                    uploadedFiles = uploadFiles(crashReport.getFiles(), crashReport.getProperties(), uploadContext);
                } catch (UploadException e) {
                    scheduleUpload(uploadContext, crashReport.getFiles(), crashReport.getProperties(), crashReport.getPath(), crashReport.getTimestamp());
                    submitNow = false;
                }
            }
            if (submitNow) {
                // uploadedFiles is still null here when the report had no parser.
                sendReport(uploadContext, crashReport.getProperties(), uploadedFiles, crashReport.getPath(), crashReport.getTimestamp());
                this.logger.info(messages[5]);
            }
            found = true;
        }
        return found;
    }

    /**
     * Runs the same lookup as uploadCrashData without uploading or submitting, and turns an
     * empty-file report into null so callers test one value.
     */
    public CrashReport findCrashReport(String controllerHost, String account, String node) {
        this.logger.info(String.format(messages[6], Long.valueOf(this.processId)));
        CrashReport crashReport = resolveCrashReport(controllerHost, account, node);
        if (crashReport == null || crashReport.getFiles().isEmpty()) {
            return null;
        }
        return crashReport;
    }

    /**
     * Validates the persistence record, then tries three sources in order, stopping at the first
     * that yields a file: the crash file from a dump argument or default name, the newest file
     * matching the patterns, then the fallback name. Returns null when the record belongs to
     * another process, controller, account or node. Otherwise it always returns a report, with an
     * empty file list when nothing usable was found.
     */
    private CrashReport resolveCrashReport(String controllerHost, String account, String node) {
        int flag = AgentFlags.state;
        long timestamp = 0;
        String path = null;
        // The record is consulted only when both the persistence directory and the node name are
        // known; a missing or unloadable record skips every check below.
        if (!(this.persistenceDir == null || this.nodeName == null)) {
            if (this.persistenceFile == null) {
                this.persistenceFile = JVMProcessPersistenceFile.load(this.persistenceDir, this.nodeName, this.logger);
            }
            if (this.persistenceFile != null) {
                if (this.persistenceFile.getProcessId() != this.processId) {
                    this.logger.info(String.format(messages[22], new Object[]{this.persistenceFile}));
                    return null;
                }
                // An environment passed to the constructor takes precedence over the recorded one.
                if (this.environmentVars == null) {
                    this.environmentVars = this.persistenceFile.getEnvironment();
                }
                String savedWorkingDirectory = this.persistenceFile.getWorkingDirectory();
                // The recorded working directory wins, so later searches and startProcess use it.
                if (savedWorkingDirectory != null && !savedWorkingDirectory.equals(this.workingDirectory)) {
                    this.logger.info(String.format(messages[13], new Object[]{savedWorkingDirectory, Long.valueOf(this.processId), this.workingDirectory != null ? this.workingDirectory : messages[28]}));
                    this.workingDirectory = savedWorkingDirectory;
                }
                String savedHost = this.persistenceFile.getControllerHost();
                this.accountName = this.persistenceFile.getAccountName();
                // Hosts are compared by resolved address, so a host name and its IP match.
                // controllerHost must be non-null whenever a host was recorded, since
                // resolveHostAddress calls matches on it. A recorded account must equal the given
                // one exactly.
                if ((savedHost != null && !resolveHostAddress(savedHost).equals(resolveHostAddress(controllerHost))) || (this.accountName != null && !this.accountName.equals(account))) {
                    this.logger.info(String.format(messages[17], new Object[]{this.persistenceFile}));
                    return null;
                }
                String savedNode = this.persistenceFile.getNodeIdentifier();
                // Node identifiers are compared only when both sides are known.
                if (savedNode != null && node != null && !savedNode.equals(node)) {
                    this.logger.info(String.format(messages[24], new Object[]{this.persistenceFile, node}));
                    return null;
                }
                // The recorded names replace any taken from nameSink and are used in the
                // properties and upload parameters below.
                timestamp = this.persistenceFile.getTimestamp();
                path = this.persistenceFile.getPath();
                this.applicationName = this.persistenceFile.getApplicationName();
                this.tierName = this.persistenceFile.getTierName();
                this.nodeName = this.persistenceFile.getNodeName();
                this.persistenceFile.markUsed();
                this.logger.info(String.format(messages[25], new Object[]{this.persistenceFile}));
            }
        }
        CrashParser crashParser = null;
        HashMap properties = new HashMap();
        ArrayList files = new ArrayList();
        File crashFile = findCrashFile();
        if (crashFile != null) {
            this.logger.info(String.format(messages[14], new Object[]{crashFile}));
            // A file older than minModifiedTime is ignored and the next stage is tried. When the
            // parser does not match the process id, the file is kept only if AgentFlags.state is
            // non-zero.
            if (isFileRecent(crashFile)) {
                crashParser = new DirectCrashParser(crashFile, this.logger);
                if (!crashParser.matchesProcess(this.processId)) {
                    this.logger.info(String.format(messages[27], new Object[]{crashFile, Long.valueOf(this.processId)}));
                    if (flag != 0) {
                        files.add(crashFile);
                    }
                } else {
                    files.add(crashFile);
                }
            }
        }
        // Later stages run only when earlier ones added nothing. crashParser may still hold the
        // parser of a rejected file, but the final check also requires files to be non-empty.
        if (files.isEmpty()) {
            File patternFile = findPatternFile();
            if (patternFile != null) {
                this.logger.info(String.format(messages[23], new Object[]{patternFile}));
                if (isFileRecent(patternFile)) {
                    crashParser = new PatternCrashParser(patternFile, this.logger);
                    if (!crashParser.matchesProcess(this.processId)) {
                        this.logger.info(String.format(messages[12], new Object[]{patternFile, Long.valueOf(this.processId)}));
                        if (flag != 0) {
                            files.add(patternFile);
                        }
                    } else {
                        files.add(patternFile);
                    }
                }
            }
            if (files.isEmpty()) {
                File fallbackFile = findFallbackFile();
                if (fallbackFile != null) {
                    this.logger.info(String.format(messages[9], new Object[]{fallbackFile}));
                    if (isFileRecent(fallbackFile)) {
                        crashParser = new FallbackCrashParser(fallbackFile, this.logger);
                        if (!crashParser.matchesProcess(this.processId)) {
                            this.logger.info(String.format(messages[12], new Object[]{fallbackFile, Long.valueOf(this.processId)}));
                            if (flag != 0) {
                                files.add(fallbackFile);
                            }
                        } else {
                            files.add(fallbackFile);
                        }
                    }
                }
            }
        }
        // Properties are filled only for an accepted file. The crash time is rendered with
        // Date.toString in the JVM's default time zone, and a non-positive time is left out.
        if (!files.isEmpty() && crashParser != null) {
            String processName = crashParser.getProcessName();
            if (processName != null) {
                properties.put(messages[15], processName);
            }
            long crashTime = crashParser.getCrashTime();
            if (crashTime > 0) {
                properties.put(messages[21], new Date(crashTime).toString());
            }
            properties.put(messages[18], Long.toString(this.processId));
            if (this.applicationName != null) {
                properties.put(messages[16], this.applicationName);
            }
            if (this.tierName != null) {
                properties.put(messages[10], this.tierName);
            }
            if (this.nodeName != null) {
                properties.put(messages[19], this.nodeName);
            }
            properties.put(messages[20], joinArgs());
            // When the local host lookup fails, neither the address nor the host name is added,
            // but the report is still returned.
            try {
                properties.put(messages[11], InetAddress.getLocalHost().getHostAddress());
                properties.put(messages[26], SystemProperties.getHostName());
            } catch (UnknownHostException e) {
                this.logger.warn(messages[8] + e.toString(), e);
            }
        }
        return new CrashReport(timestamp, path, properties, crashParser, files);
    }

    /**
     * Hands the report to UploadContext together with this instance; uploadedFiles may be null
     * when no upload result exists.
     */
    private void sendReport(UploadContext uploadContext, Map<String, String> properties, Map<String, String> uploadedFiles, String path, long timestamp) {
        uploadContext.submitReport(this, properties, uploadedFiles, path, timestamp);
        this.logger.info(messages[47]);
    }

    /**
     * Uploads the files and records each returned name in properties under messages[38] followed
     * by 0, 1, 2 and so on. The names come from a HashMap key set, so the numbering does not
     * follow file order. Mutates the caller's map; an UploadException from the request propagates
     * before any property changes.
     */
    private Map<String, String> uploadFiles(List<File> files, Map<String, String> properties, UploadContext uploadContext) throws UploadException {
        int flag = AgentFlags.state;
        Map<String, String> uploadedFiles = sendUploadRequest(files, uploadContext);
        int i = 0;
        for (String name : uploadedFiles.keySet()) {
            properties.put(messages[38] + Integer.toString(i++), name);
            if (flag != 0) {
                break;
            }
        }
        return uploadedFiles;
    }

    /**
     * Caps pending retries across all instances at five: the sixth concurrent failure undoes its
     * increment, warns and drops the upload. With a scheduler, the first retry runs after 60
     * seconds and then every 60 seconds, and retryCount starts at 1 to count the failed first
     * attempt. Without a scheduler the counter slot is released and no report is submitted, since
     * uploadCrashData already skipped sending.
     */
    private void scheduleUpload(UploadContext uploadContext, List<File> files, Map<String, String> properties, String path, long timestamp) {
        int flag = AgentFlags.state;
        if (failureCounter.incrementAndGet() > 5) {
            failureCounter.decrement();
            this.logger.warn(String.format(messages[36], new Object[]{Long.valueOf(this.processId)}));
            if (flag == 0) {
                return;
            }
        }
        Scheduler scheduler = uploadContext.getScheduler();
        if (scheduler != null) {
            this.retryCount = 1;
            this.scheduledTask = scheduler.schedule(new UploadRetryTask(this, uploadContext, files, properties, path, timestamp), 60L, 60L, AgentTimeUnit.SECONDS);
            if (flag == 0) {
                return;
            }
        }
        failureCounter.decrement();
        this.logger.warn(String.format(messages[37], new Object[]{Long.valueOf(this.processId)}));
    }

    /**
     * Runs one retry with the arguments scheduleUpload gave UploadRetryTask. The loop ends when
     * the files upload, when none of them exist any more, or when retryCount reaches 60: starting
     * at 1, the 59th failed retry, about 59 minutes after the first failure, gives up. Ending
     * sends the report, cancels the task and releases the failureCounter slot, so scheduledTask
     * must already be set.
     */
    void retryUpload(UploadContext uploadContext, List<File> files, Map<String, String> properties, String path, long timestamp) {
        boolean finished = true;
        Map<String, String> uploaded = null;
        // Pruning mutates the shared list, so vanished files stay dropped for all later attempts.
        // If none remain, the report is sent with a null upload map.
        removeMissingFiles(files);
        attempt:
        {
            if (files.size() > 0) {
                try {
                    uploaded = uploadFiles(files, properties, uploadContext);
                } catch (UploadException e) {
                    if (++this.retryCount >= 60) {
                        this.logger.warn(String.format(messages[4], new Object[]{Long.valueOf(this.processId)}));
                        // Out of retries: submit the report without the upload result.
                        if (AgentFlags.state == 0) {
                            break attempt;
                        }
                    }
                    // Leaving finished false keeps the task scheduled for the next period.
                    finished = false;
                    if (this.logger.isDebugEnabled()) {
                        this.logger.debug(String.format(messages[3], new Object[]{Long.valueOf(this.processId)}), e);
                    }
                }
            }
        }
        if (finished) {
            sendReport(uploadContext, properties, uploaded, path, timestamp);
            this.scheduledTask.cancel(false);
            this.scheduledTask = null;
            failureCounter.decrement();
        }
    }

    /**
     * Removes every file that no longer exists, in place through the iterator, and logs a warning
     * for each.
     */
    private void removeMissingFiles(List<File> files) {
        int flag = AgentFlags.state;
        Iterator<File> it = files.iterator();
        while (it.hasNext()) {
            File file = it.next();
            if (!file.exists()) {
                this.logger.warn(String.format(messages[0], new Object[]{file}));
                it.remove();
            }
            if (flag != 0) {
                return;
            }
        }
    }

    /**
     * A dump argument wins when it resolves to an existing regular file. Otherwise the default
     * crash file name is searched. Returns null when neither yields an existing file.
     */
    private File findCrashFile() {
        String dumpArg = findDumpArg();
        File file = null;
        if (dumpArg != null) {
            file = resolvePath(dumpArg);
            if (file != null && (!file.exists() || file.isDirectory())) {
                file = null;
            }
        }
        if (file == null) {
            file = findDefaultCrashFile();
        }
        if (file == null || file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * Returns the text after the prefix in the first argument that starts with it once trimmed;
     * that text may be empty. Unlike findPathArg, arguments are trimmed before the test.
     */
    private String findDumpArg() {
        if (this.commandArgs == null) {
            return null;
        }
        for (String arg : this.commandArgs) {
            String trimmed = arg.trim();
            if (trimmed.startsWith(dumpArgPrefix)) {
                return trimmed.substring(dumpArgPrefix.length());
            }
        }
        return null;
    }

    /**
     * Applies each placeholder pair with replaceAll. The first elements are therefore regular
     * expressions, and in the replacement text $ and backslash are special; a process id contains
     * neither.
     */
    private File resolvePath(String path) {
        int flag = AgentFlags.state;
        String[][] replacements = new String[pathPlaceholders.length][pathPlaceholders[0].length];
        // arraycopy copies row references, so the next write lands in the shared pathPlaceholders
        // row itself. Each call sets it to its own process id before substituting.
        System.arraycopy(pathPlaceholders, 0, replacements, 0, pathPlaceholders.length);
        replacements[placeholderIndex[0]][placeholderIndex[1]] = Long.toString(this.processId);
        for (String[] replacement : replacements) {
            path = path.replaceAll(replacement[0], replacement[1]);
            if (flag != 0) {
                break;
            }
        }
        return new File(path);
    }

    /**
     * Looks for the pid-formatted name in the working directory, then in the default directory,
     * then in the directory named by a system property. A location counts only when its search
     * finds exactly one match within the timeout.
     */
    private File findDefaultCrashFile() {
        File file = null;
        String fileName = String.format(messages[44], new Object[]{Long.valueOf(this.processId)});
        if (this.workingDirectory != null) {
            file = findSingleFile(new File(this.workingDirectory), fileName);
        }
        if (file == null) {
            File defaultDirectory = findDefaultDirectory();
            if (defaultDirectory != null) {
                file = findSingleFile(defaultDirectory, fileName);
            }
        }
        if (file == null) {
            String property = System.getProperty(messages[45]);
            if (property != null) {
                return findSingleFile(new File(property), fileName);
            }
        }
        return file;
    }

    /**
     * Only the first available directory is searched: the environment override, then the path
     * argument, then the working directory. A miss in the chosen directory does not fall back to
     * the next one.
     */
    private File findPatternFile() {
        File file = null;
        int flag = AgentFlags.state;
        String[] patterns = new String[fileNamePatterns.length];
        int i = 0;
        while (true) {
            if (i >= patterns.length) {
                break;
            }
            patterns[i] = String.format(fileNamePatterns[i], new Object[]{Long.valueOf(this.processId)});
            i++;
            if (flag != 0) {
                break;
            }
        }
        String overridePath = this.environmentVars != null ? this.environmentVars.get(pathOverrideKey) : null;
        if (overridePath != null) {
            file = findNewestFile(new File(overridePath), patterns);
        } else {
            String pathArg = findPathArg();
            if (pathArg != null) {
                file = findNewestFile(new File(pathArg), patterns);
            } else if (this.workingDirectory != null) {
                file = findNewestFile(new File(this.workingDirectory), patterns);
            }
        }
        return file;
    }

    /**
     * Returns the remainder of the first argument starting with the prefix, without trimming.
     */
    private String findPathArg() {
        if (this.commandArgs == null) {
            return null;
        }
        for (String arg : this.commandArgs) {
            if (arg.startsWith(pathArgPrefix)) {
                return arg.substring(pathArgPrefix.length());
            }
        }
        return null;
    }

    /**
     * Returns null unless the argument is a directory whose search finished in time with matches.
     * With several matches it sorts with File.compareTo, which orders by path name, and takes the
     * last. So "newest" means the highest name, not the latest modification time.
     */
    private File findNewestFile(File file, String[] patterns) {
        File[] files;
        File newest = null;
        if (file != null && file.isDirectory() && (files = findFilesWithTimeout(file, patterns)) != null && files.length > 0) {
            if (files == null || files.length != 1) {
                Arrays.sort(files);
                newest = files[files.length - 1];
            } else {
                newest = files[0];
            }
        }
        return newest;
    }

    /**
     * Checks the pid-formatted name in the directory from an environment variable, then in the
     * working directory. It uses plain existence checks instead of a timed search thread.
     */
    private File findFallbackFile() {
        File file = null;
        String fileName = String.format(messages[29], new Object[]{Long.valueOf(this.processId)});
        String pathOverride = getPathOverride();
        if (pathOverride != null) {
            file = new File(new File(pathOverride), fileName);
            if (!file.exists()) {
                file = null;
            }
        }
        if (file == null && this.workingDirectory != null) {
            file = new File(new File(this.workingDirectory), fileName);
            if (!file.exists()) {
                file = null;
            }
        }
        return file;
    }

    private String getPathOverride() {
        if (this.environmentVars != null) {
            return this.environmentVars.get(messages[48]);
        }
        return null;
    }

    /**
     * Runs the search on a FileSearchThread so a slow file system blocks the caller for at most
     * fileSearchTimeoutMillis. Returns the match only when exactly one file is found; no match,
     * several matches, a timeout or an interruption all yield null.
     */
    private File findSingleFile(File file, String name) {
        int flag = AgentFlags.state;
        File found = null;
        FileSearchThread fileSearchThread = new FileSearchThread(this, file, name);
        fileSearchThread.start();
        try {
            if (fileSearchTimeoutMillis > 0) {
                fileSearchThread.join(fileSearchTimeoutMillis);
                if (flag != 0) {
                    fileSearchThread.join();
                }
            } else {
                fileSearchThread.join();
            }
            // A thread still alive after the timed join is stopped and its partial result is
            // discarded.
            if (fileSearchThread.isAlive()) {
                fileSearchThread.stop();
                if (flag == 0) {
                    return null;
                }
            }
            File[] files = fileSearchThread.getFiles();
            if (files != null && files.length == 1) {
                found = files[0];
            }
        } catch (InterruptedException e) {
            this.logger.error(e.toString(), e);
        }
        return found;
    }

    /**
     * Same timed search as findSingleFile, but for patterns, and it returns every match. Returns
     * null on timeout or interruption.
     */
    private File[] findFilesWithTimeout(File file, String[] patterns) {
        int flag = AgentFlags.state;
        File[] files = null;
        FileSearchThread fileSearchThread = new FileSearchThread(this, file, patterns);
        fileSearchThread.start();
        try {
            if (fileSearchTimeoutMillis > 0) {
                fileSearchThread.join(fileSearchTimeoutMillis);
                if (flag != 0) {
                    fileSearchThread.join();
                }
            } else {
                fileSearchThread.join();
            }
            if (fileSearchThread.isAlive()) {
                fileSearchThread.stop();
                if (flag == 0) {
                    return null;
                }
            }
            files = fileSearchThread.getFiles();
        } catch (InterruptedException e) {
            this.logger.error(e.toString(), e);
        }
        return files;
    }

    /**
     * Chooses by whether a system property starts with a given prefix: if it does, two environment
     * variables are tried in order; otherwise a fixed path is used. The result must be an existing
     * directory. The property is expected to be set, because startsWith is called on it directly.
     */
    private File findDefaultDirectory() {
        File file = null;
        if (System.getProperty(messages[39]).startsWith(messages[40])) {
            if (this.environmentVars != null) {
                String dir = this.environmentVars.get(messages[43]);
                if (dir == null) {
                    dir = this.environmentVars.get(messages[41]);
                }
                if (dir != null) {
                    file = new File(dir);
                }
            }
        } else {
            file = new File(messages[42]);
        }
        if (file != null && (!file.exists() || !file.isDirectory())) {
            file = null;
        }
        return file;
    }

    /**
     * Sends every file, with identifying parameters, to the controller in one QueryStringRequest.
     * Missing names are replaced by a default entry before sanitizing, and the account is sent
     * only when non-empty. Any failure, whether a flagged response or a thrown error, becomes an
     * UploadException, which makes the callers schedule or repeat the attempt.
     */
    private Map<String, String> sendUploadRequest(List<File> files, UploadContext uploadContext) throws UploadException {
        int flag = AgentFlags.state;
        ArrayList parameters = new ArrayList();
        parameters.add(new NameValuePair(messages[58], messages[51]));
        parameters.add(new NameValuePair(messages[57], sanitizeValue(this.applicationName != null ? this.applicationName : messages[60])));
        parameters.add(new NameValuePair(messages[59], sanitizeValue(this.tierName != null ? this.tierName : messages[60])));
        parameters.add(new NameValuePair(messages[56], sanitizeValue(this.nodeName != null ? this.nodeName : messages[60])));
        parameters.add(new NameValuePair(messages[52], Long.toString(this.processId)));
        if (!StringUtils.isEmpty(this.accountName)) {
            parameters.add(new NameValuePair(messages[53], sanitizeValue(this.accountName)));
        }
        try {
            QueryStringRequest queryStringRequest = new QueryStringRequest(uploadContext.getControllerHost(), uploadContext.getControllerPort(), uploadContext.getAccessKey(), this.logger, parameters);
            for (File file : files) {
                queryStringRequest.addFile(file);
                if (flag != 0) {
                    break;
                }
            }
            MetricBatch response = queryStringRequest.send();
            if (response.hasError() || response.hasFailed()) {
                String message = String.format(messages[54], new Object[]{response.getErrorMessage()});
                this.logger.error(message);
                throw new UploadException(message, null);
            }
            for (File uploadedFile : files) {
                this.logger.info(String.format(messages[55], new Object[]{uploadedFile}));
                if (flag != 0) {
                    break;
                }
            }
            // The reply body is decoded as UTF-8 and parsed. parseCrashXml logs and swallows its
            // own errors, so an unreadable reply yields an empty map rather than a retry.
            return parseCrashXml(new String(response.getContent(), "UTF-8"));
        } catch (UploadException e) {
            throw e;
        } catch (Throwable t) {
            String message = String.format(messages[54], new Object[]{t.toString()});
            this.logger.error(message);
            throw new UploadException(message, t);
        }
    }

    /**
     * Reads the reply only when exactly one element with the top-level tag exists. Each child with
     * the entry tag adds a name mapped to a value, and the name is prefixed with the parent's
     * directory attribute and the file separator. DOM getAttribute returns an empty string for an
     * absent attribute, so directory stays null only for a non-Element node. Duplicate names keep
     * the last value; after a parse error the entries gathered so far are returned.
     */
    private Map<String, String> parseCrashXml(String xml) {
        int flag = AgentFlags.state;
        HashMap entries = new HashMap();
        try {
            NodeList nodes = XmlUtil.parse(xml).getElementsByTagName(messages[32]);
            String directory = null;
            if (nodes != null && nodes.getLength() == 1) {
                Node node = nodes.item(0);
                if (node instanceof Element) {
                    directory = ((Element) node).getAttribute(messages[33]);
                }
                NodeList childNodes = node.getChildNodes();
                int i = 0;
                while (true) {
                    if (i >= childNodes.getLength()) {
                        break;
                    }
                    Node child = childNodes.item(i);
                    if (child instanceof Element) {
                        Element element = (Element) child;
                        if (element.getNodeName().equals(messages[34])) {
                            String prefix = directory != null ? directory + File.separator : "";
                            String name = prefix + element.getAttribute(messages[30]);
                            String attribute = element.getAttribute(messages[31]);
                            if (!(name == null || attribute == null)) {
                                entries.put(name, attribute);
                            }
                        }
                    }
                    i++;
                    if (flag != 0) {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            this.logger.error(messages[35] + t.toString(), t);
        }
        return entries;
    }

    /**
     * Applies the pairs with literal String.replace in array order, so each later pair sees the
     * output of the earlier ones. The value must be non-null; callers substitute a default first.
     */
    private static String sanitizeValue(String value) {
        int flag = AgentFlags.state;
        String result = value;
        String[][] replacements = valueReplacements;
        int length = replacements.length;
        int i = 0;
        while (i < length) {
            String[] replacement = replacements[i];
            result = result.replace(replacement[0], replacement[1]);
            i++;
            if (flag != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Presetting the record makes resolveCrashReport skip loading it from disk.
     */
    void setPersistenceFile(JVMProcessPersistenceFile persistenceFile) {
        this.persistenceFile = persistenceFile;
    }

    /**
     * Joins the launch arguments with single spaces, so {java, -jar, a.jar} gives "java -jar
     * a.jar", and null arguments give an empty string. Arguments that contain spaces can no longer
     * be told apart afterwards.
     */
    private String joinArgs() {
        int flag = AgentFlags.state;
        StringBuilder sb = new StringBuilder();
        if (this.commandArgs != null) {
            String[] args = this.commandArgs;
            int length = args.length;
            int i = 0;
            while (i < length) {
                String arg = args[i];
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(arg);
                i++;
                if (flag != 0) {
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the text unchanged when it fully matches ipAddressPattern, since String.matches
     * anchors the whole string; otherwise it resolves the name by DNS. If resolution fails, the
     * original name is returned, so the comparison in resolveCrashReport falls back to plain
     * string equality.
     */
    private String resolveHostAddress(String host) {
        String address = host;
        if (!host.matches(this.ipAddressPattern)) {
            try {
                address = InetAddress.getByName(host).getHostAddress();
            } catch (UnknownHostException e) {
                this.logger.warn(String.format(messages[46], new Object[]{e.toString(), host}));
            }
        }
        return address;
    }

    /**
     * File.lastModified returns 0 for a missing file, so such a file counts as recent only when
     * minModifiedTime is 0 or less.
     */
    private boolean isFileRecent(File file) {
        if (file.lastModified() >= this.minModifiedTime) {
            return true;
        }
        this.logger.info(String.format(messages[49], new Object[]{file}));
        return false;
    }

    /**
     * Relaunches the process with the stored arguments, working directory and environment. The
     * environment is cleared first, so the child gets only the stored variables, and none when
     * environmentVars is null. A null working directory makes the child inherit this JVM's.
     * Returns false after logging any failure, including start throwing on an empty command.
     */
    public boolean startProcess() {
        try {
            ProcessBuilder builder = getProcessBuilder();
            ThreadGroup group = getThreadGroup();
            // The builder is shared by every instance, so configuring and starting happen under
            // its lock; this keeps one launch's settings from mixing with another's.
            synchronized (builder) {
                List<String> command = builder.command();
                command.clear();
                if (this.commandArgs != null) {
                    command.addAll(Arrays.asList(this.commandArgs));
                }
                builder.directory(this.workingDirectory != null ? new File(this.workingDirectory) : null);
                Map<String, String> environment = builder.environment();
                environment.clear();
                if (this.environmentVars != null) {
                    environment.putAll(this.environmentVars);
                }
                startProcessMonitor(builder.start(), group);
            }
            return true;
        } catch (Throwable t) {
            this.logger.error(messages[50] + t.toString(), t);
            return false;
        }
    }

    /**
     * One builder for the whole JVM, with stderr merged into stdout so a single stream carries all
     * of the child's output.
     */
    private static synchronized ProcessBuilder getProcessBuilder() {
        if (processBuilder == null) {
            processCommand = new ArrayList<>();
            processBuilder = new ProcessBuilder(processCommand);
            processBuilder.redirectErrorStream(true);
        }
        return processBuilder;
    }

    /**
     * Created on first use as a child of the calling thread's group; later callers get the same
     * group whatever their own group is.
     */
    private static synchronized ThreadGroup getThreadGroup() {
        if (threadGroup == null) {
            threadGroup = new ThreadGroup(Thread.currentThread().getThreadGroup(), messages[2]);
        }
        return threadGroup;
    }

    /**
     * Hands the new process to a ProcessOutputThread named after it in the shared group; the
     * daemon flag keeps that thread from holding the JVM open.
     */
    private void startProcessMonitor(Process process, ThreadGroup group) {
        Thread processOutputThread = new ProcessOutputThread(this, group, String.format(messages[7], new Object[]{process}), process);
        processOutputThread.setDaemon(true);
        processOutputThread.start();
    }

    /**
     * Returns the argument's chars, XORing the single char when the string has length one; other
     * lengths pass through unchanged. toCharArray returns a fresh array, so the change touches no
     * shared data.
     */
    private static char[] toScrambledChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ '>');
        }
        return charArray;
    }

    /**
     * XORs each char in place with a key chosen by its position modulo 5, then interns the result
     * so equal strings share one instance.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        int i = 0;
        while (length > i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
