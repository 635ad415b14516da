/*
 * MemoryStructureMonitor turns custom cache configurations into instrumentation and registry
 * entries. Its constructor creates an instrumentation session, binds the two memory interceptor
 * classes, and creates a ConfigSyncer whose discoveries reach MemoryStructureListener. Method and
 * constructor caches become match rules committed in one session. Static-field caches are
 * registered by class and field name and passed to the syncer as a joined list of enabled names.
 * prepare starts syncing, reset stops it, and unregisterAll commits an empty session to remove the
 * interceptors.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitoredObjectConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectConfigRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationInfo;
import com.fenvetra.ee.agent.util.ConfigSyncer;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.ClassFieldDefinition;
import com.fenvetra.ee.controller.api.dto.POJOObjectConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class MemoryStructureMonitor {
	private static final Logger log = Logger.getLogger(unmask(toMaskedChars("")));

	/**
	 * Collects method-match rules between begin and end; the rules are committed when end is
	 * called.
	 */
	InstrumentationSession instrumentation;
	/**
	 * Receives the enabled static-field names through setEnabledNames and reports discovered
	 * objects to the listener.
	 */
	ConfigSyncer configSync;

	public MemoryStructureMonitor(Logger logger, InstrumentationContext ctx,
			Scheduler scheduler) {
		instrumentation = new InstrumentationSession(logger, ctx);
		configSync = new ConfigSyncer(ctx, scheduler,
				new MemoryStructureListener(this));
		// Both interceptor classes are bound under their class names, so the engine can resolve
		// the interceptor classes passed to MethodMatchRule.
		InterceptorClassRegistryBoot.bindClass(
				ConstructorMemoryInterceptor.class.getName(),
				ConstructorMemoryInterceptor.class);
		InterceptorClassRegistryBoot.bindClass(
				MethodMemoryInterceptor.class.getName(),
				MethodMemoryInterceptor.class);
	}

	/**
	 * Commits an empty session: the interceptors of the memory structures are taken out.
	 */
	public void unregisterAll() {
		try {
			instrumentation.begin();
			instrumentation.end();
		} catch (BciEngineException e) {
			// A failure is only logged; the previously committed rules remain as the engine left
			// them.
			e.log(log, getClass().getSimpleName()
					+ strings[0]);
		}
	}

	/**
	 * Starts syncing with the controller.
	 */
	public void prepare() {
		configSync.start();
	}

	
	/**
	 * Counterpart of prepare: stops the syncer that prepare started.
	 */
	public void reset() {
		configSync.stop();
	}

	
	public void updateCacheConfigurations(CustomCacheConfiguration[] customCacheConfigurations, boolean async) {
		int counter = RuntimeFlags.counter;
		// The async branch refreshes the registry for every configuration, then drops
		// MEMORY_STRUCTURE entries whose ids are no longer listed.
		if(async) {
			// Sized to the array length; duplicate ids collapse into one entry.
			Set<Long> currentCacheIds = new HashSet<Long>(customCacheConfigurations.length);
			for (CustomCacheConfiguration customCache : customCacheConfigurations) {
				long customCacheId = customCache.getId();
				// update set, so those in the set are the good ones
				currentCacheIds.add(customCacheId);
				POJOObjectConfiguration cacheObject = customCache.getCacheObject();
				
				if (cacheObject.isMethod() || cacheObject.isConstructor()) {
					ObjectConfigRegistry.registerObject(new MonitoredObjectConfig(customCacheId, customCache.isEnabled(), customCache.isEnabled(), ConfigurationInfo.Type.MEMORY_STRUCTURE, customCache));
					if(counter == 0) {
						continue;
					}
				}
				// Static-field caches are keyed by class name and field name, which is how the
				// listener later finds their id.
				if (cacheObject.isStaticField()) {
					ClassFieldDefinition cfd = cacheObject.getClassField();
					ObjectConfigRegistry.registerByNameAndKey(new MonitoredObjectConfig(customCacheId, customCache.isEnabled(), customCache.isEnabled(), ConfigurationInfo.Type.MEMORY_STRUCTURE, customCache), cfd.getClassName(), cfd.getStaticFieldName());
				}
				if(counter != 0) {
					break;
				}
			}
			// Any MEMORY_STRUCTURE configuration whose id is not in the set is removed. An empty
			// input array removes them all.
			ObjectConfigRegistry.removeUnusedObjects(currentCacheIds, ConfigurationInfo.Type.MEMORY_STRUCTURE);
			if(counter == 0) {
				return;
			}
		}
		applyCacheConfigurations(customCacheConfigurations);

	}
	
	private void applyCacheConfigurations(
			CustomCacheConfiguration[] customCacheConfigurations) {
		int counter = RuntimeFlags.counter;
		Set<Long> currentCacheIds = new HashSet<Long>(customCacheConfigurations.length);

		try {
			// The session must be begun before rules are added. If begin, addRule or end throws,
			// the remaining steps (setEnabledNames, registry cleanup, clearing hooks) are skipped.
			instrumentation.begin();

			StringBuilder configToApply = new StringBuilder();
			String separator = "";
			for (CustomCacheConfiguration customCache : customCacheConfigurations) {

				long customCacheId = customCache.getId();

				currentCacheIds.add(customCacheId);
				
				POJOObjectConfiguration cacheObject = customCache.getCacheObject();
				
				// only method/constructor caches are instrumented
				if (cacheObject.isMethod() || cacheObject.isConstructor()) {

					// Disabled caches get no rule but are still registered below, so they stay in
					// the registry instead of being removed as unused.
					if (customCache.isEnabled()) {
						Class interceptorClass;
						// Constructor caches get ConstructorMemoryInterceptor; method caches get
						// MethodMemoryInterceptor.
						if (!cacheObject.isMethod()) {
							interceptorClass = ConstructorMemoryInterceptor.class;
							if (counter != 0) {
								interceptorClass = MethodMemoryInterceptor.class;
							}
						} else {
							interceptorClass = MethodMemoryInterceptor.class;
						}

						POJOMethodDefinition pj = cacheObject.getPojoMethod();
						MethodMatchRule m = new MethodMatchRule(pj.getMatchType(),
								pj.getClassName(), pj.getMethodName(),
								pj.getMethodParameterTypes(), interceptorClass);

						// The attached CacheInterceptor carries the identifying name, the cache id
						// and the whole configuration.
						m.attach(new CacheInterceptor(cacheObject
								.getIdentifyingName(), strings[3],
								customCache.getId(), customCache));

						instrumentation.addRule(m);
					}

					ObjectConfigRegistry.registerObject(new MonitoredObjectConfig(customCacheId, customCache.isEnabled(), customCache.isEnabled(), ConfigurationInfo.Type.MEMORY_STRUCTURE, customCache));
					if(counter == 0) {
						continue;
					}
				}
				
				if (cacheObject.isStaticField()) {
					ClassFieldDefinition cfd = cacheObject.getClassField();
					
					if (customCache.isEnabled()) {
						// Builds a list of Class#field entries. The separator starts empty, so two
						// enabled fields A.x and B.y give A#x, then the separator, then B#y, with
						// no leading separator.
						configToApply.append(separator);
						configToApply.append(cfd.getClassName()).append('#')
								.append(cfd.getStaticFieldName());
						separator = strings[1];
					}
					ObjectConfigRegistry.registerByNameAndKey(new MonitoredObjectConfig(customCacheId, customCache.isEnabled(), customCache.isEnabled(), ConfigurationInfo.Type.MEMORY_STRUCTURE, customCache), cfd.getClassName(), cfd.getStaticFieldName());
				}
				if(counter != 0) {
					break;
				}
			}
			// Commits the collected rules. Disabled or removed method caches lose their
			// interception here.
			instrumentation.end();
			// An empty string is passed when no static-field cache is enabled.
			configSync.setEnabledNames(configToApply.toString());
			ObjectConfigRegistry.removeUnusedObjects(currentCacheIds, ConfigurationInfo.Type.MEMORY_STRUCTURE);
			// clear cache hooks
			ObjectMonitorService.getAgentOperations().getEventService().getMemoryTracker().clear();

		} catch (BciEngineException e) {
			e.log(log, getClass().getSimpleName()
					+ strings[2]);
		}

	}

	/**
	 * Package-visible so the listener can log through the same logger.
	 */
	static Logger getLogger() {
		return log;
	}

	private static final String[] strings = {
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")), 
			unmask(toMaskedChars("")) }
;
	
	private static char[] toMaskedChars(String s) {
		// Only a one-character string gets an extra XOR with 'n' before unmask runs; longer
		// strings pass through unchanged.
		char[] chars = s.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 'n';
		return chars;
	}

	// XOR-decodes an obfuscated string constant
	private static String unmask(char[] chars) {
		// Each char is XORed in place with one of five keys chosen by its index modulo 5, and the
		// result is interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 127;
					break;
				case 1:
					key = 66;
					break;
				case 2:
					key = 59;
					break;
				case 3:
					key = 14;
					break;
				default:
					key = 110;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
