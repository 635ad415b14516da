/*
 * Keeps a bounded list of ConnectionInfo records for each calling thread. add appends to the
 * current thread's list until it holds capacity entries, and after that it only logs at debug.
 * drain hands back a copy of the list and empties it, and reset swaps in a new empty list. The
 * lists come from a ThreadLocal, so a drain sees only what the same thread added. capacity is one
 * volatile value shared by all threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConnectionBuffer {
    private static final Logger LOG = Logger.getLogger(decodeString(stringToChars("")));
    private static final int DEFAULT_CAPACITY = 100;
    /**
     * Volatile so that a setCapacity on one thread is seen by adds on other threads. It sizes new
     * lists and sets the full limit, but it never trims a list that is already longer.
     */
    private volatile int capacity = 100;
    private final ThreadLocal<ArrayList<ConnectionInfo>> buffer = new ThreadLocalStore();
    private static final String FULL_MESSAGE = decodeString(stringToChars(""));

	private static char[] stringToChars(String string) {
		char[] chars = string.toCharArray();
		// Only a one-character input gets this extra XOR with 0x0a before decodeString applies its
		// cycling key.
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ (char) 0x0a);
		}
		return chars;
	}
	
	// XOR-decodes an obfuscated string constant with a five-value cycling key
	private static String decodeString(char[] string) {
		char[] data = string; 
		int len = data.length;
		for (int i = 0; i < len; i++) {
			int key;
			// The key depends on i % 5, so index 7, for example, falls to case 2 and is XORed with
			// 0x13.
			switch (i % 5) {
				case 0: {
					key = 0x1d;
					break;
				}
				case 1: {
					key = 0x05;
					break;
				}
				case 2: {
					key = 0x13;
					break;
				}
				case 3: {
					key = 0x4b;
					break;
				}
				default : {
					key = 0x0a;
					break;
				}
			}
			data[i] = (char) (data[i] ^ key);
		}
		return new String(data).intern();
	}		    

    public void add(ConnectionInfo connectionInfo) {
        // the buffer is per thread
        ArrayList<ConnectionInfo> buff = buffer.get();
        // A thread's first add creates its list, sized to whatever capacity is at that moment.
        if (buff == null) {
        	buff = new ArrayList<ConnectionInfo>(capacity);
        	buffer.set(buff);
        }

        // Once the list is full the entry is dropped, not queued: with capacity 100, the 101st add
        // before a drain only logs FULL_MESSAGE formatted with 100.
        if (buff.size() >= capacity) {
            String msg = String.format(FULL_MESSAGE, capacity);
            LOG.debug(msg);
        } else {
        	buff.add(connectionInfo);
        }
    }

    public void reset() {
    	buffer.set(new ArrayList<ConnectionInfo>(capacity));
    }

    public Collection<ConnectionInfo> drain() {
    	List<ConnectionInfo> buff = buffer.get();
        // Null means this thread has never called add or reset. An empty collection means it did,
        // but nothing is buffered now.
        if (buff == null) {
            return null;
        } else {
            // The copy is taken before clear, so the caller's collection is unaffected by later
            // adds, and the thread keeps reusing the same list.
            ArrayList<ConnectionInfo> current = new ArrayList<ConnectionInfo>(buff);
            buff.clear();
            return current;
        }
    }

    /**
     * The value is not checked. Zero makes every later add drop its entry. A negative value makes
     * the ArrayList constructor in add or reset throw IllegalArgumentException.
     */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
