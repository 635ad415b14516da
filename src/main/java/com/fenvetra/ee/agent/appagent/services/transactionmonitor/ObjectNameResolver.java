/*
 * Builds a name for an invoked object. For two recognised classes, matched by the hash of the
 * class name, the name is built reflectively from the first call argument: a host found through a
 * shared cache followed by an id. Reflection failures yield a fixed fallback name. Any other class
 * gets the parent resolver's name followed by the invoked method name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectNameResolver extends InvokedObjectNameResolver {
    private static final Logger logger;
    private static final String fallbackName;
    /**
     * Both hashes are compared with String.hashCode of the invoked object's class name, so
     * recognising a class needs no string comparison.
     */
    private static int firstTypeHash;
    private static int secondTypeHash;
    /**
     * Shared by every instance; maps the key string from the first method chain to a host, so the
     * second chain runs only on a miss.
     */
    private static Map<String, String> cache;
    private static final String[] strings;

    @Override
    public String extractName(TransactionContext3 invokeData, Map<String, String> propertiesMap) {
        // The cast assumes the invocation data is an ExecutionContext.
        MethodExecutionEnvironment env = ((ExecutionContext) invokeData).getExecutionEnvironment();
        int hash = env.getInvokedObject().getClass().getName().hashCode();
        if (hash == firstTypeHash || hash == secondTypeHash) {
            // The first parameter is the source of the cache key, the host and the id.
            Object arg = env.getParamValues()[0];
            try {
                String appStoreHostKey = (String) ReflectionUtil.invokeMethodChain(arg, new String[]{strings[2], strings[5]});
                String appStoreHost = cache.get(appStoreHostKey);
                // On a miss the host is fetched reflectively and stored; concurrent misses may
                // each compute and put it.
                if (appStoreHost == null) {
                    appStoreHost = (String) ReflectionUtil.invokeMethodChain(arg, new String[]{strings[2], strings[7]});
                    cache.put(appStoreHostKey, appStoreHost);
                }
                String appStoreId = (String) ReflectionUtil.invokeMethodChain(arg, new String[]{strings[1], strings[5]});
                StringBuilder sb = new StringBuilder(appStoreHost).append("").append(appStoreId);
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[0] + sb + "");
                }
                return sb.toString();
            } catch (ReflectionException e) {
                // Failures already marked as logged are not logged again; either way the fallback
                // name is returned.
                if (!e.isAlreadyLogged()) {
                    logger.warn(strings[4] + env + strings[3] + arg, e);
                }
                return fallbackName;
            }
        }
        // Default path: the parent's name for the invocation, then the method name.
        StringBuffer sb = new StringBuffer();
        sb.append(super.extractName(invokeData, propertiesMap));
        sb.append("");
        sb.append(env.getMethodName());
        String s = sb.toString();
        if (logger.isDebugEnabled()) {
            logger.debug(strings[6] + s);
        }
        return s;
    }

    static {
        // Fills the fallback name, the eight reflective and log strings, the logger name and the
        // two class-name hashes, each passed through prepare then decode; the cache starts with
        // capacity 128.
        String[] stringArray = new String[8];
        fallbackName = decode(prepare(""));
        stringArray[0] = decode(prepare(""));
        stringArray[1] = decode(prepare(""));
        stringArray[2] = decode(prepare(""));
        stringArray[3] = decode(prepare(""));
        stringArray[4] = decode(prepare(""));
        stringArray[5] = decode(prepare(""));
        stringArray[6] = decode(prepare(""));
        stringArray[7] = decode(prepare(""));
        strings = stringArray;
        logger = Logger.getLogger(decode(prepare("")));
        firstTypeHash = decode(prepare("")).hashCode();
        secondTypeHash = decode(prepare("")).hashCode();
        cache = new ConcurrentHashMap<String, String>(128);
    }

    /**
     * Applies one extra XOR only to single-character input, before decode's cyclic key runs over
     * it.
     */
    private static char[] prepare(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x1e;
        }
        return cs;
    }

    // Decodes an encoded string constant.
    private static String decode(char[] cs) {
        int length = cs.length;
        for (int i = 0; length > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 30;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
