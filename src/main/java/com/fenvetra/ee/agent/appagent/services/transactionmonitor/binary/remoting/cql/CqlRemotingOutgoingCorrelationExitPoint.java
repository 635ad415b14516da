/*
 * Adds a correlation id to an outgoing CQL request object through reflection, and creates no
 * transaction node or snapshot of its own. reportEntry gets the id from correlationHeader, which
 * builds it from the current business transaction and node. targetKind then picks how to deliver
 * it: kind 0 calls a byte-array method on the target through injectHeader, kind 1 rebuilds an
 * array field through appendToArray, and any other kind is only traced. Both delivery paths encode
 * the id with encodeHeader into a per-thread byte buffer and fill per-thread argument arrays, so
 * every call on a thread reuses the same objects. Class names, member names and log texts are
 * stored masked and unmasked once in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * CQL transport exit point that adds the correlation header to outgoing requests.
 */
public class CqlRemotingOutgoingCorrelationExitPoint extends AbstractExitCallInterceptor {

    private static final int interceptorId;
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final Logger log;
    private static final String firstClassName;
    private static final String secondClassName;
    private static final Class<?>[] bufferParamTypes;
    private static final String helperClassName;
    private static final String elementClassName;
    private static final Class<?>[] listParamTypes;
    /**
     * These are the values targetKind returns; reportEntry switches on the same literal numbers 0,
     * 1 and 2.
     */
    private static final int KIND_MATCH_FIRST = 0;
    private static final int KIND_MATCH_SECOND = 1;
    private static final int KIND_OTHER = 2;
    /**
     * Holds each thread's header buffer, which encodeHeader reuses and replaces with a larger one
     * when the recorded length is too small.
     */
    private static final ThreadLocal<HeaderBuffer> buffers;
    /**
     * Per-thread argument array whose first slot carries the list for the list-taking method in
     * appendToArray; that slot is cleared after each call.
     */
    private static ThreadLocal<Object[]> listArgs;
    /**
     * Per-thread argument array matching bufferParamTypes, shared by injectHeader and
     * createHeaderObject, which write only slots 0 and 2.
     */
    private static ThreadLocal<Object[]> reflectArgs;
    /**
     * Unmasked log texts, member names and the charset name, looked up by fixed index; index 0 is
     * passed to getBytes as a charset name.
     */
    private static final String[] stringTable;

