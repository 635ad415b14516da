/*
 * A task that looks up a fixed MBean name in every MBean server that MBeanServerFactory reports.
 * On a server where that name is registered, it invokes a no-argument operation on the MBean, then
 * refreshes the MBeanRuleRegistry rules and the JmxService. AgentFlags.controlFlag decides whether
 * the search stops after the first server and whether the closing log line is written. Any
 * Throwable, including a malformed name, is logged and not rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class MBeanInvokeTask implements Runnable {

    private static final Logger logger;

    private MBeanRuleRegistry owner;
    private JmxService sink;

    /**
     * Filled at class load through toChars and then decode; by use, entry 0 is the MBean name,
     * entry 6 the operation name, and the rest are log texts.
     */
    private static final String[] strings = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars(""))
    };

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    public MBeanInvokeTask(MBeanRuleRegistry owner, JmxService sink) {
        this.owner = owner;
        this.sink = sink;
    }

    public void run() {
        // Read once so the whole run follows one flag value even if the flag changes meanwhile.
        final boolean controlFlag = AgentFlags.controlFlag != 0;
        try {
            String mbeanName = strings[0];
            ObjectName name = new ObjectName(mbeanName);
            // A null agent id asks the JMX API for every MBean server registered in this JVM.
            List mServer = MBeanServerFactory.findMBeanServer(null);
            if (null != mServer && !mServer.isEmpty()) {
                for (int i=0; i < mServer.size(); i++){
                    MBeanServer mbeanServer = (MBeanServer) mServer.get(i);
                    Set ret = mbeanServer.queryNames(name, null);
                    if (null != ret && !ret.isEmpty()) {
                        logger.info(strings[4]);
                        // The empty argument and signature arrays call the operation with no
                        // parameters; its result is only logged.
                        Object obj = mbeanServer.invoke(name, strings[6], new Object[] {}, new String[] {});
                        logger.info(strings[2] + obj);
                        // The rules are refreshed before the service on each server where the name
                        // matched, so when several servers match, both refreshes run more than
                        // once.
                        owner.refreshRules();
                        logger.info(strings[1]);
                        sink.refresh();
                    }
                    if(controlFlag){break;}
                }
                // With the flag clear and at least one server, the method ends here after checking
                // every server; with it set, only the first server is checked and the log line
                // below follows. When no server is found, that line is written either way.
                if (!controlFlag) {
                    return;
                }
            }
            logger.info(strings[3] + name + "");
        } catch (Throwable t) {
            logger.error(strings[5], t);
        }
    }

    // First step of decoding an obfuscated string literal.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 1;
        }
        return chars;
    }

    // Second step of decoding an obfuscated string literal.
    private static String decode(char[] chars) {
        for (int j = 0; j < chars.length; j++) {
            int key;
            switch (j % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 1;
            }
            chars[j] = (char) (chars[j] ^ key);
        }
        return new String(chars).intern();
    }
}
