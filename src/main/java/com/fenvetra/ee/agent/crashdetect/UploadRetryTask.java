/*
 * Captures one report's files and data. When a scheduler runs it, it hands them all unchanged to
 * the uploader's retryUpload.
 */
package com.fenvetra.ee.agent.crashdetect;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Tries the upload of a crash report's files again.
 */
class UploadRetryTask implements Runnable {

    private final CrashReportUploader uploader;

    private final UploadContext context;

    private final List<File> files;

    private final Map<String, String> properties;

    private final String path;

    private final long timestamp;

    UploadRetryTask(CrashReportUploader uploader, UploadContext context, List<File> files,
                    Map<String, String> properties, String path, long timestamp) {
        this.uploader = uploader;
        this.context = context;
        this.files = files;
        this.properties = properties;
        this.path = path;
        this.timestamp = timestamp;
    }

    public void run() {
        // Every run repeats the same arguments, so a task scheduled more than once retries the
        // same files each time.
        uploader.retryUpload(context, files, properties, path, timestamp);
    }
}
