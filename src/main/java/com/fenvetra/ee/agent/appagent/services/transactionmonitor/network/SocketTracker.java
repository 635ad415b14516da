/*
 * Records socket connections made by application threads into a ConnectionBuffer that keeps one
 * list per thread, which NetworkReporter drains through getBuffer. onConnect and onRequest take an
 * instrumented object, ignore calls made on AgentThread threads, read a socket out of one named
 * field by reflection, and pass it to recordConnection with a kind label and the caller's metric
 * name. recordConnection turns the socket's endpoints into a ConnectionInfo and appends it to the
 * buffer, which drops it once that thread's list is full.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.spi.AgentThread;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.Socket;

public class SocketTracker implements ConnectionProvider {

	private static final Logger LOG = Logger.getLogger(decodeString(stringToChars("")));
	private static final String[] STRINGS = new String[]{
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
	} ;

	/**
	 * One buffer per tracker instance, holding a separate list for each thread inside it.
	 */
	private final ConnectionBuffer buffer = new ConnectionBuffer();

	private static char[] stringToChars(String string) {
		char[] chars = string.toCharArray();
		// Only a one-character input gets this extra XOR with 0x3b before decodeString's cycling
		// key is applied.
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ (char) 0x3b);
		}
		return chars;
	}
	
	// XOR-decodes an obfuscated string constant with a five-value cycling key
	private static String decodeString(char[] string) {
		char[] data = string; 
		int len = data.length;
		for (int i = 0; i < len; i++) {
			int key;
			switch (i % 5) {
				case 0: {
					key = 0x1c;
					break;
				}
				case 1: {
					key = 0x46;
					break;
				}
				case 2: {
					key = 0x76;
					break;
				}
				case 3: {
					key = 0x67;
					break;
				}
				default : {
					key = 0x3b;
					break;
				}
			}
			data[i] = (char) (data[i] ^ key);
		}
		return new String(data).intern();
	}	
	
		
    public void onConnect(Object obj, String metricName) {
        if (isInternalThread()) {
            // connections made on the agent's own threads are skipped
            return;
        }

        Socket socket = extractSocket(obj);
        if (socket == null) {
        	LOG.debug(STRINGS[3]);
            return;
        }

        // Records the connection under slot 9's name. onRequest follows the same path but uses
        // slot 2.
        recordConnection(STRINGS[9], socket, metricName);
    }

    public void onRequest(Object obj, String httpMetricName) {
        if (isInternalThread()) {
            // connections made on the agent's own threads are skipped
            return;
        }

        Socket socket = extractSocket(obj);
        if (socket == null) {
        	LOG.debug(STRINGS[3]);
            return;
        }

        recordConnection(STRINGS[2], socket, httpMetricName);
    }

    private boolean isInternalThread() {
        Thread thread = Thread.currentThread();
        // Keeps the agent's own network traffic out of the buffer.
        return thread instanceof AgentThread;
    }

    /**
     * Returns null in four cases, each logged at debug: a null target, a failed field read, a null
     * field value, or a value that is not a Socket.
     */
    private Socket extractSocket(Object obj) {
        if (obj == null) {
        	LOG.debug(STRINGS[5]);
            return null;
        }

        Object socket = null;
        try {
            socket = ReflectionUtil.getField(obj, STRINGS[7]);
        } catch (ReflectionException2 e) {
            // A read failure is logged at error only when the exception is not marked silent.
            // Either way socket stays null and the next check also logs at debug.
            if (!e.isSilent()) {
                LOG.error(STRINGS[8]);
            }
        }

        if (socket == null) {
        	LOG.debug(STRINGS[4]);
            return null;
        }

        if (!(socket instanceof Socket)) {
        	if (LOG.isDebugEnabled()) {
        		LOG.debug(STRINGS[6] + socket.getClass().getName());
        	}
            return null;
        }

        return (Socket) socket;
    }

    /**
     * Works like ConnectionInfo.fromSocket but falls back to slot 0 for a missing address and
     * traces the endpoints first. A null socket throws NullPointerException. Because the method is
     * public, calling it directly skips the AgentThread check.
     */
    public void recordConnection(String name, Socket socket, String info) {
    	boolean savedFlag = AgentFlags.flagBe;

    	String localAddress = STRINGS[0];
    	InetAddress localInetAddress = socket.getLocalAddress();
    	if (localInetAddress != null) {
    		localAddress = localInetAddress.toString();
    	}

    	int localPort = socket.getLocalPort();

    	String remoteAddress = STRINGS[0];
    	InetAddress remoteInetAddress = socket.getInetAddress();
    	if (remoteInetAddress != null) {
    		remoteAddress = remoteInetAddress.toString();
    	}

    	int remotePort = socket.getPort();
    	// String.format is only evaluated when trace logging is on, so normal recording pays
    	// nothing for it.
    	if (LOG.isTraceEnabled()) {
    		String message = String.format(STRINGS[1],
    				localAddress, localPort, remoteAddress, remotePort);
    		LOG.trace(message);
    	}

    	ConnectionInfo connectionInfo = new ConnectionInfo(name,
    			localAddress, localPort,
    			remoteAddress, remotePort,
    			info);
    	// Once this thread's list reaches the buffer's capacity, the record is dropped with only a
    	// debug log.
    	buffer.add(connectionInfo);

    	if (AgentFlags.stateA) {
    		AgentFlags.flagBe = !savedFlag;
    	}
    }

    public ConnectionBuffer getBuffer() {
        return buffer;
    }

}
