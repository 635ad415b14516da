/*
 * Finds the java.net.Socket behind a JMS connection object by reflection and turns it into a
 * ConnectionInfo. resolveConnection first reads a field chain from the connection. It then unwraps
 * objects of the wrapper type through a delegate chain, for at most MAX_DEPTH steps. If the object
 * it ends on is of the socket type, it reads that object's impl field. Every name it uses is
 * resolved once at class load through unmask and decode, and the counters it reads and writes in
 * RuntimeFlags are shared with other classes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.ConnectionInfo;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.Socket;

/**
 * Abstracts an agent's access to the internal Socket used by a JMS
 * connection.
 */
public class AgentContext2 {
	
	public static final String SOCKET_IMPL_NAME;
	private static final String[] WRAPPER_PATH;
	private static final String WRAPPER_TYPE_NAME;
	/**
	 * Caps the unwrap loop at 20 steps, so a wrapper whose delegate leads back to a wrapper cannot
	 * loop forever.
	 */
	private static final int MAX_DEPTH = 20;
	private static final String[] WRAPPER_DELEGATE_PATH;
	private static final String SOCKET_TYPE_NAME;
	private static final String SOCKET_FIELD_NAME;
	private static Logger logger;
	/**
	 * Index 0 and index 1 frame the debug message around the class name; index 2 is the first
	 * argument to ConnectionInfo.fromSocket.
	 */
	private final static String[] strings;

	static {
		// The logger is created last, after every name has been resolved.
		final String[] values = new String[3];
		SOCKET_FIELD_NAME = decode(unmask(""));
		SOCKET_IMPL_NAME = decode(unmask(""));
		WRAPPER_TYPE_NAME = decode(unmask(""));
		SOCKET_TYPE_NAME = decode(unmask(""));
		values[0] = decode(unmask(""));
		values[1] = decode(unmask(""));
		values[2] = decode(unmask(""));
		strings = values;
		WRAPPER_PATH = new String[] { decode(unmask("")), decode(unmask("")) };
		WRAPPER_DELEGATE_PATH = new String[] { decode(unmask("")) };
		logger = Logger.getLogger(decode(unmask("")));
	}

    public static ConnectionInfo resolveConnection(final Object connection) throws ReflectionException2 {

	    // Local snapshot of the shared counter; the loop exit and the write-back below both work
	    // from this copy.
	    int stateRe=RuntimeFlags.stateRe;
        Object s = ReflectionUtil.getChainValue(connection, WRAPPER_PATH);

        int count = 0;
        // All three conditions must hold for another unwrap step: a null delegate, a non-wrapper
        // object or 20 steps already taken each end the loop.
        while ((s != null) && JmsMessageInfo.isOfType(s, WRAPPER_TYPE_NAME) && (count < MAX_DEPTH)) {
            s = ReflectionUtil.followChain(s, WRAPPER_DELEGATE_PATH);
            ++count;
		// When the counter snapshot is non-zero, only one unwrap step is taken.
		if(stateRe != 0)
			break;
        }

        // A null from the field chain or from an unwrap step falls through to the null return.
        if (s != null) {
            if (JmsMessageInfo.isOfType(s, SOCKET_TYPE_NAME)) {
                final Object impl = ReflectionUtil.getFieldValue(s, SOCKET_FIELD_NAME);
                // The instanceof check rejects both null and any field value that is not a Socket.
                if (impl instanceof Socket) {
                    final Socket socket = (Socket)impl;
                    return ConnectionInfo.fromSocket(strings[0+2], socket, connection.getClass().getName());
                }
            } else {
                // Reached when unwrapping ends on an object that is not of the socket type; its
                // class is logged for diagnosis.
                logger.debug(strings[0+0] + s.getClass() + strings[0+1]);
            }
        }

	    // Reached only on paths that did not return a socket; when stateA is set, the incremented
	    // counter is written back to RuntimeFlags.
	    if(RuntimeFlags.stateA){
			stateRe++;
			RuntimeFlags.stateRe=stateRe;
		}

        // Null means no socket could be reached from this connection.
        return null;
    }

	/**
	 * Only a one-character string has its single char XORed with 0x64; longer strings come back as
	 * plain char arrays.
	 */
	private static char[] unmask(final String value) {
		final char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x64;
		}
		return chars;
	}

	// Reverses the fixed five-byte XOR applied to the stored strings.
	private static String decode(final char[] chars) {
		// The key cycles through five values by position; for example, index 7 gives 7 % 5 = 2, so
		// key 40. XOR with the same key restores the stored text.
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
				case 0:
					key = 28;
					break;
				case 1:
					key = 119;
					break;
				case 2:
					key = 40;
					break;
				case 3:
					key = 43;
					break;
				default:
					key = 100;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning lets equal names share one String instance.
		return new String(chars).intern();
	}


}
