/*
 * Decides when a transaction's connection data is passed to the ConfigGate. reportConnection takes
 * the ConnectionInfo attached to an HTTP entry point and forwards it. reportBuffered and
 * reportSnapshot drain the current thread's ConnectionBuffer from the provider and forward only
 * when it held entries. provider and dispatcher are volatile and can be replaced at runtime; by
 * default they are a SocketTracker and a DefaultConfigGate. Since the buffer is per thread,
 * draining and flush act only on connections recorded by the calling thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;

public class NetworkReporter {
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
    };

    private volatile boolean enabled;
    private volatile ConnectionProvider provider = new SocketTracker();
    private volatile ConfigGate dispatcher = new DefaultConfigGate();

    public NetworkReporter() {
        this.enabled = false;
    }

    public ConnectionProvider getProvider() {
        return provider;
    }

    public void setProvider(ConnectionProvider provider) {
        this.provider = provider;
    }

    public ConfigGate getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(ConfigGate dispatcher) {
        this.dispatcher = dispatcher;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns early, logging only at debug, in three cases: there is no entry point, the entry
     * point is not an HttpRequestInfo, or no connection is attached to it.
     */
    public void reportConnection(TransactionContext2 context) {
        TransactionContext3 inner = context.getEntryPoint();
        if (inner == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(STRINGS[4]);
            }
            return;
        }
        if (!(inner instanceof HttpRequestInfo)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(STRINGS[6] + inner + STRINGS[7] + inner.getClass()+ "");
            }
            return;
        }

        HttpRequestInfo requestInfo = (HttpRequestInfo) inner;
        ConnectionInfo connectionInfo = requestInfo.getConnectionInfo();
        if (connectionInfo == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(STRINGS[5]);
            }
            return;
        }

        this.dispatcher.dispatchConnection(connectionInfo, context);
    }

    /**
     * The drain here empties the buffer, so a second call on the same thread with no new adds
     * returns early. Only the context is passed to dispatchBuffered, not the drained entries.
     */
    public void reportBuffered(TransactionContext2 context) {
    	Collection<ConnectionInfo> connections = collectConnections();
    	if (connections == null || connections.size() == 0) {
    		if (LOG.isDebugEnabled()) {
    			LOG.debug(STRINGS[0] + context + STRINGS[1]);
    		}
    		return;
    	}

    	this.dispatcher.dispatchBuffered(context);
    }

    /**
     * Gives the calling thread a new empty list, which drops anything not yet drained.
     */
    public void flush() {
        provider.getBuffer().reset();
    }

    /**
     * Applies the same drain-and-check gate as reportBuffered, but passes the drained copy on
     * together with exitCallInfo.
     */
    public void reportSnapshot(TransactionNode mainTransaction, SnapshotExitCall snapshot, ExitCallInfo exitCallInfo) {
    	Collection<ConnectionInfo> connections = collectConnections();
    	if (connections == null || connections.size() == 0) {
    		if (LOG.isDebugEnabled()) {
    			LOG.debug(STRINGS[2] + mainTransaction + STRINGS[3]+ exitCallInfo + STRINGS[1]);
    		}
    		return;
    	}

        this.dispatcher.dispatchSnapshot(connections, mainTransaction, snapshot, exitCallInfo);
    }

    /**
     * Skips both the drain and the empty check, so the caller supplies the collection.
     */
    public void sendSnapshot(Collection<ConnectionInfo> connections, TransactionNode mainTransaction, SnapshotExitCall snapshot, SnapshotContext snapshotContext) {
        this.dispatcher.dispatchSnapshot(connections, mainTransaction, snapshot, snapshotContext);
    }

	/**
	 * Returns null when the provider has no buffer or this thread has never used it. Otherwise it
	 * returns a copy of the entries and the thread's buffer is left cleared.
	 */
	private Collection<ConnectionInfo> collectConnections() {
    	ConnectionBuffer buffer = provider.getBuffer();
    	if (buffer == null) {
    		return null;
    	}
    	
        Collection<ConnectionInfo> list = buffer.drain();
        if (list == null) {
        	return null;
        }
        
        return list;
	}

	private static char[] stringToChars(String string) {
		char[] chars = string.toCharArray();
		// Only a one-character input gets this extra XOR with 0x5f before decodeString's cycling
		// key is applied.
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ (char) 0x5f);
		}
		return chars;
	}
	
	// XOR-decodes an obfuscated string constant with a five-value cycling key
	private static String decodeString(char[] string) {
		char[] data = string; 
		int len = data.length;
		for (int i = 0; i < len; i++) {
			int key;
			// The key is chosen by i % 5 (0x7b, 0x7a, 0x52, 0x28, 0x5f), so index 5 starts the
			// cycle again at 0x7b.
			switch (i % 5) {
				case 0: {
					key = 0x7b;
					break;
				}
				case 1: {
					key = 0x7a;
					break;
				}
				case 2: {
					key = 0x52;
					break;
				}
				case 3: {
					key = 0x28;
					break;
				}
				default : {
					key = 0x5f;
					break;
				}
			}
			data[i] = (char) (data[i] ^ key);
		}
		return new String(data).intern();
	}	
}