    static {
        // Each string is unmasked here exactly once; decode and toChars use no other field, so the
        // order of these assignments does not matter.
        interceptorName = decode(toChars(""));
        interceptorDescription = decode(toChars(""));
        elementClassName = decode(toChars(""));
        secondClassName = decode(toChars(""));
        firstClassName = decode(toChars(""));
        helperClassName = decode(toChars(""));
        stringTable = new String[]{
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars(""))
        };
        // The interceptor id is the ordinal of this interceptor's entry in the registry enum.
        interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingOutgoingCorrelationInterceptor.ordinal();
        log = Logger.getLogger(decode(toChars("")));
        // Parameter list of the reflected methods taking a byte array and two ints: callers put
        // the bytes in slot 0 and the used length in slot 2.
        bufferParamTypes = new Class[]{byte[].class, Integer.TYPE, Integer.TYPE};
        listParamTypes = new Class[]{List.class};
        // The thread-local subclasses supply each thread's first buffer and argument arrays.
        buffers = new HeaderBufferThreadLocal();
        listArgs = new ListArgsThreadLocal();
        reflectArgs = new BufferArgsThreadLocal();
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin () {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd () {
        return true;
    }

    /**
     * No node is created and none is finished, so this interceptor only writes the header and is
     * never reported as a separate exit call.
     */
    @Override
    protected TransactionNode createState (TransactionThreadState context, AbstractExitCallInterceptor interceptor, Object target, String className, String methodName, Object args[], int flags) {
        return null;
    }

    @Override
    protected boolean shouldFinish (TransactionNode exitCall) {
        return false;
    }

    @Override
    protected void reportEntry (Object obj, String cls, String m, Object args[], Throwable throwable, Object threadLocalState, TransactionContext bci, int flags) {
        // A null id means the transaction context failed one of the checks in correlationHeader;
        // nothing is written to the target then.
        String correlationId = correlationHeader(bci, obj);
        if (correlationId != null) {
            boolean traceLog;
            Object correlationState = threadLocalState;
            // threadLocalState must be non-null here, because targetKind reads its class.
            int kind = targetKind(correlationState);
            switch (kind) {
                case 0:
                    injectHeader(correlationState, correlationId);
                    traceLog = false;
                    break;
                case 1:
                    // The same state object is passed as both target and list; appendToArray reads
                    // the array it extends from a field of the target.
                    appendToArray(correlationState, threadLocalState, correlationId);
                    traceLog = false;
                    break;
                case 2:
                    traceLog = true;
                    break;
                default:
                    traceLog = true;
                    break;
            }
            // only targets of an unsupported class are traced
            if (traceLog && CqlRemotingOutgoingCorrelationExitPoint.log.isTraceEnabled()) {
                CqlRemotingOutgoingCorrelationExitPoint.log.trace(CqlRemotingOutgoingCorrelationExitPoint.stringTable[10] + correlationState.getClass().getName());
            }
        }
        else {
            CqlRemotingOutgoingCorrelationExitPoint.log.debug(CqlRemotingOutgoingCorrelationExitPoint.stringTable[11]);
        }
    }

    /**
     * Returns an id only when the context, its business transaction, that transaction's validity,
     * its node and the node's name all pass their checks. Each failed check leaves the result null
     * and logs the reason at debug level when debug is on.
     */
    private String correlationHeader (TransactionContext bci, Object argument) {
        boolean flag = AgentFlags.flagFc;
        String correlationId = null;
        boolean debug = log.isDebugEnabled();
        if (bci != null) {
            BusinessTransaction2 bt = bci.getBusinessTransaction();
            if (bt != null) {
                if (bt.isValid()) {
                    TransactionNode node = bci.getTransaction();
                    if (node != null) {
                        String nodeDetail = node.getName2();
                        if (nodeDetail != null) {
                            if (debug) {
                                log.debug(CqlRemotingOutgoingCorrelationExitPoint.stringTable[4] + node + CqlRemotingOutgoingCorrelationExitPoint.stringTable[2] + nodeDetail);
                            }
                            // The base id comes from the shared correlator for this context and
                            // node.
                            correlationId = ExitCallCorrelator.correlationHeader(bci, node);
                            // If the extractor reports the argument's class as excluded, the fixed
                            // suffix from table entry 1 is appended, so id "X" becomes "X"
                            // followed by that suffix.
                            if (RemotingDetailExtractor.isExcludedClass(argument)) {
                                correlationId += CqlRemotingOutgoingCorrelationExitPoint.stringTable[1];
                            }
                        }
                        else if (!debug) {
                            if (flag) {
                                return null;
                            }
                            return null;
                        }
                        else {
                            log.debug(CqlRemotingOutgoingCorrelationExitPoint.stringTable[9] + bci);
                        }
                    }
                    else if (debug) {
                        log.debug(CqlRemotingOutgoingCorrelationExitPoint.stringTable[7] + bci);
                    }
                }
                else if (debug) {
                    log.debug(CqlRemotingOutgoingCorrelationExitPoint.stringTable[3] + bt.getName() + CqlRemotingOutgoingCorrelationExitPoint.stringTable[5] + bt.getId());
                }
            }
            else if (debug) {
                log.debug(CqlRemotingOutgoingCorrelationExitPoint.stringTable[6]);
            }
        }
        else if (debug) {
            log.debug(CqlRemotingOutgoingCorrelationExitPoint.stringTable[8]);
        }
        return correlationId;
    }

    @Override
    protected boolean shouldReportEntry (int flag) {
        // Returns false for every flag, while shouldReportExit below returns true for every flag.
        return false;
    }

    @Override
    protected void reportSnapshot (TransactionNode node, Object obj, String cls, String m, Object args[], Throwable throwable, Object threadLocalState, SnapshotExitCall snapshot) {
    }

    @Override
    protected boolean shouldReportExit (int flag) {
        return true;
    }

    @Override
    protected boolean isSnapshotSupported () {
        return false;
    }

    @Override
    protected ExitCallResult createExitCallHandler (Object obj, String cls, String m, Object args[], Throwable throwable, Object threadLocalState, TransactionSnapshotContext transactionSnapshotContext, TransactionNode node) {
        return null;
    }

    @Override
    protected TransactionExitPointType getExitPointType () {
        // The exit point is typed CUSTOM, and its name is table entry 21.
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName () {
        return CqlRemotingOutgoingCorrelationExitPoint.stringTable[21];
    }

    @Override
    protected boolean isSnapshotEnabled () {
        return false;
    }

    /**
     * A class name equal to the first name gives 0, equal to the second gives 1, anything else
     * gives 2. When flagFc is off, a first-name match returns 0 at once; when it is on, the
     * second-name check still runs and can replace 0 with 1.
     */
    private int targetKind (Object target) {
        String targetClassName = target.getClass().getName();
        int res = 2;
        if (targetClassName.equals(firstClassName)) {
            res = 0;
            if (!AgentFlags.flagFc) {
                return res;
            }
        }
        if (targetClassName.equals(secondClassName)) {
            res = 1;
        }
        return res;
    }

    /**
     * Writes the encoded id into the target by calling the method named by table entry 20 with the
     * buffer, the slot-1 int left in the thread's array, and the used length.
     */
    private void injectHeader (Object target, String correlationId) {
        try {
            Object[] args = reflectArgs.get();
            HeaderBuffer correlationInfo = encodeHeader(correlationId);
            // The whole reused buffer is passed, not a trimmed copy, so the length in slot 2 tells
            // the callee how many bytes are valid.
            args[0] = correlationInfo.bytes;
            args[2] = correlationInfo.length;
            ReflectionUtil.invokeMethod(target, CqlRemotingOutgoingCorrelationExitPoint.stringTable[20], bufferParamTypes, args);
        }
        catch (UnsupportedEncodingException ex) {
            // Encoding and reflection failures are caught here and not rethrown, so they never
            // reach the intercepted call; suppressed reflection errors are not logged at all.
            log.debug(CqlRemotingOutgoingCorrelationExitPoint.stringTable[15], ex);
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                log.error(CqlRemotingOutgoingCorrelationExitPoint.stringTable[12] + e);
                log.debug(CqlRemotingOutgoingCorrelationExitPoint.stringTable[18], e);
            }
        }
    }

    /**
     * Loads the helper and element classes, builds a header object from the encoded id, then
     * replaces the target's array field with a copy that is one element longer and ends with that
     * object. If any step fails, it logs and leaves the target unchanged.
     */
    private void appendToArray (Object target, Object list, String correlationId) {
        try {
            ClassLoader loader = target.getClass().getClassLoader();
            // Both classes are resolved through the target's own loader and are not initialised,
            // so names are looked up in the same loader that defined the target.
            Class<?> helperClass = Class.forName(helperClassName, false, loader);
            Class<?> elementClass = Class.forName(elementClassName, false, loader);
            HeaderBuffer correlationInfo = encodeHeader(correlationId);
            Object correlationObject = createHeaderObject(helperClass, correlationInfo);
            // A null result from createHeaderObject means building the header failed and has
            // already been logged, so nothing more is done.
            if (correlationObject != null) {
                // The field named by table entry 16 must hold an object array; if it is null, the
                // rebuild is skipped and only the closing debug line is logged.
                Object[] contexts = (Object[]) ReflectionUtil.getFieldValue(target, CqlRemotingOutgoingCorrelationExitPoint.stringTable[16]);
                if (contexts != null) {
                    // The copy is typed by the element class so the receiving method gets the
                    // right array type. For example, a field holding 2 entries gives a 3-slot
                    // array with the header object in slot 2.
                    Object[] newContexts = (Object[]) Array.newInstance(elementClass, contexts.length + 1);
                    System.arraycopy(contexts, 0, newContexts, 0, contexts.length);
                    newContexts[contexts.length] = correlationObject;
                    // Arrays.asList wraps the new array without copying it, giving a fixed-size
                    // list that is handed to the declared method named by table entry 14.
                    List<Object> contextList = Arrays.asList(newContexts);
                    Object[] args = listArgs.get();
                    args[0] = contextList;
                    ReflectionUtil.invokeDeclaredMethod(target.getClass(), target, CqlRemotingOutgoingCorrelationExitPoint.stringTable[14], listParamTypes, args);
                    // Clearing the slot keeps the per-thread array from holding on to the list
                    // after the call.
                    args[0] = null;
                    log.debug(CqlRemotingOutgoingCorrelationExitPoint.stringTable[17]);
                    // When flagFc is off, a successful update returns here; when it is on, control
                    // falls through to the second debug line.
                    if (!AgentFlags.flagFc) {
                        return;
                    }
                }
                log.debug(CqlRemotingOutgoingCorrelationExitPoint.stringTable[13]);
            }
        }
        catch (ClassNotFoundException e) {
            log.debug(CqlRemotingOutgoingCorrelationExitPoint.stringTable[19], e);
        }
        catch (UnsupportedEncodingException ex) {
            log.debug(CqlRemotingOutgoingCorrelationExitPoint.stringTable[15], ex);
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                log.error(CqlRemotingOutgoingCorrelationExitPoint.stringTable[12] + e);
                log.debug(CqlRemotingOutgoingCorrelationExitPoint.stringTable[18], e);
            }
        }
    }

