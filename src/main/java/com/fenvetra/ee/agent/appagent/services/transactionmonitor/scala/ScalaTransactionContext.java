/*
 * Keeps three kinds of state: a per-thread support level found by probing for two classes, a
 * shared identity-keyed cache from objects to exit-call names, and a per-thread map with two
 * one-shot slots for a stashed name and a pending name. Names are computed from a
 * TransactionContext through ExitCallCorrelator.correlationHeader and stored in the shared cache
 * under a caller's key. stashCachedName later moves a name from that cache into the current
 * thread's stash, and takeStashedName reads it and clears the slot. The pending slot is filled and
 * emptied directly with stashPendingName and takePendingName.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.util.collections.ClassStringMap;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ScalaTransactionContext {

    /**
     * detectLevel loads this class through the caller's class loader; finding it selects
     * LEVEL_FIRST.
     */
    private static final String primaryDriverClassName = xorToString(xorChars(""));

    /**
     * Tried only when the primary class is not found; finding it selects LEVEL_SECOND.
     */
    private static final String fallbackDriverClassName = xorToString(xorChars(""));

    private static final String[] strings = {
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars(""))
    };

    /**
     * Indicates that the level has not been detected yet.  Value stored in detectedLevel.
     */
    static final int LEVEL_NONE = 0;
    /**
     * Indicates that we are out of luck, and we've given up.  Value stored in detectedLevel.
     */
    static final int LEVEL_DISABLED = 100;

    /**
     * detectLevel stores these in detectedLevel when the primary class (1) or the fallback class
     * (2) loads.
     */
    static final int LEVEL_FIRST = 1;
    static final int LEVEL_SECOND = 2;

    /**
     * Filled when the class loads; no method here changes it later, and duplicate entries collapse
     * into one.
     */
    static final Set<String> ignoredNames = new HashSet<String>();
    static {
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        ignoredNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
    };

    static final Set<String> excludedNames = new HashSet<String>();
    static {
        excludedNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
        excludedNames.add(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")));
    }

    /**
     * Shared by all threads; the identity option means a key matches only the very same object,
     * not merely an equal one.
     */
    private static ClassStringMap<Object, String> nameCache =
            new CacheBuilder().options(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS))
                    .capacity(2000)
                    .keyReference(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")))
                    .valueReference(ScalaTransactionContext.xorToString(ScalaTransactionContext.xorChars("")))
                    .build();

    /**
     * Detected level of support, kept per thread.
     */
    private static final ThreadLocal<Integer> detectedLevel = new LevelHolder();

    /**
     * A private sentinel object; because it and pendingKey are distinct instances, the stash slot
     * and the pending slot in a thread's map never overwrite each other.
     */
    static final Object stashKey = new Object();

    /**
     * Per-thread storage for stashed and pending names.
     */
    private static final ThreadLocal<Map<Object, String>> threadNames =
             new NameStashHolder();

    // per-thread pending name

    static final Object pendingKey = new Object();

    private static Logger log =
            Logger.getLogger(xorToString(xorChars("")));


    /**
     * Probes at most once per thread, because any stored level other than LEVEL_NONE is returned
     * at once, so a later call with a different loader gets the earlier answer. Class.forName with
     * initialize set to true also runs the class's static initializer. A missing primary class
     * falls back to the second class, and if both are missing the thread is marked LEVEL_DISABLED.
     */
    static int detectLevel(ClassLoader loader) {
        int level = detectedLevel.get();
        if (level == LEVEL_NONE) {
            try {
                Class.forName(primaryDriverClassName, true, loader);
                level = LEVEL_FIRST;
                detectedLevel.set(level);
                log.debug(strings[2]);
            }
            catch (ClassNotFoundException ne) {
                try {
                    Class.forName(fallbackDriverClassName, true, loader);
                    level = LEVEL_SECOND;
                    detectedLevel.set(level);
                    log.debug(strings[1]);
                }
                catch (ClassNotFoundException ne2) {
                    level = LEVEL_DISABLED;
                    detectedLevel.set(level);
                    log.debug(strings[3]);
                }
                catch (Exception ex) {
                    // ensure no repeated failures if this is happening
                    level = LEVEL_DISABLED;
                    detectedLevel.set(level);
                    // The exception's text is logged at error level and the full exception at
                    // debug level.
                    log.error(strings[0] + ex);
                    log.debug(ex);
                }
            }
            catch (Exception ex) {
                // ensure no repeated failures if this is happening
                level = LEVEL_DISABLED;
                detectedLevel.set(level);
                // The exception's text is logged at error level and the full exception at debug
                // level.
                log.error(strings[0] + ex);
                log.debug(ex);
            }
        }

        return level;
    }

    /**
     * Nothing is cached when computeExitCallName returns null, so an earlier entry for the same
     * key stays in place.
     */
    static void cacheExitCallName(Object key, TransactionContext ctx) {
        String name = computeExitCallName(ctx);
        if (name != null) {
            nameCache.put(key, name);
        }
    }

    /**
     * A null name is ignored, leaving any earlier entry for the key unchanged.
     */
    static void cacheName(Object key, String name) {
        if (name != null) {
            nameCache.put(key, name);
        }
    }

    static void stashCachedName(Object key) {
        // Moves the name out of the shared cache into this thread's stash slot, overwriting any
        // name already stashed; after this, getCachedName no longer finds the key.
        threadNames.get().put(stashKey, nameCache.remove(key));
    }

    static String getCachedName(Object key) {
        return nameCache.get(key);
    }

    static String takeStashedName() {
        // Reading clears the slot, so a second call with no new stash in between returns null.
        return threadNames.get().remove(stashKey);
    }

    static void stashPendingName(String name) {
        threadNames.get().put(pendingKey, name);
    }

    static String takePendingName() {
        // Reading clears the slot, so a pending name is handed out once per stashPendingName call.
        return threadNames.get().remove(pendingKey);
    }

    /**
     * Checks, in this order, the context, its business transaction, that transaction's validity,
     * the current node and the node's name. At the first check that fails it returns null at once
     * when debug logging is off; with debug logging on, it logs which check failed and returns
     * null when flowFlag is off. Only when all checks pass is the correlation header built from
     * ctx and its current node.
     */
    static String computeExitCallName(TransactionContext ctx) {
        // Read once, so every check in this call uses the same value even if the flag changes
        // while the call runs.
        boolean flowFlag = AgentFlags.flowFlag;

        String result = null;
        boolean isDebugEnabled = log.isDebugEnabled();
        if (ctx == null) {
            if (!isDebugEnabled) {
                return result;
            }

            log.debug(strings[10]);

            if (!flowFlag) {
                return result;
            }
        }

        BusinessTransaction2 bt = ctx
                .getBusinessTransaction();
        if (bt == null) {
            if (!isDebugEnabled) {
                return result;
            }

            log.debug(strings[9]);

            if (!flowFlag) {
                return result;
            }
        }

        if (!bt.isValid()) {
            if (!isDebugEnabled) {
                return result;
            }

            log.debug(strings[7] + bt.getName() + strings[8] + bt.getEntryPointType());

            if (!flowFlag) {
                return result;
            }
        }
        TransactionNode tn = ctx.getCurrentNode();
        if (tn == null) {
            if (!isDebugEnabled) {
                return result;
            }

            log.debug(strings[5] + ctx);

            if (!flowFlag) {
                return result;
            }
        }
        // The node name is only checked and logged; the header is built from the node itself, not
        // from this string.
        String nodeName = tn.getName2();
        if (nodeName == null) {
            if (!isDebugEnabled) {
                return result;
            }

            log.debug(strings[12] + ctx + strings[11] + tn);

            if (!flowFlag) {
                return result;
            }
        }
        if (isDebugEnabled) {
            log.debug(strings[4] + tn + strings[6] + nodeName);
        }

        result = ExitCallCorrelator.correlationHeader(ctx, tn);

        return result;
    }

    private static char[] xorChars(String s) {
        final char[] chars = s.toCharArray();
        // Only a one-character input gets this extra XOR with 112, on top of the cycle applied in
        // xorToString.
        if (chars.length == 1) {
            chars[0] ^= 112;
        }
        return chars;
    }
    private static String xorToString(final char[] chars) {
        final int len = chars.length;
        for (int i = 0; i < len; i++) {
            // Each character is XORed with a key chosen by its index modulo 5, cycling through 13,
            // 100, 69, 113 and 112, and the result is interned.
            chars[i] ^= (i % 5 == 0) ? 13 : ((i % 5 == 1) ? 100 : (i % 5 == 2) ? 69 : (i % 5 == 3) ? 113 : 112);
        }
        return new String(chars).intern();
    }
}
