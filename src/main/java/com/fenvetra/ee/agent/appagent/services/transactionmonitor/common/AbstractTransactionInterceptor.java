/*
 * Hooks into instrumented method entry and exit to name servlet requests and to start business
 * transactions when no transaction context is active. The begin and end hooks call trackMethod
 * only when the subclass enables them; an exception at method end is reported to the error
 * reporter and the method is not tracked. trackMethod first tries to name the current servlet
 * request, then looks for a pending transaction record. It matches that record's rules through the
 * subclass's matchEntryPointName, resolves the names it collects to business transactions and
 * starts a context for the first one. Any throwable on this path is logged as a warning and never
 * reaches the instrumented application.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEventFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTransactionInterceptor extends AbstractInterceptor {
    private static final Logger log;
    /**
     * Message table filled once in the static block; methods pick entries by fixed index, so the
     * order of entries matters.
     */
    private static final String[] strings;
    
    /**
     * Whether parameters reach onMethodBegin is decided by the subclass's capture switch.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return isParamCaptureEnabled();
    }

    /**
     * Both end-related answers follow isEndEnabled, so the return value is passed exactly when the
     * end hook runs.
     */
    public boolean shouldCallOnMethodEnd() {
        return isEndEnabled();
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return isEndEnabled();
    }

    /**
     * Always returns null, so no per-call state is carried from begin to end; tracking on begin
     * passes a null return value and isBeginInterceptor true.
     */
    public Object onMethodBeginTracked(Object context, final String clazz, final String method, Object params[], int instrumentationPoint) {
        if (isBeginEnabled()) {
            trackMethod(context, clazz, method, params, null, instrumentationPoint, true);
        }
        return null;
    }

    /**
     * A thrown exception takes precedence over tracking: it is reported and logged at debug, and
     * trackMethod is skipped even when end tracking is enabled. stateObj is not read.
     */
    public void onMethodEndTracked(Object stateObj, Object context, final String clazz, final String method, Object params[], Throwable exception, Object returnValue, int instrumentationPoint) {
        if (exception != null) {
            TransactionMonitorService4.getTransactionMonitor().getErrorReporter().report(ErrorEventFactory.create(exception, null));
            if (log.isDebugEnabled()) {
                log.debug(strings[8], exception);
            }
        } else if (isEndEnabled()) {
            trackMethod(context, clazz, method, params, returnValue, instrumentationPoint, false);
        }

    }

    /**
     * This method will not throw the exception upward to the calling method since
     * we do not want to affect the application in anyway. However, it will do
     * exception logging and notification if needed.
     */
    protected void trackMethod(Object context, final String clazz, final String method, Object params[], Object returnValue, int instrumentationPoint, boolean isBeginInterceptor) {
        // Read once per call; when nonzero, the rule loop below stops after its first rule whether
        // or not that rule matched, e.g. with three rules and flag 1 only rule 0 is tried.
        int flag = AgentFlags.controlFlag;
        try {
            // Servlet naming runs on every call before the transaction context check, so a request
            // can be named even when a business transaction is already running; its exceptions
            // fall into the catch below.
            trackServletEntryPoint(context, clazz, method, params, returnValue, instrumentationPoint, isBeginInterceptor);

            TransactionContext2 invokingBT = TransactionMonitorService4.getTransactionMonitor().getCurrentTransactionContext();
            if (log.isTraceEnabled()) {
                log.trace(strings[4] + invokingBT);
            }
            // Only a thread with no current transaction context can start a new business
            // transaction; otherwise the call ends here.
            if (invokingBT == null) {
                TransactionRecord btr = TransactionMonitorService4.getTransactionMonitor().getTransactionRecord();

                if (btr != null && btr.isPending()) {

                    // Try to match the current context to a BT if possible
                    List<String> entryPointNames = new ArrayList<String>();
                    if (log.isDebugEnabled()) {
                        log.debug(strings[2] + btr.getMatchPointRules().size());
                    }
                    // Rules and rule values are matched by index i, so getRuleValues must hold at
                    // least as many entries as getMatchPointRules.
                    for (int i = 0; i < btr.getMatchPointRules().size(); i++) {
                        String entryName = matchEntryPointName(context, clazz, method, params, returnValue, instrumentationPoint, btr.getEntryPointType(), btr.getMatchPointRules().get(i), btr.getRuleValues().get(i), isBeginInterceptor, btr.getRequest());
                        if (log.isDebugEnabled()) {
                            log.debug(strings[3] + entryName + "");
                        }
                        if (entryName != null) {
                            entryPointNames.add(entryName);
                        }
                        // The call environment is logged at debug when the rule did not match, or
                        // on every rule while the flag is set.
                        if (entryName == null || flag != 0) {
                            if (log.isDebugEnabled()) {
                                log.debug(strings[1] + MethodExecutionEnvironment.toString(context, clazz, method, params, null, returnValue));
                            }
                        }
                        if (flag != 0) {
                            break;
                        }
                    }

                    if (!entryPointNames.isEmpty()) {
                        List<BusinessTransaction2> matchedBTs = resolveBusinessTransactions(entryPointNames, btr.getEntryPointType(), btr.getBusinessTransactionType());
                        if (!(matchedBTs.isEmpty())) {
                            // TODO: why get the first from the list?  What if there are multiple matches?  Does it need to be multiple matches?

                            TransactionContext2 btContext = TransactionMonitorService4.getTransactionMonitor().createTransactionContext(matchedBTs.get(0));

                            // createTransactionContext can return null; the hotspot start is done
                            // before the interceptor name and the record are applied to the new
                            // context.
                            if (btContext != null && btContext.isHotspotEnabled()) {
                                AHotspotInterceptor.startTransaction(btContext, true);
                            }
                            if (btContext != null) {
                                // This interceptor's toString is stored as the entry point's
                                // interceptor name.
                                btContext.getEntryPointInfo().setInterceptorName(this.toString());
                                if (log.isDebugEnabled()) {
                                    log.debug(strings[6] + matchedBTs + strings[7] + btr.getEntryPointType() + "");
                                }
                                TransactionMonitorService4.getTransactionMonitor().applyTransactionRecord(btContext, btr, btr.getDefinition(), false);

                            }
                            return;
                        }
                    }
                }
            }
            
        } catch (Throwable ex) {
            // Catching Throwable, Errors included, keeps any failure in tracking out of the
            // instrumented method.
            log.warn(strings[5], ex);
        }

    }

    /**
     * Names the current request from the first rule that matches, only while naming is incomplete
     * and HTTP is enabled; once naming is complete, later calls skip all rule matching.
     */
    protected void trackServletEntryPoint(Object context, final String clazz, final String method, Object params[], Object returnValue, int instrumentationPoint, boolean isBeginInterceptor) {
        int flag = AgentFlags.controlFlag;
        TransactionContext txContext = TransactionMonitorService4.getTransactionMonitor().getTransactionContext();
        if (!txContext.isNamingComplete() && txContext.isHttpEnabled()) {
            List<String> entryPointNames = new ArrayList<String>();
            if (log.isDebugEnabled()) {
                log.debug(strings[2] + (txContext.getMatchPointRules() != null ? txContext.getMatchPointRules().size() : 0));
            }
            for (int i = 0; i < txContext.getMatchPointRules().size(); i++) {
                // The entry point type is always SERVLET here, the value comes from
                // getServletRuleValues at the same index, and the request handler is passed as the
                // context.
                String entryName = matchEntryPointName(context, clazz, method, params, returnValue, instrumentationPoint, TransactionEntryPointType.SERVLET, txContext.getMatchPointRules().get(i), txContext.getServletRuleValues().get(i), isBeginInterceptor, txContext.getRequestHandler());
                if (log.isDebugEnabled()) {
                    log.debug(strings[3] + entryName + "");
                }
                if (entryName != null) {
                    entryPointNames.add(entryName);
                }
                if (entryName == null || flag != 0) {
                    if (log.isDebugEnabled()) {
                        log.debug(strings[1] + MethodExecutionEnvironment.toString(context, clazz, method, params, null, returnValue));
                    }
                }
                if (flag != 0) {
                    break;
                }
            }

            // Only the first matched name is applied, e.g. rule results "a", null, "b" give the
            // list [a, b] and "a" is used.
            if (entryPointNames.size() > 0) {
                TransactionNaming.applyName(entryPointNames.get(0), log, TransactionEntryPointType.SERVLET, true, txContext.getRequestHandler());
            }
        }
        
    }


    /**
     * Gate for tracking in onMethodBeginTracked.
     */
    protected abstract boolean isBeginEnabled();


    /**
     * Gate for end tracking and for passing the return value.
     */
    protected abstract boolean isEndEnabled();


    protected abstract boolean isParamCaptureEnabled();

    /**
     * Called once per rule, in rule order; a null result is treated as no match and a non-null
     * result is collected as an entry point name.
     */
    protected abstract String matchEntryPointName(Object context, final String clazz, final String method, Object params[], Object returnValue, int instrumentationPoint, TransactionEntryPointType entryPointType, IMatchPointRule rule, String value, boolean isBeginInterceptor, TransactionContext3 txContext);

    /**
     * Maps each name to a registry entry, looking it up with a new default DiscoveryNamingConfig
     * and creating a default transaction, given the overflow transactions and the component id,
     * when the lookup returns null. Output order follows input order; a nonzero flag stops the
     * loop after the first name.
     */
    private List<BusinessTransaction2> resolveBusinessTransactions(List<String> entryPointNames, TransactionEntryPointType entryPointType, BusinessTransactionType type)
    {
        int flag = AgentFlags.controlFlag;
        TransactionMonitor manager = TransactionMonitorService4.getTransactionMonitor();
        List<BusinessTransaction2> resolved = new ArrayList<BusinessTransaction2>();
        for (String name : entryPointNames) {
            DiscoveryNamingConfig namingConfig = new DiscoveryNamingConfig();
            BusinessTransactionRegistry registry = manager.getBusinessTransactionRegistry();
            BusinessTransaction2 business = registry.find(name, entryPointType, namingConfig);
            if (business == null) {
                //try to discover it
                if (log.isDebugEnabled()) {
                    log.debug(strings[0] + name + "");
                }
                business = registry.createDefaultTransaction(name, entryPointType, type, TransactionMonitorService4.getInstance().getOverflowTransactions(), TransactionMonitorService4.getComponentId());

            }
            resolved.add(business);
            if (flag != 0) {
                break;
            }
        }
        return resolved;
    }

    
    /**
     * Only a single-character input is changed, by XOR with 5 on that character; longer input is
     * returned as is.
     */
    private static char[] decodeChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 5;
        }
        return c;
    }

    /**
     * XORs each character in place with one of five keys chosen by index mod 5, e.g. index 7 gives
     * 7 % 5 = 2 and uses 'R', then returns the interned result.
     */
    private static String decodeString(char[] c) {
        for (int i = 0, l = c.length; i < l; i++)
            switch (i % 5) {
                case 0:
                    c[i] ^= 'b';
                    break;
                case 1:
                    c[i] ^= ';';
                    break;
                case 2:
                    c[i] ^= 'R';
                    break;
                case 3:
                    c[i] ^= 'Z';
                    break;
                default:
                    c[i] ^= 5;
                    break;
            }
        return new String(c).intern();
    }

    static {
        // Nine messages and the logger name are built once at class load, before any hook can run.
        String s[] = new String[9];
        s[0] = decodeString(decodeChars(""));
        s[1] = decodeString(decodeChars(""));
        s[2] = decodeString(decodeChars(""));
        s[3] = decodeString(decodeChars(""));
        s[4] = decodeString(decodeChars(""));
        s[5] = decodeString(decodeChars(""));
        s[6] = decodeString(decodeChars(""));
        s[7] = decodeString(decodeChars(""));
        s[8] = decodeString(decodeChars(""));
        strings = s;
        log = Logger.getLogger(decodeString(decodeChars("")));
    }
}