    /**
     * Writes the header bytes, their length, a fixed marker and a zero short into a reused per-thread buffer.
     */
    private HeaderBuffer encodeHeader (String data) throws UnsupportedEncodingException {
        byte[] bytes = data.getBytes(CqlRemotingOutgoingCorrelationExitPoint.stringTable[0]);
        // Adds 8 bytes for two ints and 2 for a short. A 10-byte id gives 20: bytes 0–9 hold the
        // id, 10–13 its length 10, 14–17 the marker, 18–19 zero.
        int paddedSize = (bytes.length + 8 + 2);
        HeaderBuffer result = buffers.get();
        // The check compares against the length recorded by the previous call, not against the
        // array's capacity; a new buffer is created for the size plus 20 and stored for this
        // thread.
        if (result.length < paddedSize) {
            result = new HeaderBuffer(paddedSize + 20);
            buffers.set(result);
        }
        // Zeroing the whole array clears bytes left over from a longer earlier header.
        Arrays.fill(result.bytes, (byte) 0);
        result.length = paddedSize;
        // ByteBuffer.wrap writes big-endian by default, starting at index 0 of the shared array.
        ByteBuffer thrift = ByteBuffer.wrap(result.bytes);
        thrift.put(bytes);
        thrift.putInt(bytes.length);
        thrift.putInt(-1091568946);
        thrift.putShort((short) 0);
        return result;
    }

