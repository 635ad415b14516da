/*
 * Answers MBean name queries against a given MBeanServer in one of three ways: a fixed pattern
 * query for names in one domain, a pass-through query for null or pattern names, or the given
 * concrete name returned as is. queryNames is the only entry point, and any Throwable inside it is
 * caught and logged, so callers always get a set back. At debug level it also logs its arguments
 * and the elapsed milliseconds. The static initializer fills every string constant and the logger
 * through toChars and decode.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.jmxservice.AgentSettings;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class MBeanQueryHelper
{
    private static final Logger logger;
    public static final String queryPattern;
    public static final String jmxDomain;
    /**
     * Built from queryPattern the first time a name in jmxDomain arrives, then reused by later
     * calls on the same instance; there is no locking, so concurrent first calls may each build
     * one.
     */
    private ObjectName queryObjectName;
    /**
     * Message fragments: entries 1 and 0 wrap the object name in the error log, and entry 2 is a
     * format template taking four arguments for the debug line.
     */
    private static final String[] strings;
    
    /**
     * Never returns null. The result starts as the immutable empty set and is replaced only by a
     * successful branch, so a skipped pattern query or an exception leaves it empty. With flowFlag
     * false, a concrete name outside jmxDomain comes back as a singleton without asking the server
     * whether it exists.
     */
    public Set<ObjectName> queryNames(final ObjectName objectName, final QueryExp queryExp, final MBeanServer mBeanServer) {
        final boolean flowFlag = AgentFlags.flowFlag;
        long currentTimeMillis = 0L;
        // Read once so that the start time is taken and the debug line is written under the same
        // decision.
        final boolean debugEnabled = MBeanQueryHelper.logger.isDebugEnabled();
        Set<ObjectName> queryNames = Collections.emptySet();
        if (debugEnabled) {
            currentTimeMillis = System.currentTimeMillis();
        }
        query: {
            try {
                // Names in the special domain are answered with a fixed pattern query
                if (null != objectName && objectName.getDomain().equals(MBeanQueryHelper.jmxDomain)) {
                    if (null == this.queryObjectName) {
                        this.queryObjectName = new ObjectName(MBeanQueryHelper.queryPattern);
                    }
                    // The caller's QueryExp is not used here; passing null asks for every name
                    // matching the fixed pattern.
                    queryNames = mBeanServer.queryNames(this.queryObjectName, null);
                    if (!flowFlag) {
                        break query;
                    }
                }
                // For JMX, a null ObjectName matches all MBeans, so null is treated like a
                // pattern.
                if (null == objectName || objectName.isPattern()) {
                    if (!AgentSettings.skipPatternQueries) {
                        queryNames = mBeanServer.queryNames(objectName, queryExp);
                        if (flowFlag) {
                            queryNames = Collections.singleton(objectName);
                        }
                    }
                }
                else {
                    queryNames = Collections.singleton(objectName);
                }
            }
            catch (Throwable t) {
                // Reached for a malformed pattern or a server failure; the result stays whatever
                // was assigned before the throw, usually the empty set.
                MBeanQueryHelper.logger.error(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.MBeanQueryHelper.strings[1] + objectName + com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.MBeanQueryHelper.strings[0], t);
            }
        }
        if (debugEnabled) {
            // Elapsed time is only meaningful because currentTimeMillis was set under the same
            // debugEnabled guard.
            final String format = String.format(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.MBeanQueryHelper.strings[2], objectName, queryExp, mBeanServer, System.currentTimeMillis() - currentTimeMillis);
            MBeanQueryHelper.logger.debug(format);
        }
        return queryNames;
    }
    
    /**
     * Only a one-character string gets an extra XOR with 0x20 before decode; longer strings pass
     * through unchanged.
     */
    private static char[] toChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x20;
        }
        return chars;
    }
    
    // Decodes an obfuscated string constant
    private static String decode(final char[] chars) {
        // Each char is XORed with a key picked by index % 5, so the key cycle repeats every five
        // chars; for example, index 7 gives 7 % 5 = 2 and key 118.
        final int length = chars.length;
        for (int index = 0; length > index; index++) {
            final char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        // Interning lets equal decoded constants share one String instance.
        return new String(chars).intern();
    }
    
    static {
        // Constants are filled before the logger, so nothing here may log until the last line
        // runs.
        final String[] strings2 = new String[3];
        queryPattern = decode(toChars(""));
        jmxDomain = decode(toChars(""));
        strings2[0] = decode(toChars(""));
        strings2[1] = decode(toChars(""));
        strings2[2] = decode(toChars(""));
        strings = strings2;
        logger = Logger.getLogger(decode(toChars("")));
    }
}
