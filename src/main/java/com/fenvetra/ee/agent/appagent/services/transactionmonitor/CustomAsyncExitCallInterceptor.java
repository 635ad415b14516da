/*
 * Tags a custom asynchronous exit call with a correlation header. On entry the header is built
 * from the transaction context, or an empty header when there is no context, and stored through a
 * static CorrelationState shared by every instance. On exit the stored header is read back into
 * the snapshot exit call's detail string, and resolveExitCall reads it the same way. The header
 * must therefore be written in onMethodEnter before either reader runs, and calls with no invoked
 * object are skipped at each step.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

@Deprecated
public class CustomAsyncExitCallInterceptor extends AbstractExitCallInterceptor2 {

    private static final String name;
    private static final String description;
    /**
     * Shared by all instances, so a header written while handling one call stays readable at exit
     * for the same environment.
     */
    private static CorrelationState detailResolver = new CorrelationState();

    private static final String[] strings = { 
        
        xorDecode(""), 
        
        xorDecode("")
    };
    
    private static Logger logger;
    /**
     * Read once per instance; the static block has already set logger before any constructor runs,
     * and later level changes are not seen.
     */
    private final boolean debugEnabled = logger.isDebugEnabled();
    
    @Override
    public void onMethodBegin(MethodExecutionEnvironment env) {
        // With completion tracking on, the header is written with a null context, which makes it
        // empty, and the superclass is skipped while AgentFlags.counter is zero.
        if (AgentContext.getInstance().isCallCompletionTrackingEnabled()) {
            onMethodEnter(env, (TransactionContext2) null);
            if (AgentFlags.counter == 0) return;
        }

        super.onMethodBegin(env);
    }

    @Override
    protected ExitCall resolveExitCall(MethodExecutionEnvironment env, TransactionSnapshotContext snapshotCtx) {
        // No invoked object means no exit call, matching the guards in onMethodEnter and
        // onExitCallEnd.
        if (env.getInvokedObject() == null) return null;
        return new CustomAsyncExitCall(detailResolver.readCorrelationHeader(env));
    }

    @Override
    protected void onMethodEnter(MethodExecutionEnvironment env, TransactionContext2 transactionCtx) {
        if (debugEnabled) logger.debug(strings[1] + env);
        if (env.getInvokedObject() == null) {
            return;
        }
        String correlationHdr = null;
        if (transactionCtx != null) {
            correlationHdr = ExitCallCorrelator.buildCorrelationHeader(transactionCtx, getExitPointType(), transactionCtx.getTransactionInfo().getId(),
                    transactionCtx.getRequestGuid(), true, transactionCtx.getTransactionInfo().isCorrelationEnabled());
        } else {
            correlationHdr = ExitCallCorrelator.emptyCorrelationHeader();
        }
        detailResolver.writeCorrelationHeader(env, correlationHdr);
    }

    protected boolean isCorrelationEnabled() {
        return true;
    }

    @Override
    protected void onExitCallEnd(MethodExecutionEnvironment env, SnapshotExitCall call) {
        // Read before the null check but written back only when AgentFlags.enabled is set, so a
        // counter of 3 becomes 4 per completed call.
        int count = AgentFlags.counter;
        if (debugEnabled) logger.debug(strings[0] + env);
        if (env.getInvokedObject() == null) {
            return;
        }
        call.setDetailString(detailResolver.readCorrelationHeader(env));
        if (AgentFlags.enabled) {
            count++;
            AgentFlags.counter = count;
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    @Override
    protected boolean isEntryPointEnabled() {
        return true;
    }

    @Override
    protected boolean isExitCallTracked() {
        return true;
    }

    @Override
    protected boolean isEnabledForTransaction() {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    private static String xorDecode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each character is XORed with key character i % 5, so applying the same pass twice
            // restores the input.
            chars[i] ^= "4343\u0015".charAt(i % 5);
        }
        // Interning returns one shared instance for equal decoded text.
        return new String(chars).intern();
    }

    static { description = xorDecode(""); name = xorDecode(""); logger = Logger.getLogger(name); }
}