    /**
     * Builds the header object by calling the declared method named by table entry 23, passing the
     * helper class as both class and receiver, with the same byte-array arguments as injectHeader.
     * Any failure returns null, which makes appendToArray skip the field update.
     */
    private Object createHeaderObject (Class<?> clazz, HeaderBuffer correlationInfo) {
        try {
            Object[] args = reflectArgs.get();
            args[0] = correlationInfo.bytes;
            args[2] = correlationInfo.length;
            return ReflectionUtil.invokeDeclaredMethod(clazz, clazz, CqlRemotingOutgoingCorrelationExitPoint.stringTable[23], bufferParamTypes, args);
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                log.error(CqlRemotingOutgoingCorrelationExitPoint.stringTable[12] + e);
                log.debug(CqlRemotingOutgoingCorrelationExitPoint.stringTable[18], e);
            }
        }
        catch (Exception ex) {
            log.error(CqlRemotingOutgoingCorrelationExitPoint.stringTable[22], ex);
        }
        return null;
    }

    @Override
    public int getInterceptorId () {
        return interceptorId;
    }

    @Override
    public String getName () {
        return interceptorName;
    }

    @Override
    public String getDescription () {
        return interceptorDescription;
    }

    /**
     * A single-character input has its only char XORed with a constant before decode applies its
     * own key, so it is masked twice; longer inputs pass through unchanged.
     */
    private static char[] toChars (String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6d;
        }
        return chars;
    }

    /**
     * Turns a masked character array back into a string.
     */
    private static String decode (char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key is chosen by position modulo 5, so the key pattern repeats every five
            // characters.
            switch (index % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
