/*
 * Finds a remote endpoint's host and port for a transaction node by walking an object graph
 * through reflection. resolve reads two fields in turn and then compares the hash of the current
 * object's class name with four precomputed hashes. Two of those hashes lead to unwrapping through
 * a method call, and the other two lead to extracting the endpoint from an address field or a URL.
 * buildKey resolves lazily and joins PREFIX, host and port into one key string.
 * AgentFlags.controlFlag switches resolve between a looping walk and a single pass, and makes
 * buildKey flip AgentFlags.toggleFlag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.URL;

public class ThriftClassHashes extends TransactionNode {

	private String host = null;
	private String port = null;
	private String className = null;

	public static final String PREFIX = xorDecode(toXorChars(""));
	private static final String[] strings = {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))
	};

	private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

	private boolean resolved = false;

	/**
	 * Class names are matched by String.hashCode, so each check is an int compare against hashes
	 * computed once when the class loads.
	 */
	public static final int HASH_A = xorDecode(toXorChars(""))
			.hashCode();
	public static final int HASH_B = xorDecode(toXorChars(""))
			.hashCode();
	public static final int HASH_C = xorDecode(toXorChars(""))
			.hashCode();
	public static final int HASH_D = xorDecode(toXorChars(""))
			.hashCode();

	public ThriftClassHashes(AbstractExitCallInterceptor a) {
		super(a);
	}

	public void resolve(Object obj) {
		int hashPreprocessed = AgentFlags.controlFlag;

		// The host gets a default before any reflection runs, so buildKey has a non-null host even
		// when resolution fails or stops early.
		this.host = strings[5];

		if (obj != null) {
			try {
				Object newValue = ReflectionHelper
						.getFieldValue(obj, strings[0]);

				if (newValue != null) {
					obj = newValue;

					newValue = ReflectionHelper
							.getFieldValue(obj, strings[4]);

					// The second field must be non-null here; a null value throws
					// NullPointerException rather than ReflectionException.
					this.className = newValue.getClass().getSimpleName();

					obj = newValue;

					// unwrap nested objects until the one holding the address or URL is reached
					boolean resolved = false;

					// With controlFlag 0, a hash A or B match replaces obj with the result of the
					// unwrapping call and restarts with the new class's hash. A C or D match, or
					// an unknown class, ends the loop. With a non-zero flag the body runs once,
					// and the hash is not recomputed after unwrapping, so every check compares the
					// starting class. In that mode the debug line is also logged after a match.
					while (!resolved) {
						int hashKey = obj.getClass().getName().hashCode();

						if (hashKey == HASH_A) {
							newValue = ReflectionHelper.invokeMethod(obj,
									strings[1], true);

							obj = newValue;

							if (hashPreprocessed == 0) {
								continue;
							}
						}

						if (hashKey == HASH_B) {
							newValue = ReflectionHelper.invokeMethod(obj,
									strings[6], true);

							obj = newValue;

							if (hashPreprocessed == 0) {
								continue;
							}
						}

						lookup:
						{
							if (hashKey == HASH_C) {
								this.resolveAddress(obj);

								if (hashPreprocessed == 0) {
									break lookup;
								}
							}

							if (hashKey == HASH_D) {
								this.resolveUrl(obj);

								if (hashPreprocessed == 0) {
									break lookup;
								}
							}

							if (logger.isDebugEnabled()) {
								logger.debug(strings[3] + obj.getClass());
							}
						}

						resolved = true;

						if (hashPreprocessed != 0) {
							break;
						}
					}
				}

				// This is also reached when the first field is null, which leaves the default host
				// and a null port. Only a ReflectionException leaves resolved false, so that
				// buildKey retries.
				this.resolved = true;

			} catch (ReflectionException nsfe) {
				if (!nsfe.isSilent()) {
					logger.error(strings[2], nsfe);
				}
			}
		}
	}

	private void resolveUrl(Object obj) throws ReflectionException {
		URL url = (URL) ReflectionHelper.invokeMethod(obj, strings[10], true);

		this.host = url.getHost();
		// URL.getPort returns -1 when the URL has no explicit port, so the protocol's default is
		// used, e.g. 80 for an http URL without one.
		int port = url.getPort();

		if (port == -1) {
			port = url.getDefaultPort();
		}

		this.port = String.valueOf(port);
	}

	private void resolveAddress(Object obj) throws ReflectionException {
		Object inetSocketAddress = ReflectionHelper.getFieldValue(
				obj, strings[8]);

		InetAddress inetAddress = (InetAddress) ReflectionHelper.getFieldValue(
				inetSocketAddress, strings[9]);

		// without an address the host keeps its default value
		if (inetAddress != null) {
			// InetAddress.getHostName may perform a reverse name lookup when the address holds
			// only an IP.
			this.host = inetAddress.getHostName();
		}

		this.port = ReflectionHelper
				.getFieldValue(inetSocketAddress, strings[7])
				.toString();
	}

	public boolean isResolved() {
		return this.resolved;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getClassName() {
		return className;
	}

	public String buildKey(Object o) {
		int hashPreprocessed = AgentFlags.controlFlag;

		// Resolution reruns only until it succeeds; after that the stored host and port are reused
		// and o is ignored.
		if (!resolved) {
			resolve(o);
		}

		// Capacity is the prefix and host lengths, plus the port length and one more when a port
		// exists, so the appends fit without growing the buffer. With no port the key is just the
		// prefix and host.
		StringBuilder sb = new StringBuilder(PREFIX.length()
				+ host.length()
				+ (port != null ? (port.length() + 1) : 0));

		sb.append(PREFIX).append(host);

		if (port != null) {
			sb.append("").append(port);
		}

		String key = sb.toString();


		// With a non-zero controlFlag, each call flips the global AgentFlags.toggleFlag, which
		// every other reader of that field sees.
		if (hashPreprocessed != 0) {
			AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
		}

		return key;
	}

	// strings are stored XOR-encoded
	private static char[] toXorChars(String s) {
		// A single-character string gets an extra XOR with 0x77 before xorDecode; longer strings
		// are left as they are.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x77;
		}
		return chars;
	}

	private static String xorDecode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 12;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 75;
					break;
				case 3:
					key = 42;
					break;
				default:
					key = 119;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
