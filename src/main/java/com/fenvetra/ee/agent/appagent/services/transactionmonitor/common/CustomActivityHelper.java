/*
 * Helpers for custom-activity instrumentation: they pull a target object out of an intercepted
 * call through a data-gatherer config, check it against the activity filters, and then read or
 * write a correlation value on it, either by field or by reflective method. A caller can also map
 * the target to a correlation context held by AgentContext. On the exit-call paths, a correlation
 * header or TransactionContext2 record is built from the current transaction, pushed into or
 * registered against the target, and then reported to the snapshot through reportExitCall. All
 * methods share the static string table, the logger, a per-thread agent-thread cache and
 * AgentFlags.flagNc, which several branches and loops consult.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHolder;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectResult;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityClassMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityFilter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class CustomActivityHelper {
    /**
     * Used by the methods that take no Logger parameter, such as matchesPojoRule, the name
     * resolvers, createExitCallRecord and toClassArray.
     */
    private static final Logger log = Logger
            .getLogger(xorString(xorChars("")));
    /**
     * Per-thread cache for isInAgentThread; it stays null until the first call on a thread, so the
     * thread name is inspected only once per thread.
     */
    private static final ThreadLocal<Boolean> agentThreadFlag = new ThreadLocal();
    /**
     * Message fragments and keys, each decoded once at class initialisation and referred to by
     * index throughout, so the positions must stay stable. For example, entry 17 selects field
     * access, entry 10 selects method access, and entries 21 and 22 are thread-name prefixes.
     */
    private static final String[] strings = {
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars(""))};

    /**
     * Each call does exactly one of two things: when the name contains table entry 24 it ends the
     * current call and returns true, otherwise it continues the current call and returns false.
     */
    public static boolean matchesMarker(String activityName, Logger log)
    {
        if (activityName.contains(strings[24])) {
            endCallContext(strings[25], log);
            return true;
        }
        AgentContext.getInstance().continueCurrentCall();

        return false;
    }

    /**
     * Uses a reference comparison, so only the shared TransactionContext2.INSTANCE counts. That
     * instance is the one createExitCallRecord hands out when correlation is off. A match ends the
     * call, and anything else continues it.
     */
    public static boolean matchesMarkerContext(CorrelationContext correlationContext, Logger log)
    {
        if (TransactionContext2.INSTANCE == correlationContext) {
            endCallContext(strings[27], log);
            return true;
        }
        AgentContext.getInstance().continueCurrentCall();

        return false;
    }


    /**
     * When a current record exists, the call is ended with that record's carrier and state, and
     * endCurrentCall runs as well only when flagNc is nonzero. With no record, only endCurrentCall
     * runs. The message is logged at debug level after the call has been ended.
     */
    public static void endCallContext(String forEndCallLogMessage, Logger log)
    {
        TransactionRecord correlationContext = AgentContext.getInstance().getCurrentRecord();

        if (null != correlationContext) {
            AgentContext.getInstance().endCall(correlationContext.getCarrier(), correlationContext.getState());

            if (AgentFlags.flagNc != 0) {
                AgentContext.getInstance().endCurrentCall();
            }
        }
        else
            AgentContext.getInstance().endCurrentCall();

        if (log.isDebugEnabled()) {
            log.debug(forEndCallLogMessage);
        }
    }

    /**
     * Gathers the target and returns null when there is none. When data capture is off, it returns
     * the target's correlation context, looked up with the propagate setting, and this happens
     * before the secondary-scope filters are checked. Otherwise the filters must pass, and the
     * value is then read from a field or returned by a method. It returns null for filter failure,
     * for an unrecognised target name, and for any exception, which is logged at error level.
     */
    public static Object invokeAndResolve(TransactionDefinition transactionDefinition, Object objectOrClass, String className, String methodName, Object[] paramValues, Throwable throwable, Object returnValue, Logger log)
    {
        try
        {
            boolean isTraceEnabled = log.isTraceEnabled();
            Object target = MethodDataExtractor.gatherObject(objectOrClass, className, methodName, paramValues, returnValue, transactionDefinition.getDataGathererConfig());
            if (isTraceEnabled) {
                log.trace(strings[15] + target);
                if (target != null) {
                    log.trace(strings[16] + ClassNameUtil.getClassName(target.getClass()));
                }
            }

            if (null == target) {
                return null;
            }
            if (!transactionDefinition.getDataCapture())
            {
                CorrelationContext correlationContext = AgentContext.getInstance().getCorrelationContext(target, transactionDefinition.getPropagate());

                if (isTraceEnabled) {
                    log.trace(strings[12] + correlationContext);
                }
                return correlationContext;
            }

            log.trace(strings[11]);
            if (!passesActivityFilters(transactionDefinition.getSecondaryScope(), objectOrClass, className, methodName, paramValues, throwable, returnValue))
            {
                if (isTraceEnabled) log.trace(strings[14]);
                return null;
            }

            // Target name entry 17 means field access: the field named by the definition's label
            // is read from the target.
            if (StringUtils.areEqual(strings[17], transactionDefinition.getTargetName())) {
                return ReflectionUtil.getFieldValue(target, transactionDefinition.getLabel());
            }

            // Only entry 10, meaning method access, goes on past this point; any other target name
            // yields null.
            if (!StringUtils.areEqual(strings[10], transactionDefinition.getTargetName()))
            {
                return null;
            }

            Class[] params = transactionDefinition.getClassTypes();

            String pattern = transactionDefinition.getPattern();
            // With no parameter types, the pattern is invoked as a no-argument method. Its outcome
            // is captured in a ReflectResult, and a failure is only logged at debug level, so retO
            // is returned either way.
            if (params == null)
            {
                ReflectResult rr = new ReflectResult();
                Object retO = ReflectionUtil.invokeMethodWithResult(target, pattern, rr);
                if (log.isDebugEnabled()) {
                    if (!rr.isSuccess()) {
                        log.debug(strings[30] + rr + "");
                    }
                    log.debug(strings[31] + retO + "");
                }

                return retO;
            }

            // With parameter types, exactly one argument is passed: the display name, or the
            // default in table entry 0.
            Object nameForLog = resolveTargetName(transactionDefinition);

            return ReflectionUtil.invokeMethod(target, pattern, params, new Object[] { nameForLog });
        } catch (Exception e) {
            log.error(strings[13], e);
            return null;
        }
    }

    /**
     * Follows the same sequence as invokeAndResolve, but every setting is passed in directly
     * instead of through a TransactionDefinition. The no-argument path uses invokeNoArgMethod with
     * no ReflectResult, and the single argument is headerKey, or entry 0 when headerKey is empty.
     * It returns null on a null target, on filter failure, on an unrecognised accessType or on any
     * exception.
     */
    public static Object gatherValueWithConfig(MethodInvocationDataGathererConfig dataGathererConfig, boolean isCorrelationContextRequired, boolean isCallerContextCreated, CustomActivityFilter secondaryScope, String accessType, String fieldName, Class[] paramClasses, String accessMethod, String headerKey, Object objectOrClass, String className, String methodName, Object[] paramValues, Throwable throwable, Object returnValue, Logger log)
    {
        try {
            boolean isTraceEnabled = log.isTraceEnabled();

            Object target = MethodDataExtractor.gatherObject(objectOrClass, className, methodName, paramValues, returnValue, dataGathererConfig);

            if (isTraceEnabled) {
                log.debug(strings[15] + target);
                if (target != null) {
                    log.debug(strings[16] + ClassNameUtil.getClassName(target.getClass()));
                }
            }

            if (null == target) {
                return null;
            }
            // A false isCorrelationContextRequired returns the correlation context lookup, passing
            // isCallerContextCreated, and skips both the filters and the value access.
            if (!isCorrelationContextRequired)
            {
                CorrelationContext correlationContext = AgentContext.getInstance().getCorrelationContext(target, isCallerContextCreated);

                if (isTraceEnabled) {
                    log.trace(strings[12] + correlationContext);
                }
                return correlationContext;
            }

            log.trace(strings[11]);
            if (!passesActivityFilters(secondaryScope, objectOrClass, className, methodName, paramValues, throwable, returnValue))
            {
                if (isTraceEnabled) log.trace(strings[14]);
                return null;
            }

            if (StringUtils.areEqual(strings[17], accessType)) {
                return ReflectionUtil.getFieldValue(target, fieldName);
            }

            if (!StringUtils.areEqual(strings[10], accessType))
                return null;
            Class[] params = paramClasses;
            if (params == null)
                return ReflectionUtil.invokeNoArgMethod(target, accessMethod);

            Object nameForLog = resolveNameOrDefault(headerKey);

            return ReflectionUtil.invokeMethod(target, accessMethod, params, new Object[] { nameForLog });
        } catch (Exception e) {
            log.error(strings[13], e);

            return null;
        }
    }

    /**
     * Precondition: getCallerChain() is non-null. An empty chain is replaced by a new one-element
     * list of this component and the backend id, and with flagNc zero the method stops there.
     * Otherwise the backend id of the last entry is overwritten; for example, chain [A, B] with
     * backendId 7 leaves B's backend id as "7".
     */
    public static void appendComponentLink(Long backendId, CorrelationContext correlationContext) {
        if (correlationContext.getCallerChain().isEmpty()) {
            List newCallerChain = new ArrayList();
            newCallerChain.add(new CallerChainEntry(AgentContext.getComponentId(), String.valueOf(backendId)));

            correlationContext.setCallerChain(newCallerChain);

            if (AgentFlags.flagNc == 0)
                return;
        }
        List<CallerChainEntry> callerChain = correlationContext.getCallerChain();
        CallerChainEntry entry = callerChain.get(callerChain.size() - 1);
        entry.setBackendId(String.valueOf(backendId));
    }

    /**
     * The map from CorrelationHeaders must be mutable, because the backend id is put under key
     * entry 28. That put replaces any value already held for the key before the map is flattened
     * by formatMapEntries.
     */
    public static String buildCorrelationHeader(Long backendId, String callerName) {
        CorrelationHeaders headers = new CorrelationHeaders(callerName);

        Map headerValues = headers.toMap();
        headerValues.put(strings[28], String.valueOf(backendId));

        return formatMapEntries(headerValues);
    }

    /**
     * Entries are written in the map's own iteration order. A separator is appended whenever the
     * builder already holds text, even if the current value then turns out to be empty and is
     * skipped. Keys with null or empty values contribute nothing themselves. When flagNc is
     * nonzero, only the first key is processed.
     */
    public static String formatMapEntries(Map<String, String> headerValues)
    {
        StringBuilder stringBuilder = new StringBuilder();

        boolean isNcFlagOnline = 0 != AgentFlags.flagNc;
        Iterator keys = headerValues.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String)keys.next();

            String value = headerValues.get(key);

            if (stringBuilder.length() != 0) {
                stringBuilder.append("");
            }

            if (!StringUtils.isEmpty(value)) {
                stringBuilder.append(key).append("").append(value);
            }

            if (isNcFlagOnline)
                break;
        }
        return stringBuilder.toString();
    }

    /**
     * Unlike invokeAndResolve, this applies no filters and catches nothing, so reflection and
     * class-loading failures reach the caller. A null pattern returns the correlation stored for
     * the target, no parameter types invoke a no-argument method, and otherwise the display name
     * is passed as the single argument.
     */
    public static Object invokeMethodOrNull(TransactionDefinition transactionDefinition, Object objectOrClass, String className, String methodName, Object[] paramValues, Throwable throwable, Object returnValue)
            throws ReflectionException2, ClassNotFoundException
    {
        Object target = MethodDataExtractor.gatherObject(objectOrClass, className, methodName, paramValues, returnValue, transactionDefinition.getDataGathererConfig());
        if (null != target) {
            if (transactionDefinition.getPattern() == null)
            {
                return AgentContext.getInstance().lookupCorrelation(target);
            }

            Class[] params = transactionDefinition.getClassTypes();
            if (params == null)
                return ReflectionUtil.invokeNoArgMethod(target, transactionDefinition.getPattern());

            Object nameForLog = resolveTargetName(transactionDefinition);

            return ReflectionUtil.invokeMethod(target, transactionDefinition.getPattern(), params, new Object[] { nameForLog });
        }

        return null;
    }

    /**
     * Both conditions must match, and each is checked only when present. A null filter, or one
     * with neither condition, lets every call through.
     */
    public static boolean passesActivityFilters(CustomActivityFilter filterConfig, Object objectOrClass, String className, String methodName, Object[] paramValues, Throwable throwable, Object returnValue)
    {
        if (filterConfig != null) {
            if ((filterConfig.getPrimaryCondition() != null) && 
                    (!MethodDataExtractor.matchesAll(filterConfig.getPrimaryCondition(), objectOrClass, className, methodName, paramValues, throwable, returnValue))) {
                return false;
            }

            if ((filterConfig.getSecondaryCondition() != null) && 
                    (!MethodDataExtractor.matchesAll(filterConfig.getSecondaryCondition(), objectOrClass, className, methodName, paramValues, throwable, returnValue))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Rejects every target when the array is empty. Otherwise the first element whose match type
     * is one of the four known kinds decides the result, and elements of any other type are
     * skipped; when flagNc is nonzero, reaching such an element returns false instead. Any
     * exception, including one caused by a null target, is logged and yields false. Example:
     * [unknown type, MATCHES_CLASS X] returns the result of matchesClass for X.
     */
    public static boolean matchesPojoRule(CustomActivityClassMatch[] classMatches, Object target)
    {
        boolean isNcFlagOnline = 0 != AgentFlags.flagNc;
        try
        {
            for (int i = 0; i < classMatches.length; i++) {
                if (POJOMatchType.IMPLEMENTS_INTERFACE.equals(classMatches[i].getMatchType()))
                {
                    return ReflectionUtil.implementsInterface(target.getClass(), classMatches[i].getClassName());
                }if (POJOMatchType.MATCHES_CLASS.equals(classMatches[i].getMatchType()))
                {
                    return ReflectionUtil.matchesClass(classMatches[i].getClassName(), target);
                }if (POJOMatchType.INHERITS_FROM_CLASS.equals(classMatches[i].getMatchType()))
                {
                    return ReflectionUtil.inheritsFromClass(target.getClass(), classMatches[i].getClassName());
                }if (POJOMatchType.HAS_CLASS_ANNOTATION.equals(classMatches[i].getMatchType()))
                {
                    return ReflectionUtil.hasClassAnnotation(target.getClass(), classMatches[i].getClassName());
                }
                if (isNcFlagOnline)
                    return false;
            }
        }
        catch (Exception e) {
            log.error(strings[23], e);
        }
        return false;
    }

    /**
     * After the filters pass, the new record is flagged with the record-errors setting and
     * registered against the target. This lets a later getCorrelationContext(target, ...) call
     * find it. The exit call is then reported under the record's identifier. It returns null when
     * there is no target or the filters reject the call.
     */
    public static TransactionContext2 startExitCall(CustomActivityFilter secondaryScope, TransactionContext transactionContext, TransactionDefinition transactionDefinition, Object objectOrClass, String className, String methodName, Object[] paramValues, Throwable throwable, Object returnValue, Logger log)
    {
        boolean isDebugEnabled = log.isDebugEnabled();

        Object target = MethodDataExtractor.gatherObject(objectOrClass, className, methodName, paramValues, returnValue, transactionDefinition.getDataGathererConfig());

        if (isDebugEnabled) {
            log.debug(strings[3] + target);
        }

        if (null != target)
        {

            if (passesActivityFilters(secondaryScope, objectOrClass, className, methodName, paramValues, throwable, returnValue)) {
                TransactionContext2 correlationContext = createExitCallRecord(transactionContext);
                correlationContext.setFlagged(transactionDefinition.getRecordErrors());

                AgentContext.getInstance().setCorrelationContext(target, correlationContext);

                if (isDebugEnabled) {
                    log.debug(strings[4] + correlationContext);
                }

                reportExitCall(transactionDefinition, correlationContext.getIdentifier(), log);
                return correlationContext;
            }
            if (isDebugEnabled) {
                log.debug(strings[5]);
            }
        }
        return null;
    }

    /**
     * Writes a header derived from the context and node into the target, but unlike
     * recordExitCallByName it reports no snapshot exit call. With flagNc zero, success returns at
     * once, so debug entry 5 is logged only when the filters fail. Reflection failures from
     * applyToTarget propagate to the caller.
     */
    public static void recordExitCall(CustomActivityFilter secondaryScope, TransactionContext transactionContext, TransactionNode transactionNode, Object objectOrClass, String className, String methodName, Object[] paramValues, Throwable throwable, Object returnValue, TransactionDefinition transactionDefinition, Logger log)
            throws ReflectionException2, ClassNotFoundException
    {
        boolean isDebugEnabled = log.isDebugEnabled();
        Object target = MethodDataExtractor.gatherObject(objectOrClass, className, methodName, paramValues, returnValue, transactionDefinition.getDataGathererConfig());

        if (isDebugEnabled) {
            log.debug(strings[3] + target);
        }

        if (null != target)
        {
            boolean isNcFlagOnline = 0 != AgentFlags.flagNc;
            if (passesActivityFilters(secondaryScope, objectOrClass, className, methodName, paramValues, throwable, returnValue))
            {
                String exitCallName = resolveExitCallName(transactionContext, transactionNode);

                applyToTarget(target, exitCallName, transactionDefinition, log);

                if (!isNcFlagOnline) {
                    return;
                }
            }

            if (isDebugEnabled) log.debug(strings[5]);
        }
    }

    /**
     * Builds the header from the transaction's exit-call sequence and writes it into the target.
     * It then reports the exit call using the value under key entry 8, parsed back out of that
     * same header, as the snapshot sequence number.
     */
    public static void recordExitCallByName(CustomActivityFilter secondaryScope, TransactionContext transactionContext, Object objectOrClass, String className, String methodName, Object[] paramValues, Throwable throwable, Object returnValue, TransactionDefinition transactionDefinition, Logger log)
            throws ReflectionException2
    {
        boolean isDebugEnabled = log.isDebugEnabled();
        Object target = MethodDataExtractor.gatherObject(objectOrClass, className, methodName, paramValues, returnValue, transactionDefinition.getDataGathererConfig());

        if (isDebugEnabled) {
            log.debug(strings[3] + target);
        }

        if (null != target)
        {

            boolean isNcFlagOnline = 0 != AgentFlags.flagNc;

            if (passesActivityFilters(secondaryScope, objectOrClass, className, methodName, paramValues, throwable, returnValue)) {
                String correlationHeader = buildExitCallName(transactionContext);
                applyToTarget(target, correlationHeader, transactionDefinition, log);
                reportExitCall(transactionDefinition, extractHeaderValue(correlationHeader), log);

                if (!isNcFlagOnline)
                    return;
            }
            if (isDebugEnabled)
            {

                log.debug(strings[29]);
            }
        }
    }

    /**
     * Parses the header string back through CorrelationHeaders and returns the value stored under
     * key entry 8.
     */
    private static String extractHeaderValue(String correlationHeader) {
        return new CorrelationHeaders(correlationHeader).getValue(strings[8]);
    }

    /**
     * Precondition: AgentContext returns a non-null transaction context. A report happens only
     * while snapshotting and while the exit-call count is below SnapshotService4.maxExitCalls; for
     * example, with a maximum of 50 and a count of 50, nothing is added. The exit call goes to the
     * current node when there is one; otherwise it is started and then recorded directly on the
     * snapshot, in that order.
     */
    static void reportExitCall(TransactionDefinition transactionDefinition, String sequenceNumber, Logger log)
    {
        TransactionContext transactionContext = AgentContext.getInstance().getTransactionContext();

        if (transactionContext.isSnapshotting()) {
            if (transactionContext.getExitCallCount() < SnapshotService4.maxExitCalls)
            {
                SnapshotExitCall snapshotExitCall = createSnapshotExitCall(transactionDefinition.getCustomName(), sequenceNumber);
                TransactionNode transactionNode = transactionContext.getCurrentNode();
                if (transactionNode != null)
                {
                    transactionNode.addExitCall(snapshotExitCall);
                } else {
                    transactionContext.getSnapshot().startExitCall();
                    transactionContext.getSnapshot().recordExitCall(snapshotExitCall);

                    if (log.isDebugEnabled()) {
                        log.debug(strings[9] + transactionContext);
                    }
                }
            }
        }
    }

    /**
     * The exit-point name is the custom name when that name is non-empty, and entry 7 otherwise; a
     * nonzero flagNc also forces entry 7. The exit call is marked as a custom activity aimed at
     * this agent's own component id.
     */
    private static SnapshotExitCall createSnapshotExitCall(String customExitName, String snapshotSequenceCounter)
    {
        SnapshotExitCall snapshotExitCall = new SnapshotExitCall();
        snapshotExitCall.setBase(AgentIdentity.getBase());
        if (StringUtils.isNotEmpty(customExitName)) {
            snapshotExitCall.setExitPointName(customExitName);
            if (AgentFlags.flagNc != 0) {
                snapshotExitCall.setExitPointName(strings[7]);
            }

        }
        else
        {
            snapshotExitCall.setExitPointName(strings[7]);
        }
        snapshotExitCall.setDetailString(strings[6]);
        snapshotExitCall.setToComponentId(AgentContext.getComponentId());
        snapshotExitCall.setSnapshotSequenceCounter(snapshotSequenceCounter);
        snapshotExitCall.setCustomActivity(true);
        return snapshotExitCall;
    }

    /**
     * The value written is the header, followed by the entry 19 suffix when errors are recorded.
     * Field targets receive it through setFieldValue on the label field. Method targets take it as
     * the only argument of a one-parameter method, or as the second argument after the display
     * name of a two-parameter method. Null parameter types or any other count write nothing.
     */
    public static void applyToTarget(Object target, String correlationHeader, TransactionDefinition transactionDefinition, Logger log)
            throws ReflectionException2
    {
        boolean isNcFlagOnline = 0 != AgentFlags.flagNc;
        boolean isDebugEnabled = log.isDebugEnabled();
        String errorStr = "";
        if (transactionDefinition.getRecordErrors()) {
            errorStr = strings[19];
        }

        String contextStr = correlationHeader + errorStr;

        if (strings[17]
                .equals(transactionDefinition
                        .getTargetName())) {
            ReflectionUtil.setFieldValue(target, transactionDefinition.getLabel(), contextStr, true);

            // The field branch returns early when debug logging is off, before reaching the flagNc
            // check below.
            if (!isDebugEnabled) {
                return;
            }
            log.debug(strings[20] + contextStr);

            if (!isNcFlagOnline) {
                return;
            }
        }

        if (strings[10]
                .equals(transactionDefinition
                        .getTargetName())) {
            Class[] params = transactionDefinition.getClassTypes();
            if (params != null) {
                if (params.length == 1) {
                    // A String[] parameter gets the value wrapped in a one-element array; any
                    // other type receives the plain string.
                    Object argument = wrapStringArgument(params[0], contextStr);

                    ReflectionUtil.invokeMethod(target, transactionDefinition
                            .getPattern(), params, new Object[] { argument });

                    if (isDebugEnabled) {
                        log.debug(strings[20] + contextStr);
                    }
                    if (!isNcFlagOnline)
                        return;
                }

                if (params.length == 2) {
                    Object argument = wrapStringArgument(params[1], contextStr);

                    ReflectionUtil.invokeMethod(target, transactionDefinition
                            .getPattern(), params, new Object[] {
                            resolveTargetName(transactionDefinition), argument });
                    if (isDebugEnabled)
                        log.debug(strings[20] + contextStr);
                }
            }
        }
    }

    /**
     * Returns the empty correlation header when the context is null, correlation is disabled, the
     * node is null or the node's getName2 is null. Otherwise it returns the header
     * ExitCallCorrelator builds from the context and node. With flagNc nonzero, it falls through
     * to the full header even in those cases.
     */
    public static String resolveExitCallName(TransactionContext transactionContext, TransactionNode transactionNode) {
        String correlationHeader;
        if ((transactionContext == null) || (!transactionContext.getBusinessTransaction().isCorrelationEnabled()) || (transactionNode == null) || (transactionNode.getName2() == null)) {
            if (log.isDebugEnabled()) {
                log.debug(strings[1] + transactionContext + strings[26] + transactionNode + "" + strings[2]
                        + (transactionContext != null ? transactionContext.getBusinessTransaction().isCorrelationEnabled() : null));
            }
            correlationHeader = ExitCallCorrelator.emptyCorrelationHeader();
            if (AgentFlags.flagNc == 0) {
                return correlationHeader;
            }
        }
        correlationHeader = ExitCallCorrelator.correlationHeader(transactionContext, transactionNode);
        return correlationHeader;
    }

    /**
     * Same checks as resolveExitCallName but without the node. The full header is built from the
     * transaction's exit-call sequence, with null as the third argument.
     */
    private static String buildExitCallName(TransactionContext transactionContext)
    {
        String correlationHeader;
        if ((transactionContext == null) || (!transactionContext.getBusinessTransaction().isCorrelationEnabled())) {
            if (log.isDebugEnabled()) {
                log.debug(strings[1] + transactionContext + "" + strings[2]
                        + (transactionContext != null ? transactionContext.getBusinessTransaction().isCorrelationEnabled() : null));
            }
            correlationHeader = ExitCallCorrelator.emptyCorrelationHeader();
            if (AgentFlags.flagNc == 0) {
                return correlationHeader;
            }
        }
        correlationHeader = ExitCallCorrelator.correlationHeaderWithId(transactionContext, transactionContext.getExitCallSequence(), null);
        return correlationHeader;
    }

    /**
     * Without correlation, it returns the shared TransactionContext2.INSTANCE, which callers
     * detect by identity. Otherwise it builds a fresh record carrying the context's correlation
     * state and id, and sets its group name from that id and the current exit-call sequence.
     */
    static TransactionContext2 createExitCallRecord(TransactionContext transactionContext)
    {
        TransactionContext2 newTransactionRecord;
        if ((transactionContext == null) || (!transactionContext.getBusinessTransaction().isCorrelationEnabled())) {
            if (log.isDebugEnabled()) {
                log.debug(strings[1] + transactionContext + "" + strings[2]
                        + (transactionContext != null ? transactionContext.getBusinessTransaction().isCorrelationEnabled() : null));
            }
            newTransactionRecord = TransactionContext2.INSTANCE;
            if (AgentFlags.flagNc == 0) {
                return newTransactionRecord;
            }
        }
        newTransactionRecord = new TransactionContext2(transactionContext, transactionContext.getCorrelationState(), true, transactionContext.getCorrelationId());

        appendCallIndex(newTransactionRecord, transactionContext.getExitCallSequence());
        return newTransactionRecord;
    }

    /**
     * The group name is the record's identifier, when present, followed by the call index; for
     * example, a null identifier with index 3 gives "3".
     */
    private static void appendCallIndex(TransactionContext2 record, int callIndex)
    {
        StringBuilder idBuilder = new StringBuilder();

        String correlationId = record.getIdentifier();
        if (correlationId != null) {
            idBuilder.append(correlationId);
        }
        if (idBuilder.length() > 0) {
            idBuilder.append("");
        }

        idBuilder.append(callIndex);
        record.setGroupName(idBuilder.toString());
    }

    /**
     * Returns the definition's display name when non-empty, otherwise the default in table entry
     * 0.
     */
    private static Object resolveTargetName(TransactionDefinition transactionDefinition)
    {
        Object nameForLog = strings[0];
        if (StringUtils.isNotEmpty(transactionDefinition.getDisplayName())) {
            nameForLog = transactionDefinition.getDisplayName();
        }
        return nameForLog;
    }

    /**
     * Same rule as resolveTargetName, but for a name passed in directly.
     */
    private static Object resolveNameOrDefault(String name) {
        Object nameForLog = strings[0];

        if (StringUtils.isNotEmpty(name)) {
            nameForLog = name;
        }

        return nameForLog;
    }

    /**
     * Only entry 18 maps to Object.class; every other name, null included, maps to String.class,
     * so nothing here throws despite the declared exception.
     */
    private static Class resolveClassForName(String name)
            throws ClassNotFoundException
    {
        if (strings[18].equals(name))
        {
            return Object.class;
        }

        return String.class;
        
    }

    /**
     * Precondition: typeNames is non-null, since its length is read outside the try block. The
     * result has one slot per name. When flagNc is nonzero, the array returns after the first slot
     * is filled, leaving the other slots null.
     */
    static Class[] toClassArray(String[] typeNames) {
        boolean isNcFlagOnline = 0 != AgentFlags.flagNc;
        Class[] result = new Class[typeNames.length];

        try
        {
            int index = 0;

            for (String type : typeNames)
            {
                result[(index++)] = resolveClassForName(type);

                if (isNcFlagOnline)
                    return result;
            }
        }
        catch (Exception e) {
            log.error(e.getMessage());
        }

        return result;
    }

    /**
     * Scans the interceptor holders of the method entry at the given index and returns the first
     * interceptor that is a TransactionDefinition. It returns null when none is, and stops after
     * the first holder when flagNc is nonzero.
     */
    public static TransactionDefinition findMatchingDataGatherer(
            InterceptionConfig cfg, int transactionDefinitionCallIndex) {
        boolean isNcFlagOnline = 0 != AgentFlags.flagNc;
        InterceptorHolder[] holders = cfg
                .getMethodEntry(transactionDefinitionCallIndex).getInterceptorHolders();
        for (int i = 0; i < holders.length; i++) {
            Interceptor adaptee = holders[i]
                    .getInterceptor();
            if ((adaptee instanceof TransactionDefinition)) {
                return (TransactionDefinition)adaptee;
            }

            if (isNcFlagOnline) {
                break;
            }
        }

        return null;
    }

    /**
     * Looks up the slot in the agent's current interception configuration.
     */
    public static TransactionDefinition findDataGathererForSlot(int slot)
    {
        InterceptionConfig configDomain = AgentContext.getInstance().getInterceptionConfig();

        return findMatchingDataGatherer(configDomain, slot);
    }

    /**
     * For each rule, the class passes unless an exclude pattern matches it, and the include list
     * is consulted only to re-admit an excluded class. So a class matched by both lists still
     * passes, and a rule with neither list matches everything. The gathered payload string is then
     * filtered the same way, and a null payload fails the rule. The first passing payload string
     * is returned; otherwise the result falls back to the class-derived name.
     */
    public static String resolveActivityName(Object objectOrClass, String className, String methodName, Object[] paramValues, CustomActivityNamingRule[] namingRules)
    {
        boolean isNcFlagOnline = 0 != AgentFlags.flagNc;
        if (null != namingRules)
        {
            for (CustomActivityNamingRule rule : namingRules)
            {
                boolean matchesPackage = true;

                StringMatch[] stringMatches = rule.getExcludePackagesConfig();
                if (null != stringMatches) {
                    matchesPackage = !matchesAnyExclude(stringMatches, className);
                }

                stringMatches = rule.getIncludePackagesConfig();
                if ((!matchesPackage) && (null != stringMatches)) {
                    matchesPackage = matchesAnyInclude(stringMatches, className);
                }

                if (matchesPackage) {
                    String matchString = null;

                    boolean matchesName = true;

                    MethodInvocationDataGathererConfig gathererConfig = rule.getPayloadPointerConfig();

                    if (null != gathererConfig) {
                        // The return value is passed as null, so payload pointers can use only the
                        // target, the class, the method and the parameters.
                        matchString = MethodDataExtractor.gatherString(objectOrClass, className, methodName, paramValues, null, gathererConfig);
                    }
                    if (null != matchString) {
                        stringMatches = rule.getExcludeNames();
                        if (null != stringMatches) {
                            matchesName = !matchesAnyExclude(stringMatches, matchString);
                        }
                        stringMatches = rule.getIncludeNames();
                        if ((!matchesName) && (null != stringMatches)) {
                            matchesName = matchesAnyInclude(stringMatches, matchString);
                        }
                        if (isNcFlagOnline) {
                            matchesName = false;
                        }
                    }
                    else {
                        matchesName = false;
                    }

                    if (matchesName) {
                        return matchString;
                    }
                }
                if (isNcFlagOnline)
                {
                    break;
                }

            }

        }

        return resolveClassNameOf(objectOrClass);
    }

    /**
     * Uses the declared simple name of the argument's runtime class when that name is non-empty.
     * When it is empty, a class with no package returns the full name from ReflectionUtil, and
     * otherwise a shorter name is cut from the full class name where possible.
     */
    public static String resolveClassNameOf(Object objectOrClass)
    {
        StringBuilder name = new StringBuilder(ReflectionUtil.getDeclaredSimpleName(objectOrClass.getClass()));
        if (name.length() == 0)
        {

            if (objectOrClass.getClass().getPackage() == null)
            {
                Object objectToUse = objectOrClass;
                return ReflectionUtil.getClassName(objectToUse);
            }

            Object objectToUse = objectOrClass;
            String className = ReflectionUtil.getClassName(objectToUse);
            int index = className.lastIndexOf("");
            if ((index > 0) && (index + 1 < className.length()))
            {
                return className.substring(index + 1);
            }
            if (AgentFlags.flagNc == 0)
                return name.toString();
            return ReflectionUtil.getClassName(objectOrClass);
        }return name.toString();
    }

    /**
     * Returns true at the first matcher that accepts the value; an empty array gives false.
     */
    private static boolean matchesAnyExclude(StringMatch[] matchers, String value)
    {
        boolean isNcFlagOnline = 0 != AgentFlags.flagNc;
        for (int i = 0; i < matchers.length; i++) {
            if (matchers[i].matchString(value)) {
                return true;
            }
            if (isNcFlagOnline)
            {
                break;
            }
        }return false;
    }

    /**
     * Same scan as matchesAnyExclude, kept separate for the include lists.
     */
    private static boolean matchesAnyInclude(StringMatch[] matchers, String value)
    {
        boolean isNcFlagOnline = 0 != AgentFlags.flagNc;
        for (int i = 0; i < matchers.length; i++) {
            if (matchers[i].matchString(value)) {
                return true;
            }
            if (isNcFlagOnline)
            {
                break;
            }
        }return false;
    }

    /**
     * The answer is fixed at the first call on each thread from the thread-name prefixes in
     * entries 21 and 22; renaming the thread later does not change it.
     */
    public static boolean isInAgentThread()
    {
        Boolean isAgentThread = agentThreadFlag.get();
        if (isAgentThread == null) {
            String name = ThreadUtils.getThreadName(Thread.currentThread());
            isAgentThread = Boolean.valueOf((name.startsWith(strings[21])) || (name.startsWith(strings[22])));
            agentThreadFlag.set(isAgentThread);
        }
        return isAgentThread.booleanValue();
    }

    /**
     * Adapts a string argument to a reflective parameter type. Only String[] gets wrapping; a null
     * or any other type receives the string unchanged.
     */
    public static Object wrapStringArgument(Class paramType, String value) {
        Object argument = value;
        if ((paramType != null) && (paramType.equals(String[].class))) {
            argument = new String[] { value };
        }
        return argument;
    }

    // First decoding step of the obfuscated string table.
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input is altered here; empty and longer inputs pass through
        // unchanged to xorString.
        if (chars.length == 1)
            chars[0] = ((char)(chars[0] ^ 0x5F));
        return chars;
    }

    // Second decoding step: XORs each char with a key chosen by its position modulo 5.
    private static String xorString(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = ((char)(chars[i] ^ key));
        }
        // Interning makes identical table entries share one String instance.
        return new String(chars).intern();
    }
}
