/*
 * Serves log-tail transient operations. Each LOGS_TAIL_LOG operation lists files with a regex
 * filter, and processOperation reconciles the tailers map against that list. Requested files get a
 * LogTailer, tailers that already exist only get a new filter, and tailers for files no longer
 * requested are stopped. getResults collects the buffered output of every tailer plus the per-path
 * errors into one TransientEventData tagged with the latest operation. The tailers lock guards
 * both maps. currentOperation defines the session, the active state and the result identity.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.OperationCallback;
import com.fenvetra.ee.agent.commonservices.TransientOperationHandler;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.OPERATIONS;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.SESSION_TYPE;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeParametersFileNameAndRegex;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeResult;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.events.TransientOperation;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogTailTransientService implements TransientOperationHandler {
    private static final Logger LOG;
    private final Scheduler scheduler;

    /**
     * It is read without the tailers lock by getResults, isActive and getSessionId, so volatile
     * makes the latest operation visible across threads.
     */
    private volatile TransientOperation currentOperation;
    /**
     * Keyed by File, whose equality compares the abstract path. This means "a.log" and "./a.log"
     * would get separate tailers.
     */
    private final Map<File, LogTailer> tailers = new HashMap<File, LogTailer>();

    // errors per file path, reported on the next getResults() call
    private final Map<String, String> errors = new HashMap<String, String>();

    /**
     * Message fragments joined with paths and exception text in resolveFile and in the debug log
     * line.
     */
    private static final String[] strings = {
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(""))
    };

    static {
        LOG = Logger.getLogger(fromXorChars(toXorChars("")));
    }

    /**
     * Returns null after recording an error when the path is missing or names a directory. For
     * example, "/var/log" gives null plus an error entry for "/var/log". Exceptions thrown while
     * building or checking the File, such as a null path, are caught and recorded in the same way.
     */
    private File resolveFile(String s) {
        try {
            File f = new File(s);
            //check if file exists
            if (!f.exists() || f.isDirectory()) {
                recordError(s, strings[3] + s + strings[2]);
                return null;
            } else {
                return f;
            }

        } catch (Exception e) {
            recordError(s, strings[0] + e.getMessage() + strings[1] + s);
            return null;
        }
    }

    /**
     * Every call logs a warning, but only the first message per path is kept until getResults
     * reports and clears it. It is called only from processOperation, under the tailers lock that
     * also guards errors in getResults.
     */
    private void recordError(String s, String s1) {
        LOG.warn(s1);
        if (!errors.containsKey(s)) {
            errors.put(s, s1);
        }
    }

    public LogTailTransientService(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public SESSION_TYPE getSessionType() {
        return SESSION_TYPE.LOGS;
    }

    /**
     * Example: with tailers for a and b, a request for b and c updates b's regex, creates a tailer
     * for c, then stops and removes a. tailableFiles collects every resolved file in this request,
     * and the cleanup loop uses it.
     */
    private void processOperation(TransientOperation op) {
boolean x = RuntimeFlags.flagZf;

        ITransientOperationParameters[] params = op.getNvpList();
        Set<File> tailableFiles = new HashSet<File>();

        synchronized (tailers) {
            tail:
            for (ITransientOperationParameters p : params) {
                if (p instanceof TailLogsOnNodeParameters || x) {
                    TailLogsOnNodeParameters tp = (TailLogsOnNodeParameters) p;
                    for (TailLogsOnNodeParametersFileNameAndRegex tok : tp.getLogFilesToTail()) {
                        String path = tok.getFullFileNameWithPath();

                        // check if file is errored, continue if error set
                        File file = resolveFile(path);
                        // An unresolvable file is never added to tailableFiles, so any tailer it
                        // already had is stopped in the cleanup below. Its error surfaces through
                        // getResults.
                        if (file == null && !x) {
                            continue;
                        }
                        tailableFiles.add(file);

                        String regex = tok.getRegex();

                        //see if we have an active log tailer
                        LogTailer tailer = tailers.get(file);
                        // The existing tailer keeps its read offset and buffered lines; only its
                        // filter changes.
                        if (tailer != null) {
                            //update filter
                            tailer.setRegex(regex);
                            if (!x)
                                continue;
                        }

                        //no active tailer
                        tailer = new LogTailer(path, regex, scheduler);
                        tailers.put(file, tailer);
                        if (x) {
                            break tail;
                        }

                    } /* tok loop */
                }
                if (x) {
                    break;
                }

            } /* params loop */

            //Cancel any tailers not in current operation
            Iterator<Map.Entry<File, LogTailer>> it = tailers.entrySet().iterator();
            // Removal goes through the iterator because removing from the map during a for-each
            // over entrySet would throw ConcurrentModificationException.
            while (it.hasNext()) {
                Map.Entry<File, LogTailer> e = it.next();
                File f = e.getKey();
                if (!tailableFiles.contains(f)) {
                    LogTailer t = e.getValue();
                    if (t != null) {
                        // stop cancels the tailer's schedule and clears its buffer before the
                        // entry is dropped.
                        t.stop();
                    }
                    it.remove();
                }
                if (x) {
                    break;
                }
            }

        } /* sync */

    }

    @Override
    public TransientEventData handleOperation(TransientOperation operation) {
        if (operation.getOperation().equals(OPERATIONS.LOGS_TAIL_LOG.name())) {
            this.currentOperation = operation;
            processOperation(operation);
        }
        return null;
    }

    @Override
    public Set<TransientEventData> handleOperations(Set<TransientOperation> operationSet) {
    boolean x = RuntimeFlags.flagZf;

        if (operationSet == null || operationSet.isEmpty()) {
            return null;
        }

        Set<TransientEventData> result = new HashSet<TransientEventData>();
        for (TransientOperation op : operationSet) {
            TransientEventData r = handleOperation(op);
            if (r != null) {
                result.add(r);
                if (!x) {
                    continue;
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[4] + currentOperation);
            }
            if (x) {
                break;
            }
        } /* op loop */

        return result;
    }

    /**
     * Schedules the given operations to be handled later.
     */
    @Override
    public void scheduleOperations(Set<TransientOperation> operations, final OperationCallback callback) {
        // Does nothing for null or empty input.
        if (operations == null || operations.size() == 0) {
            return;
        }

        // No copy is made: the scheduled task receives the caller's own set.
        final Set<TransientOperation> opsNotProcessed = operations;

        // One-shot run of ScheduledOperationsTask with the callback, one second from now.
        scheduler.schedule(new ScheduledOperationsTask(
                this, opsNotProcessed, callback
        ),
        1L, AgentTimeUnit.SECONDS
    );
    }

    @Override
    public void scheduleOperation(TransientOperation operation, OperationCallback callback) {
        // Wraps the single operation in a new set so it goes through the same one-second
        // scheduling path.
        Set<TransientOperation> operations = new HashSet<TransientOperation>();
        operations.add(operation);
        scheduleOperations(operations, callback);
    }

    @Override
    public void onSessionChanged(String sessionId) {
    }

    @Override
    public void onSessionStop(String sessionId) {
boolean x = RuntimeFlags.flagZf;

        // Stops for other sessions, or before any operation, are ignored.
        if (currentOperation == null || !currentOperation.getSessionId().equals(sessionId)) {
            return;
        }

        synchronized (tailers) {
            for (Map.Entry<File, LogTailer> e : tailers.entrySet()) {
                LogTailer t = e.getValue();
                if (t != null) {
                    t.stop();
                }
                if (x) {
                    break;
                }
            } /* for */

            // currentOperation is left set, so isActive stays true and getResults keeps reporting
            // this operation, now without tailers.
            tailers.clear();
        } /* sync */

    }

    @Override
    public String getSessionId() {
        return (currentOperation != null) ? currentOperation.getSessionId() : null;
    }

    @Override
    public boolean isActive() {
        return currentOperation != null;
    }

    @Override
    public List<TransientEventData> getResults() {
boolean x = RuntimeFlags.flagZf;

        if (currentOperation == null) {
            return null;
        }

        TransientEventData transientEventData = new TransientEventData();
        transientEventData.setOperation(currentOperation.getOperation());
        transientEventData.setOpId(currentOperation.getOpId());
        transientEventData.setSessionId(currentOperation.getSessionId());
        transientEventData.setSessionType(currentOperation.getSessionType());

        List<ITransientOperationResult> result = new LinkedList<ITransientOperationResult>();
        synchronized (tailers) {
            for (Map.Entry<File, LogTailer> e : tailers.entrySet()) {
                LogTailer tailer = e.getValue();
                if (tailer != null) {
                    TailLogsOnNodeResult nextLine = tailer.buildResult();
                    if (nextLine != null) {
                        result.add(nextLine);
                    }
                }
                if (x) {
                    break;
                }
            } /* for */

            for (Map.Entry<String, String> e : errors.entrySet()) {
                TailLogsOnNodeResult nextLine = new TailLogsOnNodeResult();
                nextLine.setLogFileName(e.getKey());
                nextLine.setErrorMessage(e.getValue());
                result.add(nextLine);
                if (x) {
                    break;
                }
            } /* for */

            // Clearing here means each recorded error is reported once; a path can record a new
            // error on a later request.
            errors.clear();
        } /* sync */

        transientEventData.setData(result.toArray(new ITransientOperationResult[result.size()]));

        // Arrays.asList gives a fixed-size list, so callers cannot add or remove elements.
        List<TransientEventData> transientEventDataList = Arrays.asList(transientEventData);
        return transientEventDataList;
    }

    /**
     * Flips a one-character input with 0x19; longer inputs pass through unchanged.
     */
    private static char[] toXorChars(final String input) {
        char[] out = input.toCharArray();
        if (out.length == 1) out[0] ^= 0x19;
        return out;
    }

    /**
     * XORs each char in place with a repeating five-entry key, then interns the result.
     */
    private static String fromXorChars(final char[] input) {
        for (int i = 0; i < input.length; ++i) {
            input[i] ^= (char) (new int[]{76, 85, 105, 115, 25})[i % 5];
        }
        return new String(input).intern();
    }
}
