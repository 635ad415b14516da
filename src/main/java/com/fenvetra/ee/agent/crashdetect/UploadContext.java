/*
 * Supplies the controller address and account data for uploads, an optional scheduler for retries,
 * and the callback that receives the finished report, with or without uploaded files.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Map;

/**
 * Where crash reports go: the controller to upload crash files to, and who submits the report.
 */
public interface UploadContext {

    String getControllerHost();

    int getControllerPort();

    String getAccessKey();

    String getAccountName();

    String getNodeName();

    /** Schedules upload retries; null for no retries. */
    Scheduler getScheduler();

    /**
     * @param properties what is known of the crashed process
     * @param uploadedFiles the names the controller gave the uploaded files, or null when nothing was uploaded
     */
    void submitReport(CrashReportUploader uploader, Map<String, String> properties, Map<String, String> uploadedFiles,
                      String path, long timestamp);
}
