/*
 * Starts a ZeroMQ relay. initialize reads thread counts and queue capacities from a property map
 * (defaults 3, 5, 5000 and 5000) and creates two bounded queues. It then resolves two endpoint
 * addresses, either from Proxy's versions or from a prefix built on the instance name. It binds a
 * type 2 (SUB) socket and a type 6 (ROUTER) socket with a fixed identity, and schedules a receive
 * task, a relay worker, extra worker tasks and consumers on the shared executors. The static block
 * must run first: it builds the string table, the logger, the byte filters, the proxy service and
 * a context with two I/O threads. The queues, sockets and context are static and shared with
 * package classes through getters, and shutdown terminates the context.
 */
package com.appdynamics.ee.agent.proxy;

import com.appdynamics.ee.agent.proxy.bootstrap.ProxyServer;
import com.appdynamics.ee.agent.proxy.kernel.Proxy;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.FileCleaner;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public class ZmqProxyAgent {
	static final Logger log;

	/**
	 * Applied as the subscription prefix on proxySocket, and also handed to package classes
	 * through getSubscriptionFilter.
	 */
	private static final byte[] subscriptionFilter;

	private static final byte[] identityBytes;

	/**
	 * These stay null until initialize runs, so the getters below return null before that.
	 */
	private static ArrayBlockingQueue<byte[]> payloadQueue;
	private static ArrayBlockingQueue<ProxyRequest> requestQueue;

	static final ProxyComponent proxyService;

	private static final int ioThreads = 2;

	private static final ZMQ.Context zmqContext;

	private static ZMQ.Socket agentSocket;
	private static ZMQ.Socket proxySocket;

	private static final String[] lookupStrings;

	/**
	 * Throws ConfigurationException when no instance name is available, when preparing its
	 * directory fails, or when either bind fails. Calling it twice would rebind sockets and
	 * replace the shared queues.
	 */
	public static void initialize(Map<String, String> initializationProperties) throws ConfigurationException {
		// A nonzero flowCounter makes the Proxy path fall through to the instance-name path, and
		// limits each scheduling loop below to a single task.
		int flowCounter = AgentFlags.flowCounter;
		System.out.println(lookupStrings[1]);
		int consumerThreads = PropertyUtils.getIntValue(initializationProperties, lookupStrings[16], 3);
		int workerThreads = PropertyUtils.getIntValue(initializationProperties, lookupStrings[11], 5);
		// The pools are set up before the executors are fetched further down.
		AgentConfiguration.initThreadPools(consumerThreads, workerThreads, new LoggerAdapter(log));
		int payloadQueueSize = PropertyUtils.getIntValue(initializationProperties, lookupStrings[12], 5000);
		int requestQueueSize = PropertyUtils.getIntValue(initializationProperties, lookupStrings[7], 5000);
		// ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException, so a
		// configured size of 0 fails here.
		payloadQueue = new ArrayBlockingQueue<>(payloadQueueSize);
		requestQueue = new ArrayBlockingQueue<>(requestQueueSize);
		String agentAddress;
		String proxyAddress;
		resolveAddresses:
		{
			// When Proxy is initialized, both addresses come from ProxyServer.buildAddress: the
			// major version gives the agent address and the minor version gives the proxy address.
			if (Proxy.isInitialized()) {
				agentAddress = ProxyServer.buildAddress(Proxy.getMajorVersion());
				proxyAddress = ProxyServer.buildAddress(Proxy.getMinorVersion());
				if (flowCounter == 0) {
					break resolveAddresses;
				}

				AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
			}

			String instanceName = Proxy.getInstanceName();
			// Reached only when Proxy is not initialized or flowCounter is nonzero. A missing
			// instance name stops initialization.
			if (instanceName == null) {
				throw new ConfigurationException(lookupStrings[2]);
			}

			try {
				FileCleaner.prepare(new File(instanceName), true, true);
			} catch (RuntimeException e) {
				String message = lookupStrings[15];
				// Wraps any RuntimeException, with its cause, so callers only have to handle
				// ConfigurationException.
				throw new ConfigurationException(lookupStrings[15], e);
			}

			// Both addresses share the table prefix plus the instance name and differ only by
			// their suffix entries.
			String addressPrefix = lookupStrings[13] + instanceName;
			agentAddress = addressPrefix + lookupStrings[3];
			proxyAddress = addressPrefix + lookupStrings[6];
			log.info(lookupStrings[8] + addressPrefix + "");
		}

		log.info(lookupStrings[10] + agentAddress);
		log.info(lookupStrings[14] + proxyAddress);
		// Binding with SUB means publishers connect to this address. The subscription is added
		// after the bind succeeds.
		proxySocket = zmqContext.socket(2);

		try {
			proxySocket.bind(proxyAddress);
		} catch (ZMQException e) {
			throw new ConfigurationException(lookupStrings[4] + proxyAddress + lookupStrings[0] + e.toString());
		}

		proxySocket.subscribe(subscriptionFilter);
		agentSocket = zmqContext.socket(6);
		// ZeroMQ applies an identity only to later bind or connect calls, so it has to be set
		// before the bind below.
		agentSocket.setIdentity(lookupStrings[9].getBytes());

		try {
			agentSocket.bind(agentAddress);
		} catch (ZMQException e) {
			throw new ConfigurationException(lookupStrings[4] + agentAddress + lookupStrings[0] + e.toString());
		}

		// Each of the two bound sockets is given to exactly one task, since a ZeroMQ socket is not
		// meant to be shared across threads.
		AgentConfiguration.getConsumerExecutor()
			.schedule(new ProxyReceiveTask(proxySocket, payloadQueue), 0L, AgentTimeUnit.MILLISECONDS);
		AgentConfiguration.getWorkerExecutor()
			.schedule(new RelayWorker(agentSocket, requestQueue), 0L, AgentTimeUnit.MILLISECONDS);
		int index = 0;

		// The RelayWorker already takes one worker slot, so this adds workerThreads - 1 tasks that
		// connect to agentAddress. The default of 5 gives 4 tasks, suffixed 0 to 3.
		while (index < workerThreads - 1) {
			AgentConfiguration.getWorkerExecutor()
				.schedule(new ProxyWorkerTask(zmqContext, agentAddress, lookupStrings[5] + index), 0L, AgentTimeUnit.MILLISECONDS);
			index++;
			if (flowCounter != 0) {
				break;
			}
		}

		index = 0;

		// The receive task already takes one consumer slot, so the default of 3 adds 2 consumers.
		while (index < consumerThreads - 1) {
			AgentConfiguration.getConsumerExecutor().schedule(new AsyncMessageConsumer(null), 0L, AgentTimeUnit.MILLISECONDS);
			index++;
			if (flowCounter != 0) {
				break;
			}
		}
	}

	/**
	 * In ZeroMQ, term blocks until every socket of the context is closed.
	 */
	public static void shutdown() {
		if (zmqContext != null) {
			zmqContext.term();
		}
	}

	static ArrayBlockingQueue getRequestQueue() {
		return requestQueue;
	}

	static byte[] getIdentityBytes() {
		return identityBytes;
	}

	static ArrayBlockingQueue getPayloadQueue() {
		return payloadQueue;
	}

	static byte[] getSubscriptionFilter() {
		return subscriptionFilter;
	}

	// Decodes the XOR-obfuscated string table, then sets up the static state.
	static {
		// Uses the same step chain as the other string table: default stores slot 0, step n stores
		// slot n+1, and step 15 stores slot 16 before initializing the remaining static finals.
		String[] strings = new String[17];
		String encoded = "";
		int step = -1;
		String[] target = strings;
		int index = 0;

		decodeLoop:
		while (true) {
			String decoded = xorToString(toXorChars(encoded));
			switch (step) {
				case 0:
					target[index] = decoded;
					encoded = "";
					step = 1;
					target = strings;
					index = 2;
					break;
				case 1:
					target[index] = decoded;
					encoded = "";
					step = 2;
					target = strings;
					index = 3;
					break;
				case 2:
					target[index] = decoded;
					encoded = "";
					step = 3;
					target = strings;
					index = 4;
					break;
				case 3:
					target[index] = decoded;
					encoded = "";
					step = 4;
					target = strings;
					index = 5;
					break;
				case 4:
					target[index] = decoded;
					encoded = "";
					step = 5;
					target = strings;
					index = 6;
					break;
				case 5:
					target[index] = decoded;
					encoded = "";
					step = 6;
					target = strings;
					index = 7;
					break;
				case 6:
					target[index] = decoded;
					encoded = "";
					step = 7;
					target = strings;
					index = 8;
					break;
				case 7:
					target[index] = decoded;
					encoded = "";
					step = 8;
					target = strings;
					index = 9;
					break;
				case 8:
					target[index] = decoded;
					encoded = "";
					step = 9;
					target = strings;
					index = 10;
					break;
				case 9:
					target[index] = decoded;
					encoded = "";
					step = 10;
					target = strings;
					index = 11;
					break;
				case 10:
					target[index] = decoded;
					encoded = "";
					step = 11;
					target = strings;
					index = 12;
					break;
				case 11:
					target[index] = decoded;
					encoded = "";
					step = 12;
					target = strings;
					index = 13;
					break;
				case 12:
					target[index] = decoded;
					encoded = "";
					step = 13;
					target = strings;
					index = 14;
					break;
				case 13:
					target[index] = decoded;
					encoded = "";
					step = 14;
					target = strings;
					index = 15;
					break;
				case 14:
					target[index] = decoded;
					encoded = "";
					step = 15;
					target = strings;
					index = 16;
					break;
				case 15:
					target[index] = decoded;
					lookupStrings = strings;
					log = Logger.getLogger(xorToString(toXorChars("")));
					subscriptionFilter = "".getBytes();
					identityBytes = "".getBytes();
					proxyService = AgentProxyService.getInstance();
					// The context gets two I/O threads, the same value as the ioThreads constant.
					zmqContext = ZMQ.context(2);
					break decodeLoop;
				default:
					target[index] = decoded;
					encoded = "";
					step = 0;
					target = strings;
					index = 1;
			}
		}
	}

	/**
	 * Only a string of exactly one char is pre-XORed with 88. Longer strings pass through
	 * unchanged. For a single char c, xorToString then applies '|' (124), so the combined result
	 * is c ^ 36.
	 */
	private static char[] toXorChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char)(chars[0] ^ 88);
		}

		return chars;
	}

	/**
	 * Mutates the given array in place with a key chosen by position mod 5, cycling through '|',
	 * '-', 'O', 127 and 'X', then interns the result.
	 */
	private static String xorToString(char[] chars) {
		for (int pos = 0; chars.length > pos; pos++) {
			char key;
			switch (pos % 5) {
				case 0:
					key = '|';
					break;
				case 1:
					key = '-';
					break;
				case 2:
					key = 'O';
					break;
				case 3:
					key = 127;
					break;
				default:
					key = 'X';
			}

			chars[pos] = (char)(chars[pos] ^ key);
		}

		return new String(chars).intern();
	}
}
