/*
 * Records external calls for instrumented methods. Each tracked invocation is filtered and then
 * dispatched once: at method begin when the transaction definition does not collect the return
 * value, otherwise at method end with the return value and thrown exception. Dispatch gathers a
 * collection or array of call objects through the secondary gatherer config, then gathers targets
 * from each element with the data gatherer config. Each non-null target gets its own external call
 * on the transaction demarcator, named from the definition's gatherer configs, and is passed to
 * applyToTarget only if the secondary scope filters pass.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.reflect.ReflectionOperationException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;

public class ActivityProducerMultiExitInterceptor extends AbstractInterceptor {

    /**
     * Both values are built by decode when the class initializes, so getName and getDescription
     * return ready, interned strings.
     */
    public final static String interceptorName = decode(toChars(""));
    public final static String interceptorDescription = decode(toChars(""));

    /**
     * Roles by index: 0 is the fallback call name, 1 the error log message of both hooks, 2 the
     * prefix for the traced object, 3 the note for a secondary-filter rejection, 4 the prefix for
     * the call name, 5 the prefix for an array's debug string.
     */
    private final static String[] messages = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };

    private final static Logger LOGGER = Logger.getLogger(decode(toChars("")));

    public int getInterceptorId() {
        return FastInterceptorClassRegistryBoot.getActivityProducerMultiExitInterceptorId();
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * Together these flags give onMethodBeginTracked the parameters and give onMethodEndTracked
     * the return value, which dispatch needs when the definition collects the return.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public Object onMethodBeginTracked(Object instrumentedObject, String instrumentedClassName,
                                       String instrumentedMethodName, Object[] params, int schemaNumber) {
        // Any Throwable from lookup, filtering, gathering or tracing is logged below rather than
        // rethrown into the instrumented method.
        try {
            // Calls on agent threads are skipped, so the agent's own work produces no external
            // calls.
            if (CustomActivityHelper.isInAgentThread()) {
                return null;
            }

            // The definition for this slot is used without a null check; a missing one throws
            // inside the try and is logged.
            TransactionDefinition transactionDefinition = CustomActivityHelper.findDataGathererForSlot(schemaNumber);

            // Thrown and return value are passed as null because neither exists yet at method
            // begin.
            if (!CustomActivityHelper.passesActivityFilters(transactionDefinition.getActivityScope(),
                    instrumentedObject, instrumentedClassName, instrumentedMethodName, params, null, null)) {
                return null;
            }

            // If we don't have to aggregate on the return value, handle the invocation now.
            if (!transactionDefinition.getCollectReturn()) {
                // Example: with getCollectReturn false, dispatch runs here with null return and
                // thrown, and the end hook's matching check skips it, so the invocation is traced
                // once.
                dispatchInvocation(instrumentedObject, instrumentedClassName, instrumentedMethodName, params,
                        null, null, schemaNumber, transactionDefinition);
            }
        } catch (Throwable throwable) {
            LOGGER.error(messages[1], throwable);
        }

        // Null is returned on every path; no per-call state is carried from this hook to the end
        // hook.
        return null;
    }

    public void onMethodEndTracked(Object state, Object instrumentedObject, String instrumentedClassName,
                                   String instrumentedMethodName, Object[] params, Throwable thrown,
                                   Object returnValue, int schemaNumber) {
        try {
            if (CustomActivityHelper.isInAgentThread()) {
                return;
            }

            TransactionDefinition transactionDefinition = CustomActivityHelper.findDataGathererForSlot(schemaNumber);

            // The primary filter gets the same arguments as at begin, including null thrown and
            // return value, even though real values are available here.
            if (!CustomActivityHelper.passesActivityFilters(transactionDefinition.getActivityScope(),
                    instrumentedObject, instrumentedClassName, instrumentedMethodName, params, null, null)) {
                return;
            }

            // If we haven't already handled the invocation, handle it now.
            if (transactionDefinition.getCollectReturn()) {
                // Only this path hands real returnValue and thrown to gathering, naming and the
                // secondary filter.
                dispatchInvocation(instrumentedObject, instrumentedClassName, instrumentedMethodName, params,
                        returnValue, thrown, schemaNumber, transactionDefinition);
            }
        } catch (Throwable throwable) {
            LOGGER.error(messages[1], throwable);
        }
    }

    /**
     * Returns true once a collection or array has been walked, even if no element yields targets.
     * Returns false with no transaction context, with a current node present, with nothing
     * gathered, or with a single object that is neither a collection nor an array.
     */
    private boolean dispatchInvocation(Object instrumentedObject, String instrumentedClassName,
            String instrumentedMethodName, Object[] params, Object returnValue, Throwable thrown,
            int schemaNumber, TransactionDefinition transactionDefinition)
            throws ClassNotFoundException, ReflectionOperationException {

        TransactionContext tc = TransactionMonitorService4.getInstance().getCurrentTransactionContext();
        // Tracing needs an active transaction context with no current node; in any other state the
        // invocation is ignored.
        if (null == tc || null != TransactionMonitorService4.getInstance().getCurrentNode()) {
            return false;
        }

        // We want to get one or more external calls - target objects that have the relevant metric information.
        Object externalCallObjectOrObjects = MethodDataExtractor.gatherObject(instrumentedObject,
                instrumentedClassName, instrumentedMethodName, params, returnValue,
                transactionDefinition.getSecondaryConfig());

        if (null == externalCallObjectOrObjects) {
            return false;
        }

        // Case 1: Collection.
        if (externalCallObjectOrObjects instanceof Collection) {
            // The gathered value is cast unchecked; elements whose targets gather to null are
            // skipped and the loop goes on.
            for (Object externalCallObject : (Collection<Object>)externalCallObjectOrObjects) {
                // Using the activity target data gatherer as "input", gather whatever objects the user is interested in
                // annotating with the labels.
                Object targets = MethodDataExtractor.gatherObject(externalCallObject, instrumentedClassName,
                    instrumentedMethodName, params, returnValue, transactionDefinition.getDataGathererConfig());

                if (null != targets) {
                    traceExternalCall(targets, transactionDefinition, tc, instrumentedObject,
                            instrumentedClassName, instrumentedMethodName, params, thrown, returnValue, schemaNumber);
                }
            }

            return true;
        }
        // Case 2: Array.
        else if (ClassNameUtil.isArrayClass(externalCallObjectOrObjects.getClass())) {
            // The debug string is built only when debug is on.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(messages[5] + ReflectionUtil.toDebugString(externalCallObjectOrObjects));
            }

            for (Object externalCallObject : (Object[])externalCallObjectOrObjects) {
                // Using the activity target data gatherer as "input", gather whatever objects the user is interested in
                // annotating with the labels.
                Object targets = MethodDataExtractor.gatherObject(externalCallObject, instrumentedClassName,
                    instrumentedMethodName, params, returnValue, transactionDefinition.getDataGathererConfig());

                if (null != targets) {
                    traceExternalCall(targets, transactionDefinition, tc, instrumentedObject,
                            instrumentedClassName, instrumentedMethodName, params, thrown, returnValue, schemaNumber);
                }
            }

            return true;
        }

        // A single gathered object that is neither a collection nor an array is not traced.
        return false;
    }

    /**
     * Opens one external call per target and closes it in the finally block, so begin and end stay
     * paired when the secondary filter rejects the target or applyToTarget throws.
     */
    private void traceExternalCall(Object externalCallObject, TransactionDefinition transactionDefinition,
            TransactionContext tc, Object instrumentedObject, String instrumentedClassName,
            String instrumentedMethodName, Object[] params, Throwable thrown, Object returnValue, int schemaNumber)
            throws ClassNotFoundException, ReflectionOperationException {
        // The debug flag is read once and reused for the three debug messages below.
        final boolean debug = LOGGER.isDebugEnabled();
        if (debug) {
            LOGGER.debug(messages[2] + externalCallObject);
        }

        ITransactionDemarcator d = TransactionMonitorService4.getTransactionDemarcator();

        // The name must exist before the call opens because beginExternalCall takes it, here as
        // both of its name arguments.
        String externalCallName = buildCallName(transactionDefinition, externalCallObject, instrumentedObject,
                instrumentedClassName, instrumentedMethodName, params, thrown, returnValue);

        if (debug) {
            LOGGER.debug(messages[4] + externalCallName);
        }

        // The returned id ties the applyToTarget step below to this call.
        String ecId = d.beginExternalCall(
                externalCallName, externalCallName, false);

        try {
            // Only apply to the target if it passes the secondary activity filters.
            if (!CustomActivityHelper.passesActivityFilters(transactionDefinition.getSecondaryScope(),
                    instrumentedObject, instrumentedClassName, instrumentedMethodName, params, thrown, returnValue)) {
                if (debug) {
                    LOGGER.debug(messages[3]);
                }

                // This early return still runs the finally block, so a rejected target leaves an
                // external call that was both begun and ended.
                return;
            }

            CustomActivityHelper.applyToTarget(externalCallObject, ecId, transactionDefinition, LOGGER);
        } finally {
            // Ends the call opened above on every exit from the try.
            d.endExternalCall(false, null);
        }
    }

    /**
     * Builds the external call name for a given object from the data gatherer configs.
     * Falls back to a default name if nothing is found.
     */
    private String buildCallName(TransactionDefinition transactionDefinition, Object targetObject, Object instrumentedObject, String instrumentedClassName,
                                 String instrumentedMethodName, Object[] params,
                                 Throwable thrown,
                                 Object returnValue) {
        // Stays null when the definition has no gatherer configs, which sends the method to the
        // fallback name.
        String retName = null;

        MethodInvocationDataGathererConfig[] configs = transactionDefinition.getDataGathererConfigs();
        if (null != configs) {
            // Use the target object when the definition is active, otherwise the instrumented object.
            Object finalObject = transactionDefinition.getActive() ? targetObject : instrumentedObject;

            StringBuilder retNameBuilder = new StringBuilder();
            // Configs are visited in array order, which fixes the order of the parts in the name.
            for (int i = 0; i < configs.length; i++) {
                // Each config extracts one string from the chosen object, which may be null or
                // empty.
                String s = MethodDataExtractor.gatherString(finalObject,
                        instrumentedClassName, instrumentedMethodName,
                        params,
                        returnValue,
                        configs[i]);

                // Append every non-empty gathered string.
                if (StringUtils.isNotEmpty(s)) {
                    // The separator is added only after an earlier part, so it never starts the
                    // name.
                    if (retNameBuilder.length() > 0) {
                        retNameBuilder.append("");
                    }

                    retNameBuilder.append(s);
                }
            }
            // Example: three configs yielding a non-empty part, an empty string and another
            // non-empty part give those two parts joined in config order; if all are empty the
            // result is empty and the fallback applies.
            retName = retNameBuilder.toString();
        }

        if (StringUtils.isEmpty(retName)) {
            retName = messages[0];
        }

        return retName;
    }

    // Single-character strings get their first character masked before decoding.
    private static char[] toChars(String s) {
        // toCharArray returns a new array, so decode's in-place writes do not touch the literal.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // A one-character input is XORed with 79 here and then with 82, the position-zero key,
            // in decode.
            chars[0] ^= 79;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // The key cycles with position: i modulo 5 picks one of five keys. Example: i = 7 gives 7
        // % 5 = 2, key 19; i = 5 wraps back to key 82.
        for (int i = 0, n = chars.length; i < n; i++) {
            char value = chars[i];
            char key;
            switch (i % 5) {
                case 0:
                    key = (char) 82;
                    break;
                case 1:
                    key = (char) 12;
                    break;
                case 2:
                    key = (char) 19;
                    break;
                case 3:
                    key = (char) 85;
                    break;
                default:
                    key = (char) 79;
                    break;
            }
            // The array is overwritten in place, and XOR undoes itself, so a second decode with
            // the same keys restores the input.
            chars[i] = (char) (value ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
