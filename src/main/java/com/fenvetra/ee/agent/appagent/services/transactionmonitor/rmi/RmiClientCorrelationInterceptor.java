/*
 * Writes a transaction correlation header into the object returned by an intercepted RMI client
 * call. reportEntry builds the header from the exit call context, or uses an empty header when
 * there is no context. storeCorrelationId then either puts it into a map field read reflectively
 * from the return value or passes it to a reflective method call. The interceptor creates no state
 * node, takes no snapshot, returns no exit call handler and doesn't finish nodes.
 * shouldPassReturnValueToOnMethodEnd is true, which is how the return value can reach the code
 * that stores the header.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.Serializable;
import java.util.Map;

public class RmiClientCorrelationInterceptor extends AbstractExitCallInterceptor {

    private static final String[] strings;

    static {
        // Ten strings decoded at class load. Indexes 4, 5 and 6 are used as the map key, the
        // reflective method name and the field name; the others are log text.
        String[] values = new String[10];
        values[0] = decodeString(stringToChars(""));
        values[1] = decodeString(stringToChars(""));
        values[2] = decodeString(stringToChars(""));
        values[3] = decodeString(stringToChars(""));
        values[4] = decodeString(stringToChars(""));
        values[5] = decodeString(stringToChars(""));
        values[6] = decodeString(stringToChars(""));
        values[7] = decodeString(stringToChars(""));
        values[8] = decodeString(stringToChars(""));
        values[9] = decodeString(stringToChars(""));
        strings = values;
    }

    
    private static final String description = decodeString(stringToChars(""));
    private static final String name = decodeString(stringToChars(""));
    private static final Logger logger = Logger.getLogger(decodeString(stringToChars("")));
    
    /**
     * Enum position in the fast interceptor registry, used as this interceptor's id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringRMIClientCorrelationInterceptor.ordinal();

    /**
     * The parameter signature of the reflective fallback call in storeCorrelationId: a String key
     * followed by a Serializable value.
     */
    private static final Class[] paramTypes = new Class[]{
        String.class, Serializable.class
    };

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * No node is made per call, which matches snapshots being unsupported and nodes never being
     * finished.
     */
    @Override
    protected TransactionNode createState(TransactionThreadState transactionContext, AbstractExitCallInterceptor exitCallInterceptor, Object instance, 
                                      String className, String methodName, Object[] params, int tag) {
        return null;
    }

    @Override
    protected boolean isSnapshotSupported() {
        return false;
    }

    @Override
    protected boolean shouldFinish(TransactionNode node) {
        return false;
    }

    @Override
    protected ExitCallResult createExitCallHandler(Object instance, String className, String methodName,
                                                 Object[] params, Throwable t, Object retVal, 
                                                 TransactionSnapshotContext snapshotContext, TransactionNode node) {
        return null;
    }

    /**
     * Entry is not flagged for reporting, but exit is, while the header work sits in reportEntry
     * and depends on the return value it receives.
     */
    @Override
    protected boolean shouldReportEntry(int tag) {
        return false;
    }

    @Override
    protected boolean shouldReportExit(int tag) {
        return true;
    }

    @Override
    protected void reportEntry(Object instance, String className, String methodName, 
                               Object[] params, Throwable t, Object retVal, TransactionContext exitCallContext, int tag) {
        try {
            String correlationHeader;
            if (exitCallContext != null) {

                // encode the caller properties into a correlation header
                correlationHeader = ExitCallCorrelator.buildCorrelationHeader(exitCallContext, getExitPointType(), exitCallContext.getTransactionId(), null, false, true);
            } else {
                // render empty correlation header
                correlationHeader = ExitCallCorrelator.emptyCorrelationHeader();
            }

            // Only a ReflectionException is caught here, and it is logged only when not
            // suppressed; any other exception, such as a failed Map cast, propagates.
            storeCorrelationId(retVal, correlationHeader);
        } catch (ReflectionException e) {
            if (!e.isSuppressed()) {
                logger.warn(strings[9], e);
            }
        }
    }

    @Override
    protected void reportSnapshot(TransactionNode node, Object instance, String className, String methodName, 
                                  Object[] params, Throwable t, Object retVal, SnapshotExitCall exitCall) 
    {
    }


    /**
     * The same fixed type is used when building the header above.
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    /* store the correlation id in the property map field of the given object, or through a reflective method call when that map is missing */
    private void storeCorrelationId(Object returnData, String correlationId) throws ReflectionException {

        // A null return value leaves nowhere to store the header, so it is dropped after an
        // optional debug message.
        if (returnData == null) {
            if (logger.isDebugEnabled()) {
                logger.debug((strings[2] + correlationId) + strings[1]);
            }
            return;
        }

        // The field value is cast to a raw Map; if the field holds something else, a
        // ClassCastException escapes, since only ReflectionException is declared.
        Map propertyMap = (Map) ReflectionUtil.getFieldValue(returnData, strings[6], true);

        
        // If the map is missing, the method named by strings[5] is called instead with the same
        // key, strings[4], and the header, using the (String, Serializable) signature.
        if (propertyMap == null) {
            ReflectionUtil.invokeMethod(returnData, strings[5], paramTypes, new Object[]{strings[4], correlationId});
            if (logger.isDebugEnabled()) {
                logger.debug((strings[8] + correlationId) + strings[0] + (strings[7]));
            }
        } else {
            // Puts the header under the same key as the fallback call, so a reader sees it under
            // one key whichever path stored it.
            propertyMap.put(strings[4], correlationId);
            if (logger.isDebugEnabled()) {
                logger.debug((strings[8] + correlationId) + strings[0] + (strings[3]));
            }
        }
    }

    /**
     * Only a one-character array is XORed, with 'h'; other lengths are returned untouched.
     */
    private static char[] stringToChars(String encChars) {

        char[] chars = encChars.toCharArray();

        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 'h');
            return chars;
        }
        else {
            return chars;
        }
    }

    /**
     * Each character is XORed in place with a key chosen by index mod 5; for example, index 6
     * gives 6 % 5 = 1 and uses 4.
     */
    private static String decodeString(char[] chars) {

        int charscount = chars.length;

        for (int i = 0; i < charscount; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 39);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 4);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 29);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 11);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 104);
            }
        }

        return new String(chars).intern();
    }


}
