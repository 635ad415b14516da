/*
 * Result of tailing one log file: its name, the log data and an error message, each set through
 * its own setter, with no getters in this class.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

public class TailLogsOnNodeResult implements ITransientOperationResult {
    private String logFileName;
    private String errorMessage;
    private String logData;

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setLogData(String logData) {
        this.logData = logData;
    }

}
