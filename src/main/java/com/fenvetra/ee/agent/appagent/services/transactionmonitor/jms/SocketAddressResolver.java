/*
 * Gets the local and remote addresses of a JMS connection by reflection and wraps them in a
 * ConnectionInfo. resolveAddresses follows a four-step field chain from the connection to an inner
 * object, then reads two address properties from it. The field names are resolved once at class
 * load, and the method flips a flag in RuntimeFlags that AgentContext2 also reads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.ConnectionInfo;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.net.InetSocketAddress;

/**
 * Resolves the local and remote socket addresses of a JMS connection by
 * reflection.
 */
public class SocketAddressResolver {


	/**
	 * Passed as the first argument of ConnectionInfo.fromAddresses.
	 */
	private static final String CONNECTION_NAME = decode(unmask(""));
	private static final String REMOTE_ADDRESS_FIELD;
	private static final String LOCAL_ADDRESS_FIELD;
	/**
	 * Four field names followed in order from the connection to the object that holds the
	 * addresses.
	 */
	private static final String[] ADDRESS_PATH;

	static {
		REMOTE_ADDRESS_FIELD = decode(unmask(""));
		LOCAL_ADDRESS_FIELD = decode(unmask(""));
		ADDRESS_PATH = new String[] { 
			decode(unmask("")), 
			decode(unmask("")), 
			decode(unmask("")), 
			decode(unmask("")) };
	}

    public static ConnectionInfo resolveAddresses(final Object connection) throws ReflectionException2 {

	    int stateRe=RuntimeFlags.stateRe;
        Object socketImplObj = ReflectionUtil.followChain(connection, ADDRESS_PATH);
        // Both property values are cast to InetSocketAddress; a value of another type causes a
        // ClassCastException.
        InetSocketAddress localAddress = (InetSocketAddress) ReflectionUtil.getPropertyValue(socketImplObj, LOCAL_ADDRESS_FIELD);
        InetSocketAddress remoteAddress = (InetSocketAddress) ReflectionUtil.getPropertyValue(socketImplObj, REMOTE_ADDRESS_FIELD);
        ConnectionInfo info = ConnectionInfo.fromAddresses(
				CONNECTION_NAME,
				localAddress,
				remoteAddress,
				connection.getClass().getName());
	    // When the shared counter is non-zero, each call toggles stateA, which changes whether
	    // AgentContext2 and JmsInterceptorRegistrar update their counters.
	    if(stateRe!=0){
			RuntimeFlags.stateA = !RuntimeFlags.stateA;
		}
		return info;

    }

	/**
	 * A one-character string is XORed with 0x41 before decode; other lengths are returned
	 * unchanged.
	 */
	private static char[] unmask(final String value) {
		final char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x41;
		}
		return chars;
	}

	// Reverses the fixed five-byte XOR applied to the stored strings.
	private static String decode(final char[] chars) {
		// Position modulo 5 picks the key; for example, index 4 uses 65 and index 5 starts again
		// at 48.
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
				case 0:
					key = 48;
					break;
				case 1:
					key = 10;
					break;
				case 2:
					key = 44;
					break;
				case 3:
					key = 75;
					break;
				default:
					key = 65;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}


}
