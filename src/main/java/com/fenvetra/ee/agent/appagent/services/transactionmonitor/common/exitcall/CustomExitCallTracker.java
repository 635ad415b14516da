/*
 * Tracks one exit call whose start and end come from explicit calls on this object. A caller
 * builds the tracker around a method environment. It then calls getCorrelationHeader to begin the
 * exit call and read the header that onMethodEnter stores, and later calls setError once to end
 * the call with a success or failure result. hasThrownException and getErrorDetails pass that
 * result to the base class from the fields setError fills. The sync flag picks CUSTOM or
 * CUSTOM_ASYNC, which also marks the header as async.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ExitCallException;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class CustomExitCallTracker extends AbstractExitCallInterceptor2 {

    private static Logger log = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * Environment passed to both the begin and end steps; setError borrows its thrown-exception
     * slot while the end step runs.
     */
    private final MethodExecutionEnvironment environment;

    private final Map<String, String> properties;
    private final String detail;
    private String errorMessage;
    private boolean failed;
    /**
     * Correlation header written by onMethodEnter; it stays null until the begin step reaches that
     * hook, and getCorrelationHeader returns it either way.
     */
    private String detailString = null;
    private final TransactionExitPointType exitPointType;

    /**
     * Fragments for log and text output: index 3 prefixes the debug line in getCorrelationHeader,
     * and indexes 0 to 2 are the pieces toString joins.
     */
    private static final String[] encodedStrings = new String[] { xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };

    private static final String name = xorDecode(toXorChars(""));
    private static final String description = xorDecode(toXorChars(""));


    public CustomExitCallTracker(MethodExecutionEnvironment env, Map<String, String> properties, String detail, boolean sync) {
        this.properties = properties;
        this.detail = detail;
        this.environment = env;
        exitPointType = sync ? TransactionExitPointType.CUSTOM : TransactionExitPointType.CUSTOM_ASYNC;
    }

    /**
     * Call this before setError; each call runs the begin step again rather than reusing an
     * earlier header.
     */
    public String getCorrelationHeader() {
        // starting the exit call computes the correlation header
        super.onMethodBegin(environment);

        if (log.isDebugEnabled()) log.debug(encodedStrings[3] + detailString + "");
        return detailString;
    }

    /**
     * The flag and message are stored before onMethodEnd so the overrides below report them. When
     * error is true, an ExitCallException carrying the message sits on the environment during the
     * end step. The environment's previous exception, possibly null, is put back afterwards, so
     * the caller's own exception state is unchanged.
     */
    public void setError(boolean error, String errorMessage) {
        failed = error;
        this.errorMessage = errorMessage;

        Throwable orig = environment.getThrownException();
        if (error) {
            environment.setThrownException(new ExitCallException(errorMessage));
        }
        onMethodEnd(environment);
        environment.setThrownException(orig);
    }

    /**
     * Failure is read from setError's flag, not from the environment, so passing false reports
     * success even if the environment holds an exception.
     */
    @Override
    protected boolean hasThrownException(MethodExecutionEnvironment env) {
        return failed;
    }

    /**
     * Ignores the inner error info and returns the message last passed to setError, which may be
     * null.
     */
    @Override
    protected String getErrorDetails(ErrorInfo innerErrorInfo) {
        return errorMessage;
    }

    @Override
    protected boolean isEnabledForTransaction() {
        return true;
    }

    @Override
    protected boolean isExitCallTracked() {
        return true;
    }

    /**
     * Builds a new StaticExitCallDetector on each call from the environment and from the
     * constructor's properties, detail and exit type; the snapshot context is not used.
     */
    @Override
    protected ExitCall resolveExitCall(MethodExecutionEnvironment env, TransactionSnapshotContext context) {

        return new StaticExitCallDetector(env, properties, detail, exitPointType);
    }

    @Override
    protected boolean isEntryPointEnabled() {
        return true;
    }

    /**
     * Without a parent transaction the header is the empty correlation header. Otherwise it is
     * built from the parent's business transaction id and request GUID, an async flag that is true
     * only for CUSTOM_ASYNC, and whether that business transaction has correlation enabled.
     */
    @Override
    protected void onMethodEnter(MethodExecutionEnvironment env, TransactionContext2 parentContext) {
        detailString = parentContext != null ? ExitCallCorrelator.buildCorrelationHeader(parentContext, getExitPointType(), parentContext.getBusinessTransaction().getId(), parentContext.getRequestGuid(), exitPointType == TransactionExitPointType.CUSTOM_ASYNC, parentContext.getBusinessTransaction().isCorrelationEnabled()) : ExitCallCorrelator.emptyCorrelationHeader();
    }

    /**
     * The snapshot gets the plain detail passed to the constructor, not the correlation header
     * held in detailString.
     */
    @Override
    protected void onExitCallEnd(MethodExecutionEnvironment env, SnapshotExitCall exitCall) {
        exitCall.setDetailString(detail);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    @Override
    protected String getExitPointName() {
        return detail;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Joins a prefix, the detail and the exit type, each value followed by a single quote, and
     * closes the text with a bracket.
     */
    @Override
    public String toString() {
        boolean flag = RuntimeFlags.toggleGuard;
        StringBuilder buf = new StringBuilder();
        buf.append(encodedStrings[0]);
        buf.append(encodedStrings[2]).append(detail).append('\'');
        buf.append(encodedStrings[1]).append(exitPointType).append('\'');
        buf.append(']');
        String result = buf.toString();
        if (flag) RuntimeFlags.toggleState = !RuntimeFlags.toggleState;
        return result;
    }

    /**
     * Only a one-character input is changed here, by XOR with 77; longer input passes through
     * unchanged to xorDecode.
     */
    private static char[] toXorChars(String xorString) {
        char[] chars = xorString.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 77;
        }
        return chars;
    }
    /**
     * Decodes in place: the key is chosen by index modulo five, the array is overwritten, and the
     * result is interned.
     */
    private static String xorDecode(char[] base) {
        for (int index = 0, length = base.length; length > index; index++) {
            char xorKey;
            switch (index % 5) {
                case 0:
                    xorKey = 26;
                    break;
                case 1:
                    xorKey = 10;
                    break;
                case 2:
                    xorKey = 73;
                    break;
                case 3:
                    xorKey = 43;
                    break;
                default:
                    xorKey = 77;
                    break;
            }
            base[index] = (char) (base[index] ^ xorKey);
        }
        return new String(base).intern();
    }
}
