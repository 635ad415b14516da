/*
 * Decides when a receive loop's transactions start and end, and hands the actual begin and end
 * work to a SpringIntegrationReceiveLoopInterceptor delegate. On method entry, if the current
 * transaction context is dirty and still has runtime state, it ends that transaction through the
 * delegate, passing a state byte of 3. On method exit, if the context is dirty with no runtime
 * state and the call returned a value, it names the entry after that value and begins a new
 * transaction through the delegate. Any error in either hook is logged and followed by
 * resetTransaction, which discards the current transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionTrackingInterceptor extends BaseInterceptor {
    private static final Logger LOG;
    /**
     * Each instance has its own delegate, which does the work of ending and beginning
     * transactions.
     */
    private final SpringIntegrationReceiveLoopInterceptor delegate = new SpringIntegrationReceiveLoopInterceptor();
    private static final int interceptorId;
    /**
     * The agent context is fetched once, when the instance is created.
     */
    private final AgentContext transactionContext = TransactionMonitorService4.getAgentContext();
    private static final String[] strings;
    private static final String NAME;
    private static final String DESCRIPTION;

    static {
        final String[] decoded = new String[9];
        NAME = xorDecode(toXorChars(""));
        DESCRIPTION = xorDecode(toXorChars(""));
        decoded[0] = xorDecode(toXorChars(""));
        decoded[1] = xorDecode(toXorChars(""));
        decoded[2] = xorDecode(toXorChars(""));
        decoded[3] = xorDecode(toXorChars(""));
        decoded[4] = xorDecode(toXorChars(""));
        decoded[5] = xorDecode(toXorChars(""));
        decoded[6] = xorDecode(toXorChars(""));
        decoded[7] = xorDecode(toXorChars(""));
        decoded[8] = xorDecode(toXorChars(""));
        strings = decoded;
        LOG = Logger.getLogger(xorDecode(toXorChars("")));
        // The interceptor id is the ordinal of the registry's
        // SpringIntegrationReceiveEntryInterceptor entry.
        interceptorId = FastInterceptorClassRegistry.Id.SpringIntegrationReceiveEntryInterceptor.ordinal();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] args, int uniqueId) {
        try {
            TransactionContext ctx = transactionContext.getTransactionContext();
            // Captured before the delegate runs, so the debug lines below can print the runtime
            // state as it was before the transaction ended.
            TransactionContext2 txState = ctx.getRuntimeState();
            if (ctx.isDirty() && (ctx.getRuntimeState() != null)) {
                // This boxed byte is passed to the delegate as its begin-state argument.
                Byte errByte = toByte((byte)3);
                delegate.onMethodEndTracked(errByte, invokedObject, className, methodName, args, null, null, uniqueId);
                if (LOG.isDebugEnabled()) {
                    if (ctx.getRuntimeState() == null) {
                        LOG.debug(strings[7] + txState);
                        if (!AgentFlags.stateNf) {
                            return null;
                        }
                    }
                    LOG.debug(strings[6] + txState);
                    resetTransaction();
                }
            }
        } catch (Throwable e) {
            LOG.error(strings[8], e);
            resetTransaction();
        }
        return null;
    }

    /**
     * Marks the current transaction as reset-requested while holding its monitor, then discards
     * its snapshot if it has one. The current transaction is cleared even when it is null. Any
     * failure is logged and not thrown, so this is safe to call from the hooks' catch blocks.
     */
    protected void resetTransaction() {
        try {
            TransactionContext2 txState = transactionContext.getCurrentTransaction();
            LOG.warn(strings[5] + txState);
            if (null != txState) {
                synchronized (txState) {
                    txState.setResetRequested(true);
                }
                if (txState.hasSnapshot()) {
                    SnapshotContext snapShotState = txState.getSnapshot();
                    if (null != snapShotState) {
                        snapShotState.discard();
                    }
                }
            }
            transactionContext.clearCurrentTransaction();
        } catch (Throwable e) {
            LOG.error(strings[4], e);
        }
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] args, Throwable t, Object retValue, int uniqueId) {
        try {
            TransactionContext ctx = transactionContext.getTransactionContext();
            if (ctx.isDirty() && (null == ctx.getRuntimeState()) && (null != retValue)) {
                // If no name can be taken from the returned object, the entry name already on the
                // context is kept.
                String targetClassName = AppServerClassResolver.extractNameFromObject(retValue);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(strings[3] + targetClassName);
                }
                if (null != targetClassName) {
                    ctx.setEntryName(targetClassName);
                }
                // Starts the new transaction through the delegate after the entry name is set, so
                // the name is in place when the delegate begins.
                delegate.onMethodBeginTracked(invokedObject, className, methodName, args, uniqueId);
                if (LOG.isDebugEnabled()) {
                    if (ctx.getRuntimeState() != null) {
                        LOG.debug(strings[0] + ctx.getRuntimeState());
                        if (!AgentFlags.stateNf) {
                            return;
                        }
                    }
                    LOG.debug(strings[2]);
                }
            }
        } catch (Throwable e) {
            LOG.error(strings[1], e);
            resetTransaction();
        }
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    // First step of decoding an obfuscated string literal.
    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 6;
        }
        return chars;
    }

    // Second step: XORs each character with a key chosen by its position.
    private static String xorDecode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
