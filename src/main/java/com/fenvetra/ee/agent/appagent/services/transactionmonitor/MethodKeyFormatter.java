/*
 * Builds a transaction name for an intercepted method call. The name is the invoked class name
 * that the superclass extracts, then a separator, then the method name. Spring bean invocations
 * skip this and take their name from TransactionNameBuilder instead. The logger and the debug
 * prefix are set up once, during static initialization, from strings passed through prepareChars
 * and then decodeChars.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Formatting stategy for {@link ExecutionContext} types. Includes class name, if possible, and method name.
 *
 */
public class MethodKeyFormatter extends InvokedClassNameExtractor {
    /**
     * The logger to use
     */
    private static Logger logger;

    private static final String prefix = "";
    public static final String separator = "";
    private static final String debugPrefix = decodeChars(prepareChars(""));

    static {
        logger = Logger.getLogger(decodeChars(prepareChars("")));
    }

    @Override
    public String resolveName(TransactionContext3 context, Map<String, String> ruleProperties) {
        final int currentCount = AgentFlags.checkCount;
        // The context is cast without a check, so a context that is not an ExecutionContext makes
        // this line throw ClassCastException.
        final ExecutionContext execCtx = (ExecutionContext) context;
        final MethodExecutionEnvironment env = execCtx.getEnvironment();
        //shortcut for spring beans object.
        if (execCtx instanceof SpringBeanInvocation) {
            return TransactionNameBuilder.buildTransactionName(env);
        }
        final StringBuilder socket = new StringBuilder();
        // The superclass result is the class part of the name; if it contains prefix, no name is
        // built and null is returned.
        String value = super.resolveName(context, ruleProperties);
        if (value.contains(prefix)) {
            return null;
        }
        socket.append(value);
        socket.append(separator);
        socket.append(env.getMethodName());
        if (logger.isDebugEnabled()) {
            logger.debug(debugPrefix + socket.toString() + "");
        }
        // A non-empty builder becomes the name, and an empty one yields null.
        if (socket.length() > 0) {
            return socket.toString();
        } else {
            if (currentCount != 0) {
                AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
            }
            return null;
        }
    }

    /**
     * Only a one-character input is changed, by XOR with 3, before decodeChars runs; empty or
     * longer inputs pass through unchanged.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 3;
        }
        return chars;
    }

    /**
     * Each character is XORed in place with one of five keys chosen by its index modulo 5, so the
     * key sequence repeats every five characters; the result is interned, so equal results share
     * one String instance.
     */
    private static String decodeChars(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
