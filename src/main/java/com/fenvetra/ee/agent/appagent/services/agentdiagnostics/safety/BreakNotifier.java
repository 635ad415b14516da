/*
 * For a broken call context, asks each non-exempt interceptor binding to suppress the class and
 * method, and passes the break to a SafetyScheduler so the class can be re-registered later. A
 * SafetyGate decides whether recording is still allowed and counts the recorded breaks in its
 * stats. When the gate refuses, suppression settings are disabled. dispatchRegistrations walks the
 * bindings in the instrumentation registry, releases each binding's periods through the
 * diagnostics and hands any correlation keys to the scheduler. Log texts are decoded once when the
 * class loads.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.BindingLookupException;
import com.fenvetra.ee.agent.appagent.services.bciengine.CallContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.collections.CollectionFormatter;
import com.fenvetra.ee.util.spi.PlatformServices;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * Tells the interceptor bindings of a call context to suppress themselves and
 * schedules the affected classes for re-registration.
 */

class BreakNotifier extends AbstractAgentAccessor {

    private static final Logger logger;

    private SafetyScheduler scheduler = new SafetyScheduler();

    /**
     * Built once in the constructor from the platform services and kept for the object's life.
     */
    private final SafetyGate gate;

    /**
     * Read by index in notifyBreak and dispatchRegistrations, so the order of the entries matters.
     */
    private static final String[] MESSAGES = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    BreakNotifier() {
        PlatformServices platform = AgentConfiguration.getPlatform();
        gate = new SafetyGate(platform);
    }

    public void notifyBreak(String clazzName, String methodName, int bciEngineId) {


        CallContext callContext = getBciEngine(bciEngineId);

        // A context without bindings only logs a warning with the id and returns. Nothing is
        // suppressed or scheduled.
        if (callContext.getBindings() == null || callContext.getBindings().length == 0) {

            logger.warn(MESSAGES[3] + bciEngineId);
            return;
        }

        // Read once and passed to every exemption check, suppress call and record call in the
        // loop.
        String originatingClassName = callContext.getDescriptor().getClassName();

        for( InterceptorBinding interceptorBinding: callContext.getBindings() ){

            // exempt bindings are left alone
            if ( !interceptorBinding.getInterceptor().isExempt(ClassNameUtil.normalize(clazzName), methodName, originatingClassName)) {

                // Suppression happens before the gate check, so a binding is silenced even when
                // the gate refuses to schedule its re-registration.
                interceptorBinding.getInterceptor().suppress(clazzName, methodName, originatingClassName, bciEngineId);

                // When the gate allows it, the break is queued with the scheduler and added to the
                // gate's break count.
                if (gate.allows()) {
                    scheduler.record(clazzName, methodName, originatingClassName, bciEngineId);
                    gate.getStats().getBreakCount().incrementAndGet();

                } else {
                    // On refusal, the gate status is logged and suppression settings are disabled.
                    // The binding has already been suppressed above.
                    logger.warn(MESSAGES[5] + gate.getStatus() +
                                MESSAGES[2] +
                                MESSAGES[4]);
                    SuppressionSettings.getInstance().disable();

                    if (RuntimeFlags.shortCircuit) {
                        scheduler.record(clazzName, methodName, originatingClassName, bciEngineId);
                        gate.getStats().getBreakCount().incrementAndGet();
                    }
                }
            }

            if (RuntimeFlags.shortCircuit) {
                break;
            }
        }
    }

    public void dispatchRegistrations() {

        // A BindingLookupException ends the whole walk and is logged as an error. Bindings handled
        // before it keep their released periods and registered keys.
        try {
            List<InterceptorBinding> callContextBindings = getTransactionMonitorDispatcher().getRegistry().getBindings();
            for (InterceptorBinding interceptorBinding : callContextBindings) {
                String[] correlationKeys = interceptorBinding.getInterceptor().getCorrelationKeys();
                List periods = interceptorBinding.getInterceptor().getPeriods();
                // Periods are released for every binding, whether or not it has correlation keys.
                getDiagnostics().releaseAll(periods);
                // Keys are logged and passed to the scheduler only when the array is non-null and
                // non-empty.
                if (correlationKeys != null && correlationKeys.length > 0) {
                    logger.info(MESSAGES[0] + CollectionFormatter.format((Object) correlationKeys));
                    scheduler.registerKeys(correlationKeys);
                }
                if (RuntimeFlags.shortCircuit) break;
            }
        }
        catch (BindingLookupException e) {
            logger.error(String.format(MESSAGES[1], e), e);
        }
    }

    /**
     * The agent singleton's instrumentation context, which also supplies the binding registry.
     */
    private InstrumentationContext getTransactionMonitorDispatcher() {
        return AgentContext.getInstance().getInstrumentationContext();
    }

    public void start() {

    }

    @Override
    public void onTransactionMonitorHotDisable() {
        // The scheduler's hot-disable stops its periodic task and clears its tracked keys.
        if(scheduler!=null){
            scheduler.onTransactionMonitorHotDisable();
        }
    }

    @Override
    public void onTransactionMonitorHotEnable() {

    }

    /**
     * Copies the string into a char array. A one-character string has that character XORed with a
     * fixed mask first, and longer strings are left unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x37;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its position modulo 5, then
     * interns the result. For example, position 7 uses the key for 7 % 5 = 2.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
