/*
 * Keeps two maps of instrumented calls. The first maps each registered engine event context to its
 * call type. The second maps a call key to the CallInfo first seen for it. register and unregister
 * add and remove contexts on the engine, and every context carries the shared
 * CallRegistryListener. The listener reaches both private maps through the static package-level
 * accessors. trackCall lets one key be claimed by several sources: a key seen from a second,
 * different source is marked shared and then left alone.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.EventContext;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;

public class CallRegistry {

	private static final Logger logger = Logger
			.getLogger("");
	
	/**
	 * One listener instance is shared by every EventContext this registry creates, so callbacks
	 * can look their context up in callTypes.
	 */
	private final CallRegistryListener listener = new CallRegistryListener(this);
	private final BciEngineConfig engine;
	private final Instrumentation instrumentation;
	private final ConcurrentKeyedMap<EventContext, CallType> callTypes = new ConcurrentKeyedMap<EventContext, CallType>();
	private final ConcurrentKeyedMap<String, CallInfo> trackedCalls = new ConcurrentKeyedMap<String, CallInfo>();
	
	
	public CallRegistry(BciEngineConfig engine, Instrumentation instrumentation) {
		this.engine = engine;
		this.instrumentation = instrumentation;
	}
	
	/**
	 * The engine is told about the context before the type is stored. A callback arriving in
	 * between finds no type and only logs the class name.
	 */
	public void register(CallKey ck, CallType type) {
		EventContext ec = new EventContext(ck, listener);
		engine.addContext(ec);
		callTypes.put(ec, type);
	}
	
	/**
	 * A fresh EventContext is built here, so removal finds the registered entry only when
	 * EventContext instances with the same key and listener count as equal.
	 */
	public void unregister(CallKey ck) {
		EventContext ec = new EventContext(ck, listener);
		engine.removeContext(ec);
		callTypes.remove(ec);
	}
	
	public boolean isTracked(String key) {
		return trackedCalls.containsKey(key);
	}

	/**
	 * The first call for a key stores its type and source and returns. A later call from the same
	 * source, or any call once the key is shared, changes nothing. For example, ("A", t, "/x")
	 * then ("A", t, "/y") marks A shared, and a third source is then ignored.
	 */
	public void trackCall(String key, CallType type, String urlKey) {

		CallInfo info = trackedCalls.get(key);
		if (info == null) {
			trackedCalls.put(key, new CallInfo(type, urlKey));
			if(!logger.isDebugEnabled()) return;
            logger.debug(""
                    + key
                    + ""
                    + urlKey);
            return;
		}
		
		if(info.isShared()) {
			return;
		}
		
		if(StringUtils.isEqual(info.getSource(), urlKey)) {
			return;
		}
		
		info.markShared(key);
		if(logger.isDebugEnabled()) {
			logger.debug(""+key);
		}
	}
	public CallInfo getCallInfo(String key) {
		return trackedCalls.get(key);
	}

	/**
	 * These static accessors give the listener, which is in the same package, access to the
	 * private maps without making them public.
	 */
	static ConcurrentKeyedMap<EventContext, CallType> getCallTypes(CallRegistry registry) {
		return registry.callTypes;
	}

	static ConcurrentKeyedMap<String, CallInfo> getTrackedCalls(CallRegistry registry) {
		return registry.trackedCalls;
	}

	static Logger getLogger() {
		return logger;
	}

}
