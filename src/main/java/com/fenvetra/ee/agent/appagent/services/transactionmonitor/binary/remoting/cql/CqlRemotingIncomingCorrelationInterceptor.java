/*
 * Reads a correlation token from the tail of an incoming CQL response frame and attaches it to the
 * current transaction. On method begin it takes the buffer field of the third argument and reads
 * two int properties of it, offset and bufferLimit. It then walks backwards: a fixed marker int,
 * then a length int, then that many token bytes. Before each read it checks that the position
 * stays above bufferLimit. A decoded token becomes the correlation header, and the context's
 * session is stamped with SESSION_TIMEOUT. Per-thread argument arrays and a reusable byte buffer
 * avoid allocating on each reflective read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CqlRemotingIncomingCorrelationInterceptor extends AbstractInterceptor {
    private static final int interceptorId;
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final String[] stringTable;
    private static final Logger log;
    private static final Class<?>[] intParamTypes;
    private static final Class<?>[] readParamTypes;
    private static final int BUFFER_SIZE = 1024;
    /**
     * Token lengths must be strictly between MIN_STRING_LENGTH (20) and MAX_STRING_LENGTH (1024),
     * so 21 to 1023 pass.
     */
    private static final int MIN_STRING_LENGTH = 20;
    private static final int MAX_STRING_LENGTH = BUFFER_SIZE;
    private static final long SESSION_TIMEOUT = 30000L;
    /**
     * Per-thread reusable argument arrays. Each read overwrites their slots, so their contents are
     * only meaningful for the call in progress.
     */
    private static final ThreadLocal<Object[]> singleIntArgs;
    private static final ThreadLocal<Object[]> readArgs;
    private static final ThreadLocal<byte[]> byteBuffer;
    public Object onMethodBeginTracked(Object thiz, String className, String methodName, Object[] params, int objectIndex) {
        // Read once so the whole walk sees one value. When false, each failed check leaves through
        // a labelled break and the method returns early. When true, control also runs on into the
        // following log steps.
        final boolean alternateFlow = RuntimeFlags.alternateFlow;
        // params[2] is taken as the response frame; a null buffer skips all parsing and returns
        // null.
        Object responseBuffer = readBufferField(params[2]);
        if (responseBuffer != null) {
            try {
                int bufferLimit = (Integer) ReflectionUtil.getPropertyValue(responseBuffer, stringTable[4]);
                int offset = ((Integer) ReflectionUtil.getPropertyValue(responseBuffer, stringTable[3])).intValue();
                // The marker int is expected six bytes before the offset value.
                offset -= 6;
    
                // Each position must stay strictly above bufferLimit before anything is read
                // there.
                if (offset > bufferLimit) {
                    magicCheck: {
                        int maybeMagic = readIntAt(responseBuffer, offset);
                        // Any value other than this fixed marker means no token is read. That
                        // includes Integer.MIN_VALUE, which readIntAt returns on failure.
                        if (maybeMagic == -1091568946) {
                            log.debug(stringTable[6]);
                            // The length int sits four bytes before the marker.
                            offset -= 4;
                            if (offset > bufferLimit) {
                                int sizeOfCorrelationToken = readIntAt(responseBuffer, offset);
                                lengthCheck: {
                                    if (sizeOfCorrelationToken > MIN_STRING_LENGTH && sizeOfCorrelationToken < MAX_STRING_LENGTH) {
                                        if (log.isDebugEnabled()) {
                                            log.debug(stringTable[2] + sizeOfCorrelationToken);
                                        }
                                        // Example: offset 500 and bufferLimit 100 put the marker
                                        // at 494 and the length at 490. With length 36 the token
                                        // starts at 454 and ends at 489, just before the length
                                        // field.
                                        offset -= sizeOfCorrelationToken;
                                        if (offset > bufferLimit) {
                                            // Null when the reflective read or the charset
                                            // decoding fails; that case goes to the else branch
                                            // below.
                                            String correlationGuid = readString(responseBuffer, offset, sizeOfCorrelationToken);
                                            if (correlationGuid != null) {
                                                if (log.isDebugEnabled()) {
                                                    log.debug(stringTable[10] + correlationGuid);
                                                }
                                                
                                                final TransactionMonitor tmon = AgentContext.getTransactionMonitor();
                                                // The header is set first, then the current context
                                                // is read. That context's session gets
                                                // SESSION_TIMEOUT (30000), with the context itself
                                                // as origin.
                                                tmon.setCorrelationHeader(correlationGuid);
                                                TransactionContext corrContext = tmon.getCurrentContext();
                                                corrContext.getSession().setTimestampAndOrigin(SESSION_TIMEOUT, corrContext);
                                                
                                                if (alternateFlow) {
                                                    log.debug(stringTable[0]);
                                                }
                                            } else {
                                                log.debug(stringTable[0]);
                                            }
                                            if (!alternateFlow) {
                                                break lengthCheck;
                                            }
                                        }
                                        log.debug(stringTable[9]);
                                        if (!alternateFlow) {
                                            break lengthCheck;
                                        }
                                    }
                                    if (log.isDebugEnabled()) {
                                        log.debug(stringTable[1] + sizeOfCorrelationToken);
                                    }
                                }
                                if (!alternateFlow) {
                                    break magicCheck;
                                }
                            }
                            log.debug(stringTable[5]);
                            if (alternateFlow) {
                                log.debug(stringTable[8]);
                            }
                        } else {
                            log.debug(stringTable[8]);
                        }
                    }
                    if (!alternateFlow) {
                        return null;
                    }
                }
                log.debug(stringTable[7]);
            } catch (ReflectionException2 e) {
                if (!e.isAlreadyReported()) {
                    log.error(stringTable[12] + e);
                    log.debug(stringTable[11], e);
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the named field of the frame, or null if it is null or unreadable. Failures are
     * logged, not thrown, so the caller needs only a null check.
     */
    private Object readBufferField(Object responseFrame) {
        Object responseBuffer = null;
        try {
            responseBuffer = ReflectionUtil.getFieldValue(responseFrame, stringTable[16]);
            if (responseBuffer == null) {
                log.debug(stringTable[15]);
            }
        } catch (ReflectionException2 e) {
            if (!e.isAlreadyReported()) {
                log.error(stringTable[12] + e);
                log.debug(stringTable[11], e);
            }
        }
        return responseBuffer;     
    }
    
    private String readString(Object responseBuffer, int pos, int length) {
        String correlationGuid = null;
        try {
            // Slots are the read position, the destination array, destination offset 0 and the
            // byte count, matching readParamTypes.
            final Object[] params = readArgs.get();
            final byte[] buf = allocateBuffer(length);
            params[0] = pos;
            params[1] = buf;
            params[2] = 0;
            params[3] = length;
            ReflectionUtil.invokeMethod(responseBuffer, stringTable[18], readParamTypes, params);
            // Only the first length bytes are decoded, because the shared buffer can be longer
            // than the token.
            correlationGuid = new String(buf, 0, length, stringTable[17]);
        } catch (ReflectionException2 e) {
            if (!e.isAlreadyReported()) {
                log.error(stringTable[12] + e);
                log.debug(stringTable[11], e);
            }
        } catch (UnsupportedEncodingException e) {
            // result stays null
        }
        return correlationGuid;     
    }
    
    private byte[] allocateBuffer(int neededSize) {
        // When the buffer is too small, it is replaced by one twice its current length and stored
        // for later calls on this thread.
        byte[] strBuf = byteBuffer.get();
        if (strBuf.length < neededSize) {
            strBuf = new byte[strBuf.length * 2];
            byteBuffer.set(strBuf);
        }
        // Zeroed on every call, so no bytes from an earlier token on this thread remain.
        Arrays.fill(strBuf, (byte)0);
        return strBuf;
    }
    
    private static int readIntAt(Object responseBuffer, int pos) {
        // Stays Integer.MIN_VALUE when the reflective read fails. That value matches neither the
        // marker nor the length bounds, so parsing stops.
        int rv = Integer.MIN_VALUE;
        final Object[] args = singleIntArgs.get();
        args[0]= pos;
        try {
            rv = (Integer) ReflectionUtil.invokeMethod(responseBuffer, stringTable[13], intParamTypes, args);
        } catch (ReflectionException2 e) {
            if (!e.isAlreadyReported()) {
                log.error(stringTable[14] + e);
                log.debug(stringTable[11], e);
            }
        }
        return rv;
    }
    
    public void onMethodEndTracked(Object thiz, Object rv, String className, String methodName, Object[] params, Throwable e, Object state, int objectIndex) {
        // NOP
    }
    
    public int getInterceptorId() {
        return interceptorId;
    }
    
    public String getName() {
        return interceptorName;
    }
    
    public String getDescription() {
        return interceptorDescription;
    }
    
    /**
     * Parameters are needed because the frame is params[2]. shouldCallOnMethodEnd returns false,
     * matching the empty onMethodEndTracked.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
    
    public boolean shouldCallOnMethodEnd() {
        return false;
    }
    
    /**
     * Returns a fresh char array; only a one-character input has its char XORed with 0x1a before
     * decodeStrings runs.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1a;
        }
        return chars;
    }
    
    // reverses the XOR encoding of the string constants
    private static String decodeStrings(char[] chars) {
        // Keys repeat every five positions by index % 5; the array is changed in place and the
        // result interned.
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }
    
    static {
        interceptorName = decodeStrings(prepareChars(""));
        interceptorDescription = decodeStrings(prepareChars(""));
        stringTable = new String[] {
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
        };
        
        // Ordinal of the registry enum constant, so it follows that constant's position.
        interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingIncomingCorrelationInterceptor.ordinal();
        log = Logger.getLogger(decodeStrings(prepareChars("")));
        // Signatures for the single-int reflective read and the four-argument bulk read used by
        // readString.
        intParamTypes = new Class[] { int.class };
        readParamTypes = new Class[] { int.class, byte[].class, int.class, int.class };
        
        // Thread-local holders give each thread its own argument arrays and byte buffer, so
        // concurrent calls do not overwrite each other's slots.
        singleIntArgs = new IntArgsThreadLocal();
        readArgs = new ReadArgsThreadLocal();
        byteBuffer = new ByteBufferThreadLocal();
    }
}
