/*
 * Captures an argument of an intercepted call on method entry and records a correlation header
 * against that argument object in ExitCallNameCache. ExitCallMatcher.findRule picks the rule for
 * the call, and the rule's property gives the argument position. When onMethodBegin does the
 * capture it passes no transaction context, so the header comes from
 * ExitCallCorrelator.emptyCorrelationHeader(). The name, description, log messages and logger name
 * are built once in the static initializer through toChars and decode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AsyncParamCaptureExitCall
extends CollectionFactory {
    /**
     * Each instance reads the logger level once, at construction. A later change to the level does
     * not affect the debug logging in resolveDetails.
     */
    private boolean traceEnabled = LOG.isTraceEnabled();
    private boolean debugEnabled = LOG.isDebugEnabled();
    private static Logger LOG;
    private static final String NAME;
    private static final String DESCRIPTION;
    private static final String[] MESSAGES;

    @Override
    protected boolean isEntryPointEnabled() {
        return true;
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment env) {
        // When call-completion tracking is on, the argument is captured here. The superclass entry
        // logic then runs only if RuntimeFlags.flagSc is set. When tracking is off, only the
        // superclass logic runs.
        if (this.isEntryPointEnabled() && TransactionMonitorService4.getInstance().isCallCompletionTrackingEnabled()) {
            // There is no transaction context at this point, so the header built below comes from
            // the empty-header branch.
            this.resolveDetails(env, null);
            if (!RuntimeFlags.flagSc) return;
        }
        super.onMethodBegin(env);
    }

    @Override
    protected void resolveDetails(MethodExecutionEnvironment env, TransactionContext transactionContext) {
        // Every step is inside a catch of Throwable. A failure such as a rule property that is not
        // a number (NumberFormatException) is logged as a warning and never reaches the
        // instrumented method.
        try {
            ExitCallRule details = ExitCallMatcher.findRule(env);
            if (this.debugEnabled && this.debugEnabled) {
                LOG.debug(MESSAGES[2] + details);
            }
            if (details != null) {
                if (this.debugEnabled && this.debugEnabled) {
                    LOG.debug(MESSAGES[1] + env + "");
                }
                // The rule property is read as a zero-based argument position. For example, "1"
                // selects the second argument.
                int paramIndex = Integer.parseInt(details.getProperty());
                // A position past the end of the argument list skips the capture without logging.
                // For example, position 3 on a call with two arguments records nothing.
                if (env.getParamValues().length > paramIndex) {
                    Object paramValue = env.getParamValues()[paramIndex];
                    String correlationHeader = transactionContext != null ? ExitCallCorrelator.correlationHeader(transactionContext, transactionContext.getTransaction()) : ExitCallCorrelator.emptyCorrelationHeader();
                    // The header is stored under the argument object itself, so code that later
                    // holds the same object can look it up.
                    ExitCallNameCache.setName(paramValue, correlationHeader);
                    if (this.debugEnabled && this.debugEnabled) {
                        LOG.debug(MESSAGES[3] + paramValue + "" + correlationHeader);
                    }
                }
            }
        }
        catch (Throwable th) {
            LOG.warn(MESSAGES[0], th);
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * The chars are returned as they are, except that a one-character input first has that
     * character XORed with 46.
     */
    private static char[] toChars(String the_string) {
        char[] the_chars = the_string.toCharArray();
        if (the_chars.length == 1) {
            int n = 0;
            the_chars[n] = (char)(the_chars[n] ^ 46);
        }
        return the_chars;
    }

    /**
     * Each char is XORed in place with one of five keys, chosen by its position modulo 5; for
     * example, positions 0 and 5 share a key. The result is interned, so equal results share a
     * single String instance.
     */
    private static String decode(char[] the_chars) {
        int n = the_chars.length;
        for (int n2 = 0; n2 < n; ++n2) {
            int key;
            switch (n2 % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 46;
                    break;
            }
            the_chars[n2] = (char)(the_chars[n2] ^ key);
        }
        return new String(the_chars).intern();
    }

    static {
        String[] messages = new String[4];
        NAME = AsyncParamCaptureExitCall.decode(AsyncParamCaptureExitCall.toChars(""));
        DESCRIPTION = AsyncParamCaptureExitCall.decode(AsyncParamCaptureExitCall.toChars(""));
        messages[0] = AsyncParamCaptureExitCall.decode(AsyncParamCaptureExitCall.toChars(""));
        messages[1] = AsyncParamCaptureExitCall.decode(AsyncParamCaptureExitCall.toChars(""));
        messages[2] = AsyncParamCaptureExitCall.decode(AsyncParamCaptureExitCall.toChars(""));
        messages[3] = AsyncParamCaptureExitCall.decode(AsyncParamCaptureExitCall.toChars(""));
        MESSAGES = messages;
        LOG = Logger.getLogger(AsyncParamCaptureExitCall.decode(AsyncParamCaptureExitCall.toChars("")));
    }
}
