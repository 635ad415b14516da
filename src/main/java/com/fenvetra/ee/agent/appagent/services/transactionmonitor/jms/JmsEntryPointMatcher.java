/*
 * Decides whether an incoming JMS message counts as a matching entry point. It reads one string
 * property from the message and passes it to the inherited isIgnoredName check. The JMS header
 * handling and transaction types come from ConfigGate, and getMatchPointMatcher hands the
 * discovery machinery a JmsMessageMatcher.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsEntryPointMatcher extends ConfigGate {

    /**
     * One handler per instance; getMatchPointMatcher always returns this same object.
     */
    private EntryPointHandler handler = new JmsMessageMatcher();

	
    private static final Logger logger;

    /**
     * Index 1 is logged on entry, index 0 prefixes the logged property value, and index 2 is the
     * message property name that is read.
     */
    private final static String[] strings = new String[]{
    /* #0 */decode(unmask("")),
    /* #1 */decode(unmask("")),
    /* #2 */decode(unmask("")) };

    static {
        logger = Logger.getLogger(decode(unmask("")));
    }
	
	public JmsEntryPointMatcher(AgentContext bciContext) {
		super(bciContext);
	}

	public JmsEntryPointMatcher(AgentContext bciContext, AgentKernel agentKernel) {
		super(bciContext, agentKernel);
	}
	
	@Override
    protected EntryPointHandler getMatchPointMatcher() {
        return this.handler;
    }

	@Override
	protected boolean matchesEntryPoint(TransactionContext3 info) {
		// The cast assumes the discovery framework passes a JmsMessageInfo; any other
		// TransactionContext3 causes a ClassCastException.
		JmsMessageInfo messageInfo = (JmsMessageInfo) info;

        // Debug text is built only when debug logging is on, which avoids string concatenation on
        // the message path.
        if (logger.isDebugEnabled()) {
            logger.debug(strings[1]);
        }

        final String serviceName = messageInfo.getStringProperty(strings[2]);
        if (logger.isDebugEnabled()) {
            logger.debug(strings[0] + serviceName + "");
        }

        // The result is whatever isIgnoredName returns for the property value; a message without
        // the property never matches.
        if (serviceName != null) {
            return this.isIgnoredName(serviceName);
        }
		return false;
	}

    /**
     * A one-character string has its char XORed with 0x7d before decode; any other length passes
     * through unchanged.
     */
    private static char[] unmask(final String value) {
        final char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7d;
        }
        return chars;
    }

    // Reverses the fixed five-byte XOR applied to the stored strings.
    private static String decode(final char[] chars) {
        // Same five-position XOR cycle as the other classes, with this class's own keys; for
        // example, index 3 uses 113.
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
