/*
 * Opens a remoting detail scope for the current thread when a CQL message method starts inside an
 * active transaction. On method begin it asks the transaction monitor for the current transaction.
 * If there is one, it calls RemotingDetailExtractor.enterScope and normally returns. With no
 * transaction it only writes a debug log. It holds no per-call state, returns null from begin and
 * does nothing on method end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CqlRemotingMessageMarkerInterceptor extends AbstractInterceptor {
    private static final int interceptorId;
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final Logger log;
    private static final String[] stringTable;
    
    public Object onMethodBeginTracked(Object thiz, String className, String methodName, Object[] params, int objectIndex) {
        // The scope is entered only when a transaction is in progress; otherwise nothing is
        // marked.
        if (AgentContext.getTransactionMonitor().getCurrentTransaction() != null) {
            if (log.isDebugEnabled()) {
                log.debug(stringTable[1] + thiz.getClass().getName());
            }
            RemotingDetailExtractor.enterScope();
            // Without the alternate flow flag the method ends here. With it, control also reaches
            // the second debug log below.
            if (!RuntimeFlags.alternateFlow) {
                return null;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(stringTable[0] + thiz.getClass().getName());
        }
        return null;
    }
    
    public void onMethodEndTracked(Object thiz, Object rv, String className, String methodName, Object[] params, Throwable e, Object state, int objectIndex) {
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
     * Returns a fresh char array; only a one-character input has its char XORed with 0x52 before
     * decodeStrings runs.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x52;
        }
        return chars;
    }
    
    // reverses the XOR encoding of the string constants
    private static String decodeStrings(char[] chars) {
        // Keys repeat every five positions by index % 5; the array is changed in place and the
        // result interned so equal constants share one instance.
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }
    
    static {
        // The description is decoded before the name. The order has no effect, because each decode
        // works on its own freshly created array.
        interceptorDescription = decodeStrings(prepareChars(""));
        interceptorName = decodeStrings(prepareChars(""));
        stringTable = new String[] {
                decodeStrings(prepareChars("")),
                decodeStrings(prepareChars("")),
        };
        
        // Ordinal of the registry enum constant, so the id follows that constant's position in the
        // enum.
        interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingMessageMarkerInterceptor.ordinal();
        log = Logger.getLogger(decodeStrings(prepareChars("")));
    }
}
