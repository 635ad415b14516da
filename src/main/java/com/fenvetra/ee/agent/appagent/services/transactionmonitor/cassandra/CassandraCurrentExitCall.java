/*
 * Builds the description of one Cassandra Thrift client call. The constructor reads host and port
 * from the client's transport by reflection and takes the keyspace recorded for that client in
 * ObjectNameRegistry. readInfoFromClientObjectThrift identifies transports by hashes of their
 * class names and walks from wrapper layers down to a socket or HTTP transport, then fills host
 * and port from it. The getters expose these values; rack, data center and cluster name are always
 * null. Every string constant comes from decryptString applied to xorChars at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.ACassandraCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.RemotingDetailExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThriftClassHashes;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.URL;

public class CassandraCurrentExitCall extends ACassandraCurrentExitCall {
	private static final Logger logger = Logger
			.getLogger(decryptString(xorChars(""))); //$NON-NLS-1$

	/**
	 * Stays null until readInfoFromClientObject looks it up; CassandraSetKeyspaceInterceptor
	 * stores the names in ObjectNameRegistry.
	 */
	private String keySpace = null;

	private String host =  CassandraCurrentExitCall.decodedStrings[2];

	private String port =  RemotingDetailExtractor.nullConstant;

	/**
	 * readInfoFromClientObject sets this true even when the transport walk failed; a walk that
	 * raises no reflection error also sets it.
	 */
	private boolean initialized = false;

	public CassandraCurrentExitCall(AbstractExitCallInterceptor exitCallInterceptor, Object clientViaConstructor) {
		super(exitCallInterceptor);
		readInfoFromClientObject(clientViaConstructor);
	}

	public void readInfoFromClientObject(Object client) {
		readInfoFromClientObjectThrift(client);
		// The lookup is keyed by the client object itself, so this picks up what
		// CassandraSetKeyspaceInterceptor recorded for that same object.
		keySpace = ObjectNameRegistry.getName(client);
		if (logger.isDebugEnabled()) {
			logger.debug(CassandraCurrentExitCall.decodedStrings[1] + keySpace);
		}
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void readInfoFromClientObjectThrift(Object client) {
    	// When the flag is zero, a matched wrapper layer loops again on the inner transport, and a
    	// matched socket or HTTP transport ends the loop. When it is nonzero, each check runs once
    	// against the first class hash, and the loop ends at the bottom after one pass.
    	boolean flowControl = (AgentFlags.flowControlFlag != 0);

		// Host is reset before each walk, so a host from an earlier client does not remain if no
		// socket or HTTP transport is found; port is not reset.
		host =  CassandraCurrentExitCall.decodedStrings[9];
		if (client != null) {
			try {
				Object tProtocol = ReflectionUtil.getFieldValue(client, CassandraCurrentExitCall.decodedStrings[8]);
				if (tProtocol != null) {
					boolean finished = false;

					Object tTransport = ReflectionUtil.getFieldValue(tProtocol, CassandraCurrentExitCall.decodedStrings[6]);
					String className = tTransport.getClass().getSimpleName();

					// Unwrap layered transports until a socket or HTTP transport is reached
					while (!finished) {
						// The class is matched by the hash of its full name against
						// ThriftClassHashes, and nameHash stays fixed for the rest of the pass
						// even after tTransport is replaced.
						int nameHash = tTransport.getClass().getName().hashCode();
						if (nameHash == ThriftClassHashes.HASH_A) {
							// Replaces tTransport with the transport it wraps, read from a
							// declared field.
							tTransport = ReflectionUtil.getDeclaredFieldValue(tTransport, CassandraCurrentExitCall.decodedStrings[5],
									true);
							if (!flowControl) continue;
						}
						if (nameHash == ThriftClassHashes.HASH_B) {
							tTransport = ReflectionUtil.getDeclaredFieldValue(tTransport, CassandraCurrentExitCall.decodedStrings[4],
									true);
							if (!flowControl) continue;
						}

						if (nameHash == ThriftClassHashes.HASH_C) {
							readHostAndPortFromTSocket(tTransport);
							if (!flowControl) {
								finished = true;
								break;
							}
						}

						if (nameHash == ThriftClassHashes.HASH_D) {
							readHostAndPortFromTHttp(tTransport);
							if (!flowControl) {
								finished = true;
								break;
							}
						}

						// Reached for an unrecognised transport class, or after one pass when the
						// flag is nonzero; the debug line names the class where the walk stopped.
						finished = true;
						if (logger.isDebugEnabled()) {
							logger.debug(CassandraCurrentExitCall.decodedStrings[3]
									+ tTransport.getClass());
						}
					}
				}
				// Skipped when reflection throws, so initialized keeps its earlier value.
				initialized = true;
			} catch (ReflectionException2 e) {
				// The exception can carry its own logging suppression; the walk then ends
				// silently, with host at its reset value.
				if (!e.isLoggingSuppressed()) {
					logger.error(CassandraCurrentExitCall.decodedStrings[7], e);
				}
			}
		}
	}

	private void readHostAndPortFromTHttp(Object tTransport)
			throws ReflectionException2 {
		URL url = (URL) ReflectionUtil.getDeclaredFieldValue(tTransport,
				CassandraCurrentExitCall.decodedStrings[0], true);
		// URL.getPort returns -1 when the URL has no explicit port, so port can become "-1".
		host = url.getHost();
		port = String.valueOf(url.getPort());
	}

	private void readHostAndPortFromTSocket(Object tTransport)
			throws ReflectionException2 {
		Object socketObject = ReflectionUtil.getFieldValue(tTransport,
				CassandraCurrentExitCall.decodedStrings[11]);
		InetAddress address = (InetAddress) ReflectionUtil.getFieldValue(socketObject,
				CassandraCurrentExitCall.decodedStrings[12]);

		if (address != null) {
			// getHostName may do a reverse lookup; a null address leaves host at its reset value,
			// while port is still read.
			host = address.getHostName();
		}
		port = ReflectionUtil.getFieldValue(socketObject,
				CassandraCurrentExitCall.decodedStrings[10]).toString();
	}

	@Override
	public String getOldFashionedCacheKey(Object o) {
		// Plain concatenation with no separator: for example, host "db1", port "9160" and keyspace
		// "ks" give "db19160ks", and a null keyspace appears as "null".
		return host + port + keySpace;
	}

	@Override
	public String getHost() {

		return host;
	}

	@Override
	public String getPort() {
		return port;
	}

	@Override
	public String getKeyspace() {
		return keySpace;
	}

	@Override
	public String getRack() {
		return null;
	}

	@Override
	public String getDataCenter() {
		return null;
	}

	@Override
	public String getClusterName() {
		return null;
	}

	public static final String CASSANDRA = decryptString(xorChars("")); //$NON-NLS-1$

    private static final String[] decodedStrings;
    static {
    	decodedStrings = new String[13];
        decodedStrings[0] = decryptString(xorChars("")); //$NON-NLS-1$
        decodedStrings[1] = decryptString(xorChars("")); //$NON-NLS-1$
        decodedStrings[2] = decryptString(xorChars("")); //$NON-NLS-1$
        decodedStrings[3] = decryptString(xorChars("")); //$NON-NLS-1$
        decodedStrings[4] = decryptString(xorChars("")); //$NON-NLS-1$
        decodedStrings[5] = decryptString(xorChars("")); //$NON-NLS-1$
        decodedStrings[6] = decryptString(xorChars("")); //$NON-NLS-1$
        decodedStrings[7] = decryptString(xorChars("")); //$NON-NLS-1$
        decodedStrings[8] = decryptString(xorChars("")); //$NON-NLS-1$
        decodedStrings[9] = decryptString(xorChars("")); //$NON-NLS-1$
        decodedStrings[10] = decryptString(xorChars("")); //$NON-NLS-1$
        decodedStrings[11] = decryptString(xorChars("")); //$NON-NLS-1$
        decodedStrings[12] = decryptString(xorChars("")); //$NON-NLS-1$
    }

	/**
	 * Only a one-character string is changed here, XORed with 0x33; empty or longer strings pass
	 * through unchanged.
	 */
	private static char[] xorChars(String s) {
    	char[] chars = s.toCharArray();
    	if (chars.length == 1) {
    		chars[0] = (char) (chars[0] ^ 0x33);
    	}
    	return chars;
    }

    private static String decryptString(char[] str) {
    	int i = 0;
    	for (int max = str.length; i < max; ++i) {
    		// The key cycles through five values by position; for example, index 7 uses 7 % 5 = 2,
    		// so 0x1c. A one-character string is therefore XORed with 0x33 and then 0x29, together
    		// 0x1a.
    		int share = 0x33;
    		switch (i % 5) {
    			case 0 : share = 0x29; break;
    			case 1 : share = 0x56; break;
    			case 2 : share = 0x1c; break;
    			case 3 : share = 0x45; break;
    			default : share = 0x33; break;
    		}
    		str[i] = (char) (str[i] ^ share);
    	}
    	// Interning makes equal results share one instance.
    	return (new String(str)).intern();
    }
}
