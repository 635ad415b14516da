/*
 * Reads the process's standard output line by line and logs each line prefixed with the thread
 * name. Once the stream ends, it logs the exit code. The thread runs in the caller's thread group
 * under the caller's name.
 */
package com.fenvetra.ee.agent.crashdetect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Copies the output of a restarted process to the agent log until the process ends.
 */
class ProcessOutputThread extends Thread {

    private final CrashReportUploader uploader;

    private final Process process;

    ProcessOutputThread(CrashReportUploader uploader, ThreadGroup group, String name, Process process) {
        super(group, name);
        this.uploader = uploader;
        this.process = process;
    }

    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                uploader.logger.info(getName() + ": " + line);
            }
            // waitFor is reached only after the output stream has closed. An interrupt restores
            // the flag and skips the exit-code log.
            uploader.logger.info(getName() + " ended with exit code " + process.waitFor());
        } catch (IOException e) {
            uploader.logger.warn(getName() + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
