/*
 * Reports CQL remoting failures as exit calls, but only when a Throwable can be recovered from the
 * intercepted call's arguments. At method end there are two cases. For the method named
 * stringTable[0], it reads a field from params[0] and passes it reflectively to a method on
 * params[1], whose class must match a fixed name; a Throwable result becomes the error. For the
 * method named stringTable[6], the third argument is used directly when it is a Throwable. The
 * inherited end handling runs only when an error was found. createState builds the exit-call node,
 * filling in socket address and host object by reflection for the first method only.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetSocketAddress;
import java.util.Arrays;

public class CqlRemotingErrorExitPoint extends CqlRemotingExitPoint {
    private static final int interceptorId;
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final String[] stringTable;
    private static final Class[] paramTypes;
    private static final String[] methodNames;
    private static final Logger log;
    
    @Override
    public void onMethodEndTracked(Object thiz, Object rv, String className, String methodName, Object[] params, Throwable e, Object state, int objectIndex) {
        // Stays null unless one of the two branches below recovers a Throwable. The incoming e
        // parameter is never used, so the intercepted method's own thrown exception is not what
        // gets reported here.
        Throwable rerror = null;
        if (methodName.equals(stringTable[0])) {
            // Needs at least two arguments, and the runtime class name of the second argument must
            // equal a fixed name; otherwise no error is built for this method.
            if (params.length >= 2
                    && params[1].getClass().getName().equals(stringTable[4])) {
                Object rootErrorMessage;
                try {
                    // The value read from the first argument is the only argument passed to the
                    // method below. If reflection fails it falls back to null, and the invoke is
                    // still attempted with that null.
                    rootErrorMessage = ReflectionUtil.getFieldValue(params[0], stringTable[1]);
                } catch (ReflectionException2 e1) {
                    if (!e1.isAlreadyReported()) {
                        log.warn(stringTable[7], e1);
                    }
                    rootErrorMessage = null;
                }
                
                Object throwableValue = null; 
                try {
                    // Arrays.asList(x).toArray() wraps the single value in an Object[] of length
                    // one. That matches paramTypes, which declares one InetSocketAddress
                    // parameter.
                    throwableValue = ReflectionUtil.invokeMethod(params[1], stringTable[5], paramTypes, Arrays.asList(rootErrorMessage).toArray());
                } catch (ReflectionException2 e1) {
                    if (!e1.isAlreadyReported()) {
                        log.warn(stringTable[8] + params[1], e1);
                    }
                }
                // instanceof also rejects null, so a failed invoke or a non-Throwable result
                // leaves rerror null.
                if (throwableValue instanceof Throwable) {
                    rerror = (Throwable)throwableValue;
                }
            }
        } else if (methodName.equals(stringTable[6])
                && params != null && params.length >= 3
                && params[2] instanceof Throwable) {
            rerror = (Throwable)params[2];
        }
        // Passing rerror in place of e makes the parent record the recovered error. When nothing
        // was recovered, the parent's end handling is skipped entirely.
        if (rerror != null) {
            super.onMethodEndTracked(thiz, rv, className, methodName, params, rerror, state, objectIndex);
        }
    }
    
    @Override
    protected TransactionNode createState(TransactionThreadState ctx, AbstractExitCallInterceptor interceptor, Object thiz, String className, String methodName, Object[] params, int objectIndex) {
        // Only the first method gets a populated node. The value at the methodNames path from thiz
        // becomes the node's current object, the field read from params[0] is given to
        // readSocketAddress, and a field of thiz becomes the host object.
        if (methodName.equals(stringTable[0])) {
            try {
                Object current = ReflectionUtil.getValueByPath(thiz, methodNames, null);
                CQLRemotingCurrentExitCall rv = new CQLRemotingCurrentExitCall(this, current);
                rv.readSocketAddress(ReflectionUtil.getFieldValue(params[0], stringTable[1]), true);
                rv.setHostObject(ReflectionUtil.getFieldValue(thiz, stringTable[3]));
                return rv;
            } catch (ReflectionException2 e) {
                if (!e.isAlreadyReported()) {
                    log.warn(stringTable[2], e);
                }
            }
        }
        
        return new CQLRemotingCurrentExitCall(this, null);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }
    
    @Override
    public String getName() {
        return interceptorName;
    }
    
    @Override
    public String getDescription() {
        return interceptorDescription;
    }
    
    @Override
    protected boolean isSnapshotSupported() {
        return true;
    }
    
    @Override
    protected void reportSnapshot(TransactionNode nodeCurrentState, Object thiz, String className, String methodName, Object[] params, Throwable uncaughtException, Object returnValue, final SnapshotExitCall exitCall) {
        // NOP
    }
    
    @Override
    protected boolean shouldFinishOnEnd(TransactionNode nodeCurrentState) {
        // Returning true asks the base class to finish the node at method end; the parent's
        // shouldFinish returns false.
        return true;
    }

    /**
     * Converts the text to a fresh char array. Only a one-character input has its char XORed with
     * 0x70 here, and decodeString then applies its position key on top of that.
     */
    private static char[] stringToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x70;
        }
        return chars;
    }
    
    // reverses the XOR encoding of the string constants
    private static String decodeString(char[] chars) {
        // Keys repeat every five positions by index % 5, and the array is changed in place.
        // Interning lets equal constants share one String instance.
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }

    static {
        interceptorName = decodeString(stringToChars(""));
        interceptorDescription = decodeString(stringToChars(""));
        stringTable = new String[] {
                decodeString(stringToChars("")),
                decodeString(stringToChars("")),
                decodeString(stringToChars("")),
                decodeString(stringToChars("")),
                decodeString(stringToChars("")),
                decodeString(stringToChars("")),
                decodeString(stringToChars("")),
                decodeString(stringToChars("")),
                decodeString(stringToChars("")),
        };
        // The id is the ordinal of the registry enum constant, so it follows that constant's
        // position in the enum.
        interceptorId = FastInterceptorClassRegistry.Id.CQLErrorInterceptor.ordinal();
        // One-parameter signature used to find the method invoked on params[1] in
        // onMethodEndTracked.
        paramTypes = new Class[]{InetSocketAddress.class};
        // Two-step path handed to ReflectionUtil.getValueByPath in createState.
        methodNames = new String[]{decodeString(stringToChars("")), decodeString(stringToChars(""))};
        log = Logger.getLogger(decodeString(stringToChars("")));
    }
    
}
