/*
 * Times an intercepted method and passes the elapsed time to info-point recording.
 * onMethodBeginTracked returns the start time in milliseconds as the per-call state, or null when
 * a loaded account profile has information points switched off. onMethodEndTracked checks the
 * profile again, turns that state into an elapsed time, and hands it with the current transaction
 * context to InfoPointDispatcher.dispatch. The static recordInfoPoint checks a config's match
 * definition, records a call with its error flag, and adds a per-transaction count in strict mode.
 * It then parses each gathered metric string as a number for the info-point recorder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InfoPointInterceptor
    extends AbstractInterceptor
{
    private static final String name;
    private static final String description;
    private static final Logger logger;
    private static final String warnFormat;
    /**
     * Log texts filled once in the static block; indices 0 to 5 are read by the trace and debug
     * calls below.
     */
    private static final String[] messages;
    
    @Override
    public Object onMethodBeginTracked(final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final int interceptorContextId) {
        final AccountProfile profile = AgentKernel.getInstance().getAccountProfile();
        // A missing profile does not stop timing; only a loaded profile with information points
        // off does. Returning null makes the end hook return early.
        if (profile != null && !profile.isInformationPointsEnabled()) {
            return null;
        }
        // This timestamp becomes the state argument of onMethodEndTracked for the same call.
        return AgentIdentity.currentTimeMillis();
    }
    
    @Override
    public void onMethodEndTracked(final Object state, final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Throwable throwable, final Object returnValue, final int interceptorContextId) {
        final AccountProfile profile = AgentKernel.getInstance().getAccountProfile();
        if (InfoPointInterceptor.logger.isTraceEnabled()) {
            InfoPointInterceptor.logger.trace(String.valueOf(InfoPointInterceptor.messages[2]) + className + "" + methodName);
        }
        // The profile is checked again at the end, so a call that began before information points
        // were switched off still records nothing.
        if (profile != null && !profile.isInformationPointsEnabled()) {
            if (InfoPointInterceptor.logger.isTraceEnabled()) {
                InfoPointInterceptor.logger.trace(String.valueOf(InfoPointInterceptor.messages[0]) + profile);
            }
            return;
        }
        // A null state means the begin hook returned null, so there is no start time to subtract
        // from.
        if (state == null) {
            InfoPointInterceptor.logger.trace(InfoPointInterceptor.messages[1]);
            return;
        }
        final long beginTimeMillis = (long)state;
        // For example, a begin time of 1000 and a current time of 1250 give 250 ms, narrowed to
        // int.
        final int elapsedTimeMillis = (int)(AgentIdentity.currentTimeMillis() - beginTimeMillis);
        final TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        final TransactionContext2 activeTxnContext = monitor.getCurrentTransactionContext();
        // In strict mode a missing transaction is reported to the monitor, but dispatch still runs
        // with a null context.
        if (activeTxnContext == null && SnapshotService4.strictMode) {
            monitor.handleMissingTransactionContext();
        }
        InfoPointDispatcher.dispatch(interceptorContextId, invokedObject, className, methodName, paramValues, throwable, returnValue, elapsedTimeMillis, activeTxnContext, InfoPointInterceptor.logger);
    }
    
    /**
     * The end hook, parameters and return value are all requested, because match definitions and
     * metric gatherers read them.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }
    
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
    
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }
    
    @Override
    public String getName() {
        return InfoPointInterceptor.name;
    }

    @Override
    public String getDescription() {
        return InfoPointInterceptor.description;
    }

    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getInfoPointInterceptorId();
    }
    
    /**
     * Records one intercepted call against one info-point config. Per-transaction counts are added
     * only when strict mode is on and ctxt is non-null.
     */
    static void recordInfoPoint(final InfoPointConfig config, final Object invokedOnObject, final String className, final String methodName, final Object[] params, final Throwable exception, final Object returnValue, final int elapsedTimeMillis, final TransactionSnapshotContext ctxt) {
        final int guard = AgentFlags.levelGuard;
        // With no config there is nothing to match or record, so the call is dropped after an
        // optional trace line.
        if (config == null) {
            if (InfoPointInterceptor.logger.isTraceEnabled()) {
                InfoPointInterceptor.logger.trace(InfoPointInterceptor.messages[5]);
            }
            return;
        }
        // A failed match returns at once when debug logging is off. With debug on it logs the
        // config name and returns when guard is 0; a nonzero guard falls through to recording.
        if (!MethodDataExtractor.matchesDefinition(config.getMatchDefinition(), invokedOnObject, className, methodName, params, exception, returnValue)) {
            if (!InfoPointInterceptor.logger.isDebugEnabled()) {
                return;
            }
            InfoPointInterceptor.logger.debug(String.valueOf(InfoPointInterceptor.messages[3]) + config.getName() + "");
            if (guard == 0) {
                return;
            }
        }
        if (InfoPointInterceptor.logger.isDebugEnabled()) {
            InfoPointInterceptor.logger.debug(String.valueOf(InfoPointInterceptor.messages[4]) + config.getName() + "");
        }
        // The second argument marks the call as failed whenever an exception was thrown, whatever
        // the return value.
        TransactionMonitorService.getTransactionMonitor().getInfoPointRecorder().recordCall(elapsedTimeMillis, exception != null, config.getName(), config);
        if (SnapshotService4.strictMode && ctxt != null) {
            ctxt.recordCount(config.getId(), elapsedTimeMillis);
        }
        InfoPointMetricDefinition[] definitions;
        for (int length = (definitions = config.getMetricDefinitions()).length, i = 0; i < length; ++i) {
            final InfoPointMetricDefinition definition = definitions[i];
            final String gatherString = MethodDataExtractor.gatherString(invokedOnObject, className, methodName, params, returnValue, definition.getMethodDataGathererConfig(), true);
            // A null or empty gathered value skips this metric definition without any parse
            // attempt.
            if (StringUtils.isNotEmpty(gatherString)) {
                try {
                    // The text is parsed as a double and truncated toward zero, so "12.9" records
                    // 12 and "-3.7" records -3. Non-numeric text throws and goes to the catch
                    // below.
                    final long value = (long)Double.parseDouble(gatherString);
                    // With guard 0, an AVERAGE metric records only a response time and a metric of
                    // any other rollup only calls per minute, and the loop moves on. With a
                    // nonzero guard, AVERAGE also records calls per minute, and the loop ends
                    // after this definition.
                    if (definition.getMetricTimeRollupType() == MetricTimeRollupType.AVERAGE) {
                        TransactionMonitorService.getTransactionMonitor().getInfoPointRecorder().recordResponseTime(definition.getName(), value, config.getName(), config);
                        if (guard == 0) {
                            continue;
                        }
                        TransactionMonitorService.getTransactionMonitor().getInfoPointRecorder().recordCallsPerMin(definition.getName(), value, config.getName(), config);
                        if (guard == 0) {
                            continue;
                        }
                        break;
                    }
                    else {
                        TransactionMonitorService.getTransactionMonitor().getInfoPointRecorder().recordCallsPerMin(definition.getName(), value, config.getName(), config);
                        if (guard == 0) {
                            continue;
                        }
                        break;
                    }
                }
                catch (NumberFormatException ex) {
                    // The warning and the invocation count happen only before the recorder is
                    // warmed up. Once it is warmed up, or when the guard is nonzero, the value is
                    // logged at debug level instead.
                    if (!TransactionMonitorService.getTransactionMonitor().getInfoPointRecorder().isWarmedUp()) {
                        InfoPointInterceptor.logger.warn(String.format(InfoPointInterceptor.warnFormat, definition.getMetricId(), gatherString));
                        TransactionMonitorService.getTransactionMonitor().getInfoPointRecorder().incrementInvocations();
                        if (guard == 0) {
                            continue;
                        }
                    }
                    if (InfoPointInterceptor.logger.isDebugEnabled()) {
                        InfoPointInterceptor.logger.debug(String.format(InfoPointInterceptor.warnFormat, definition.getMetricId(), gatherString));
                    }
                }
            }
            // A nonzero guard ends the loop after the first definition, whichever path it took.
            if (guard != 0) {
                break;
            }
        }
    }
    
    static {
        final String[] messageTable = new String[6];
        name = xorDecode(toXorChars(""));
        description = xorDecode(toXorChars(""));
        warnFormat = xorDecode(toXorChars(""));
        messageTable[0] = xorDecode(toXorChars(""));
        messageTable[1] = xorDecode(toXorChars(""));
        messageTable[2] = xorDecode(toXorChars(""));
        messageTable[3] = xorDecode(toXorChars(""));
        messageTable[4] = xorDecode(toXorChars(""));
        messageTable[5] = xorDecode(toXorChars(""));
        messages = messageTable;
        // The logger name comes through the same decoding as the messages.
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }
    
    // Single-character constants get an extra XOR before decoding.
    private static char[] toXorChars(final String s) {
        final char[] c = s.toCharArray();
        // Strings of any other length pass through unchanged. A one-character string is XORed with
        // 25 here and with 75 in xorDecode, a combined XOR of 82.
        if (c.length == 1) {
            c[0] ^= '\u0019';
        }
        return c;
    }
    
    // Decodes a string constant with a repeating five-value XOR key.
    private static String xorDecode(final char[] input) {
        final char[] chars = input;
        for (int i = 0, length = chars.length; i < length; ++i) {
            final char[] array = chars;
            final int index = i;
            final char c = array[index];
            int key = 0;
            // The key depends on position modulo 5, so index 7 uses 7 % 5 = 2 and key 101. XOR
            // with the same key restores the original, so encoding and decoding are the same step.
            switch (i % 5) {
                case 0: {
                    key = 75;
                    break;
                }
                case 1: {
                    key = 119;
                    break;
                }
                case 2: {
                    key = 101;
                    break;
                }
                case 3: {
                    key = 94;
                    break;
                }
                default: {
                    key = 25;
                    break;
                }
            }
            array[index] = (char)(c ^ key);
        }
        // Interning returns the JVM's canonical instance for equal text.
        return new String(chars).intern();
    }
}
