/*
 * Parameters for tailing logs: an array of files, each with a regex, returned as the stored array.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

public class TailLogsOnNodeParameters implements ITransientOperationParameters {
    private TailLogsOnNodeParametersFileNameAndRegex[] logFilesToTail;

    public TailLogsOnNodeParametersFileNameAndRegex[] getLogFilesToTail() {
        return logFilesToTail;
    }

}
