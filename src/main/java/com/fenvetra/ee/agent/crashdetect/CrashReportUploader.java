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

public class CrashReportUploader {
    private static final String[] messages;
    private static final String timeoutProperty;
    private static final long defaultTimeoutMillis = 5000L;
    private static final String primaryFileNamePattern;
    private static final String secondaryFileNamePattern;
    private static final String dumpArgPrefix;
    private static final String pathArgPrefix;
    private static final String delayProperty;
    private static final String pathOverrideKey;
    private static final String[] fileNamePatterns;
    static long startupDelayMillis;
    private static final int[] placeholderIndex;
    static final BoundedCounter failureCounter;
    private static final int MAX_FAILURES = 5;
    private static final int MAX_RETRIES = 60;
    private static final String[][] pathPlaceholders;
    private static String[][] valueReplacements;
    static long fileSearchTimeoutMillis;
    private final long minModifiedTime;
    private final long processId;
    private String workingDirectory;
    private final String persistenceDir;
    private final String[] commandArgs;
    private final String ipAddressPattern;
    private Map<String, String> environmentVars;
    final AgentLogger logger;
    private ScheduledTask scheduledTask;
    private volatile int retryCount;
    private String applicationName;
    private String tierName;
    private String nodeName;
    private JVMProcessPersistenceFile persistenceFile;
    private String accountName;
    private static ThreadGroup threadGroup;
    private static ProcessBuilder processBuilder;
    private static List<String> processCommand;

