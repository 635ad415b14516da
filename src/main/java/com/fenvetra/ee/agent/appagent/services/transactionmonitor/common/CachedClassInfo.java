/*
 * Lazily resolves the invoked class and a parameter name from the inherited invocationData, using
 * CacheMapUtil and a shared logger adapter, and caches each value on the instance. reset clears
 * both caches so that a reused instance resolves again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CacheMapUtil;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CachedClassInfo extends ExecutionContext {

    /**
     * The logger is named by a decoded string, and logAdapter wraps it so CacheMapUtil can log
     * through it.
     */
    private static final Logger logger = Logger.getLogger(decode(""));
        private static final AgentLogger logAdapter = new LoggerAdapter(logger);

    protected Class cachedClass;
    protected String cachedName;


    public Class getTargetClass() {
        // A null result is not remembered, so if resolution yields null the lookup runs again on
        // every call.
        if (cachedClass == null) {
            cachedClass = CacheMapUtil.resolveInvokedClass(
                    invocationData
                    , logAdapter
            );
        }
        return cachedClass;
    }

    public String getTargetName() {
        if (cachedName == null) {
            cachedName = CacheMapUtil.resolveParamName(
                    invocationData
                    , logAdapter
            );
        }
        return cachedName;
    }

    @Override
    public void reset() {
        // Parent state is reset first and then the cached values, so the next getter call resolves
        // against whatever invocationData holds after the reset.
        super.reset();
        cachedClass = null;
        cachedName = null;
    }

    /**
     * Each char is XORed with a key chosen by its index modulo 5, and the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
