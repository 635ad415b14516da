/*
 * Keeps one JdbcStatementCache per thread in the ThreadLocalStore passed in by the subclass, and
 * getOrCreateState creates that cache the first time a thread asks for it. flushState clears the
 * current thread's cache, removeState drops it from the store, and registerThread hands the store
 * to ThreadAttacher for a given thread. Each of these three catches any Exception and only logs
 * it, so callers never see a failure.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ThreadAttacher;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractJdbcThreadStateTracker implements ContextDelegate {

	private final static Logger logger = Logger.getLogger(decodeXor(toXorChars("")));
 
	protected final ThreadLocalStore<JdbcStatementCache> holder;
	
	public AbstractJdbcThreadStateTracker(ThreadLocalStore<JdbcStatementCache> holder) {
		this.holder = holder;
	}
	
	protected JdbcStatementCache getOrCreateState() {
		JdbcStatementCache context = (JdbcStatementCache) holder.get();
		if (context == null) {
			// lazily create the state for the current thread
			context = new JdbcStatementCache(false);
			holder.set(context);
		}
		return context;
	}
	
	protected void removeState() {
		try {
			holder.remove();
		} 
		catch (Exception ex) {
			logger.warn(strings[1], ex);
		}
	}
	
	protected void registerThread(Thread thread) {
		try {
		ThreadAttacher.attach(thread, logger, new ThreadLocalHolder[] {holder});
		}
		catch (Exception ex) {
			logger.error(strings[0] + thread + "", ex);
		}		
	}
	
	
	/**
	 * Goes through getOrCreateState, so flushing a thread with no cache first creates one (built
	 * with false) and then clears it.
	 */
	protected void flushState() {
		try {
			getOrCreateState().clearAll();
		}
		catch (Exception ex) {
			logger.error(strings[2] + Thread.currentThread() + "", ex);
		}
	}
	public ThreadLocalStore<JdbcStatementCache> getStatementCaches() {
		return holder;
	}
	
	private static final String [] strings = {
		decodeXor(toXorChars("")),
		decodeXor(toXorChars("")),
		decodeXor(toXorChars(""))
	};

	/**
	 * Only a one-character input gets this extra XOR; input of any other length passes through
	 * unchanged.
	 */
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x1c;
		}
		return chars;
	}

	/**
	 * Decodes in place, XORing each char with a key picked by its position modulo 5, and interns
	 * the result.
	 */
	private static String decodeXor(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0: key = 2; break;
			case 1: key = 83; break;
			case 2: key = 20; break;
			case 3: key = 17; break;
			default: key = 28; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