    static {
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

    public boolean uploadCrashData(UploadContext uploadContext) {
        boolean found = false;
        this.logger.info(String.format(messages[6], Long.valueOf(this.processId)));
        CrashReport resolveCrashReport = resolveCrashReport(uploadContext.getControllerHost(), uploadContext.getAccountName(), uploadContext.getNodeName());
        if (resolveCrashReport != null && !resolveCrashReport.getFiles().isEmpty()) {
            boolean submitNow = true;
            Map map = null;
            if (resolveCrashReport.getParser() != null) {
                try {
                    map = uploadFiles(resolveCrashReport.getFiles(), resolveCrashReport.getProperties(), uploadContext);
                } catch (UploadException e) {
                    scheduleUpload(uploadContext, resolveCrashReport.getFiles(), resolveCrashReport.getProperties(), resolveCrashReport.getPath(), resolveCrashReport.getTimestamp());
                    submitNow = false;
                }
            }
            if (submitNow) {
                sendReport(uploadContext, resolveCrashReport.getProperties(), map, resolveCrashReport.getPath(), resolveCrashReport.getTimestamp());
                this.logger.info(messages[5]);
            }
            found = true;
        }
        return found;
    }

    public CrashReport findCrashReport(String controllerHost, String account, String node) {
        this.logger.info(String.format(messages[6], Long.valueOf(this.processId)));
        CrashReport resolveCrashReport = resolveCrashReport(controllerHost, account, node);
        if (resolveCrashReport == null || resolveCrashReport.getFiles().isEmpty()) {
            return null;
        }
        return resolveCrashReport;
    }

    private CrashReport resolveCrashReport(String controllerHost, String account, String node) {
        int flag = AgentFlags.state;
        long timestamp = 0;
        String path = null;
        if (!(this.persistenceDir == null || this.nodeName == null)) {
            if (this.persistenceFile == null) {
                this.persistenceFile = JVMProcessPersistenceFile.load(this.persistenceDir, this.nodeName, this.logger);
            }
            if (this.persistenceFile != null) {
                if (this.persistenceFile.getProcessId() != this.processId) {
                    this.logger.info(String.format(messages[22], new Object[]{this.persistenceFile}));
                    return null;
                }
                if (this.environmentVars == null) {
                    this.environmentVars = this.persistenceFile.getEnvironment();
                }
                String savedWorkingDirectory = this.persistenceFile.getWorkingDirectory();
                if (savedWorkingDirectory != null && !savedWorkingDirectory.equals(this.workingDirectory)) {
                    this.logger.info(String.format(messages[13], new Object[]{savedWorkingDirectory, Long.valueOf(this.processId), this.workingDirectory != null ? this.workingDirectory : messages[28]}));
                    this.workingDirectory = savedWorkingDirectory;
                }
                String savedHost = this.persistenceFile.getControllerHost();
                this.accountName = this.persistenceFile.getAccountName();
                if ((savedHost != null && !resolveHostAddress(savedHost).equals(resolveHostAddress(controllerHost))) || (this.accountName != null && !this.accountName.equals(account))) {
                    this.logger.info(String.format(messages[17], new Object[]{this.persistenceFile}));
                    return null;
                }
                String savedNode = this.persistenceFile.getNodeIdentifier();
                if (savedNode != null && node != null && !savedNode.equals(node)) {
                    this.logger.info(String.format(messages[24], new Object[]{this.persistenceFile, node}));
                    return null;
                }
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
        HashMap hashMap = new HashMap();
        ArrayList arrayList = new ArrayList();
        File findCrashFile = findCrashFile();
        if (findCrashFile != null) {
            this.logger.info(String.format(messages[14], new Object[]{findCrashFile}));
            if (isFileRecent(findCrashFile)) {
                crashParser = new DirectCrashParser(findCrashFile, this.logger);
                if (!crashParser.matchesProcess(this.processId)) {
                    this.logger.info(String.format(messages[27], new Object[]{findCrashFile, Long.valueOf(this.processId)}));
                    if (flag != 0) {
                        arrayList.add(findCrashFile);
                    }
                } else {
                    arrayList.add(findCrashFile);
                }
            }
        }
        if (arrayList.isEmpty()) {
            File findPatternFile = findPatternFile();
            if (findPatternFile != null) {
                this.logger.info(String.format(messages[23], new Object[]{findPatternFile}));
                if (isFileRecent(findPatternFile)) {
                    crashParser = new PatternCrashParser(findPatternFile, this.logger);
                    if (!crashParser.matchesProcess(this.processId)) {
                        this.logger.info(String.format(messages[12], new Object[]{findPatternFile, Long.valueOf(this.processId)}));
                        if (flag != 0) {
                            arrayList.add(findPatternFile);
                        }
                    } else {
                        arrayList.add(findPatternFile);
                    }
                }
            }
            if (arrayList.isEmpty()) {
                File findFallbackFile = findFallbackFile();
                if (findFallbackFile != null) {
                    this.logger.info(String.format(messages[9], new Object[]{findFallbackFile}));
                    if (isFileRecent(findFallbackFile)) {
                        crashParser = new FallbackCrashParser(findFallbackFile, this.logger);
                        if (!crashParser.matchesProcess(this.processId)) {
                            this.logger.info(String.format(messages[12], new Object[]{findFallbackFile, Long.valueOf(this.processId)}));
                            if (flag != 0) {
                                arrayList.add(findFallbackFile);
                            }
                        } else {
                            arrayList.add(findFallbackFile);
                        }
                    }
                }
            }
        }
        if (!arrayList.isEmpty() && crashParser != null) {
            String processName = crashParser.getProcessName();
            if (processName != null) {
                hashMap.put(messages[15], processName);
            }
            long crashTime = crashParser.getCrashTime();
            if (crashTime > 0) {
                hashMap.put(messages[21], new Date(crashTime).toString());
            }
            hashMap.put(messages[18], Long.toString(this.processId));
            if (this.applicationName != null) {
                hashMap.put(messages[16], this.applicationName);
            }
            if (this.tierName != null) {
                hashMap.put(messages[10], this.tierName);
            }
            if (this.nodeName != null) {
                hashMap.put(messages[19], this.nodeName);
            }
            hashMap.put(messages[20], joinArgs());
            try {
                hashMap.put(messages[11], InetAddress.getLocalHost().getHostAddress());
                hashMap.put(messages[26], SystemProperties.getHostName());
            } catch (UnknownHostException e) {
                this.logger.warn(messages[8] + e.toString(), e);
            }
        }
        return new CrashReport(timestamp, path, hashMap, crashParser, arrayList);
    }

    private void sendReport(UploadContext uploadContext, Map<String, String> map, Map<String, String> map2, String path, long timestamp) {
        uploadContext.submitReport(this, map, map2, path, timestamp);
        this.logger.info(messages[47]);
    }

    private Map<String, String> uploadFiles(List<File> list, Map<String, String> map, UploadContext uploadContext) throws UploadException {
        int flag = AgentFlags.state;
        Map<String, String> sendUploadRequest = sendUploadRequest(list, uploadContext);
        int i = 0;
        for (String name : sendUploadRequest.keySet()) {
            map.put(messages[38] + Integer.toString(i++), name);
            if (flag != 0) {
                break;
            }
        }
        return sendUploadRequest;
    }

    private void scheduleUpload(UploadContext uploadContext, List<File> list, Map<String, String> map, String path, long timestamp) {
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
            this.scheduledTask = scheduler.schedule(new UploadRetryTask(this, uploadContext, list, map, path, timestamp), 60L, 60L, AgentTimeUnit.SECONDS);
            if (flag == 0) {
                return;
            }
        }
        failureCounter.decrement();
        this.logger.warn(String.format(messages[37], new Object[]{Long.valueOf(this.processId)}));
    }

    void retryUpload(UploadContext uploadContext, List<File> list, Map<String, String> map, String path, long timestamp) {
        boolean finished = true;
        Map<String, String> uploaded = null;
        removeMissingFiles(list);
        attempt:
        {
            if (list.size() > 0) {
                try {
                    uploaded = uploadFiles(list, map, uploadContext);
                } catch (UploadException e) {
                    if (++this.retryCount >= 60) {
                        this.logger.warn(String.format(messages[4], new Object[]{Long.valueOf(this.processId)}));
                        // Out of retries: submit the report without the upload result.
                        if (AgentFlags.state == 0) {
                            break attempt;
                        }
                    }
                    finished = false;
                    if (this.logger.isDebugEnabled()) {
                        this.logger.debug(String.format(messages[3], new Object[]{Long.valueOf(this.processId)}), e);
                    }
                }
            }
        }
        if (finished) {
            sendReport(uploadContext, map, uploaded, path, timestamp);
            this.scheduledTask.cancel(false);
            this.scheduledTask = null;
            failureCounter.decrement();
        }
    }

    private void removeMissingFiles(List<File> list) {
        int flag = AgentFlags.state;
        Iterator<File> it = list.iterator();
        while (it.hasNext()) {
            File next = it.next();
            if (!next.exists()) {
                this.logger.warn(String.format(messages[0], new Object[]{next}));
                it.remove();
            }
            if (flag != 0) {
                return;
            }
        }
    }

    private File findCrashFile() {
        String findDumpArg = findDumpArg();
        File file = null;
        if (findDumpArg != null) {
            file = resolvePath(findDumpArg);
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

    private File resolvePath(String path) {
        int flag = AgentFlags.state;
        String[][] replacements = new String[pathPlaceholders.length][pathPlaceholders[0].length];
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

    private File findDefaultCrashFile() {
        File file = null;
        String format = String.format(messages[44], new Object[]{Long.valueOf(this.processId)});
        if (this.workingDirectory != null) {
            file = findSingleFile(new File(this.workingDirectory), format);
        }
        if (file == null) {
            File findDefaultDirectory = findDefaultDirectory();
            if (findDefaultDirectory != null) {
                file = findSingleFile(findDefaultDirectory, format);
            }
        }
        if (file == null) {
            String property = System.getProperty(messages[45]);
            if (property != null) {
                return findSingleFile(new File(property), format);
            }
        }
        return file;
    }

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
            String findPathArg = findPathArg();
            if (findPathArg != null) {
                file = findNewestFile(new File(findPathArg), patterns);
            } else if (this.workingDirectory != null) {
                file = findNewestFile(new File(this.workingDirectory), patterns);
            }
        }
        return file;
    }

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

    private File findNewestFile(File file, String[] patterns) {
        File[] findFilesWithTimeout;
        File newest = null;
        if (file != null && file.isDirectory() && (findFilesWithTimeout = findFilesWithTimeout(file, patterns)) != null && findFilesWithTimeout.length > 0) {
            if (findFilesWithTimeout == null || findFilesWithTimeout.length != 1) {
                Arrays.sort(findFilesWithTimeout);
                newest = findFilesWithTimeout[findFilesWithTimeout.length - 1];
            } else {
                newest = findFilesWithTimeout[0];
            }
        }
        return newest;
    }

    private File findFallbackFile() {
        File file = null;
        String format = String.format(messages[29], new Object[]{Long.valueOf(this.processId)});
        String pathOverride = getPathOverride();
        if (pathOverride != null) {
            file = new File(new File(pathOverride), format);
            if (!file.exists()) {
                file = null;
            }
        }
        if (file == null && this.workingDirectory != null) {
            file = new File(new File(this.workingDirectory), format);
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

    private File[] findFilesWithTimeout(File file, String[] patterns) {
        int flag = AgentFlags.state;
        File[] fileArr = null;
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
            fileArr = fileSearchThread.getFiles();
        } catch (InterruptedException e) {
            this.logger.error(e.toString(), e);
        }
        return fileArr;
    }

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

    private Map<String, String> sendUploadRequest(List<File> list, UploadContext uploadContext) throws UploadException {
        int flag = AgentFlags.state;
        ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair(messages[58], messages[51]));
        arrayList.add(new NameValuePair(messages[57], sanitizeValue(this.applicationName != null ? this.applicationName : messages[60])));
        arrayList.add(new NameValuePair(messages[59], sanitizeValue(this.tierName != null ? this.tierName : messages[60])));
        arrayList.add(new NameValuePair(messages[56], sanitizeValue(this.nodeName != null ? this.nodeName : messages[60])));
        arrayList.add(new NameValuePair(messages[52], Long.toString(this.processId)));
        if (!StringUtils.isEmpty(this.accountName)) {
            arrayList.add(new NameValuePair(messages[53], sanitizeValue(this.accountName)));
        }
        try {
            QueryStringRequest queryStringRequest = new QueryStringRequest(uploadContext.getControllerHost(), uploadContext.getControllerPort(), uploadContext.getAccessKey(), this.logger, arrayList);
            for (File file : list) {
                queryStringRequest.addFile(file);
                if (flag != 0) {
                    break;
                }
            }
            MetricBatch response = queryStringRequest.send();
            if (response.hasError() || response.hasFailed()) {
                String format = String.format(messages[54], new Object[]{response.getErrorMessage()});
                this.logger.error(format);
                throw new UploadException(format, null);
            }
            for (File uploadedFile : list) {
                this.logger.info(String.format(messages[55], new Object[]{uploadedFile}));
                if (flag != 0) {
                    break;
                }
            }
            return parseCrashXml(new String(response.getContent(), "UTF-8"));
        } catch (UploadException e) {
            throw e;
        } catch (Throwable th) {
            String format2 = String.format(messages[54], new Object[]{th.toString()});
            this.logger.error(format2);
            throw new UploadException(format2, th);
        }
    }

    private Map<String, String> parseCrashXml(String xml) {
        int flag = AgentFlags.state;
        HashMap hashMap = new HashMap();
        try {
            NodeList elementsByTagName = XmlUtil.parse(xml).getElementsByTagName(messages[32]);
            String directory = null;
            if (elementsByTagName != null && elementsByTagName.getLength() == 1) {
                Node item = elementsByTagName.item(0);
                if (item instanceof Element) {
                    directory = ((Element) item).getAttribute(messages[33]);
                }
                NodeList childNodes = item.getChildNodes();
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
                                hashMap.put(name, attribute);
                            }
                        }
                    }
                    i++;
                    if (flag != 0) {
                        break;
                    }
                }
            }
        } catch (Throwable th) {
            this.logger.error(messages[35] + th.toString(), th);
        }
        return hashMap;
    }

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

    void setPersistenceFile(JVMProcessPersistenceFile jvmProcessPersistenceFile) {
        this.persistenceFile = jvmProcessPersistenceFile;
    }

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

    private boolean isFileRecent(File file) {
        if (file.lastModified() >= this.minModifiedTime) {
            return true;
        }
        this.logger.info(String.format(messages[49], new Object[]{file}));
        return false;
    }

    public boolean startProcess() {
        try {
            ProcessBuilder processBuilder2 = getProcessBuilder();
            ThreadGroup threadGroup2 = getThreadGroup();
            synchronized (processBuilder2) {
                List<String> command = processBuilder2.command();
                command.clear();
                if (this.commandArgs != null) {
                    command.addAll(Arrays.asList(this.commandArgs));
                }
                processBuilder2.directory(this.workingDirectory != null ? new File(this.workingDirectory) : null);
                Map<String, String> environment = processBuilder2.environment();
                environment.clear();
                if (this.environmentVars != null) {
                    environment.putAll(this.environmentVars);
                }
                startProcessMonitor(processBuilder2.start(), threadGroup2);
            }
            return true;
        } catch (Throwable th) {
            this.logger.error(messages[50] + th.toString(), th);
            return false;
        }
    }

    private static synchronized ProcessBuilder getProcessBuilder() {
        if (processBuilder == null) {
            processCommand = new ArrayList<>();
            processBuilder = new ProcessBuilder(processCommand);
            processBuilder.redirectErrorStream(true);
        }
        return processBuilder;
    }

    private static synchronized ThreadGroup getThreadGroup() {
        if (threadGroup == null) {
            threadGroup = new ThreadGroup(Thread.currentThread().getThreadGroup(), messages[2]);
        }
        return threadGroup;
    }

    private void startProcessMonitor(Process process, ThreadGroup threadGroup2) {
        Thread processOutputThread = new ProcessOutputThread(this, threadGroup2, String.format(messages[7], new Object[]{process}), process);
        processOutputThread.setDaemon(true);
        processOutputThread.start();
    }

    private static char[] toScrambledChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ '>');
        }
        return charArray;
    }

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
