/*
 * MemoryStructureListener reacts when the config syncer discovers a tracked object by name and
 * identifier. It looks up a memory-structure configuration registered under that pair and applies
 * that configuration's cache hooks to the object's class. It then derives a display name from the
 * object and registers a MemoryCacheEntry snapshot with the memory monitor. Objects with no
 * registered configuration are ignored.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitoredObjectConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectConfigRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.util.ObjectTrackingListener;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.HashMap;
import java.util.Map;

class MemoryStructureListener implements ObjectTrackingListener {

	/**
	 * The monitor that created this listener; it passes itself in when building its ConfigSyncer.
	 */
	final MemoryStructureMonitor owner;

	MemoryStructureListener(MemoryStructureMonitor owner) {
		this.owner = owner;
	}

	@Override
	public void onObjectDiscovered(Object obj, String objName,
			String objIdentifier) {
		// Capacity 1 because exactly one attribute is put.
		Map<String, String> attributes = new HashMap<String, String>(1);
		attributes.put(strings[1], strings[3]);
		// Pairs with the registerByNameAndKey calls in MemoryStructureMonitor. A null id means no
		// configuration matches, and nothing is registered.
		Long id = ObjectConfigRegistry.getIdByNameAndKey(objName, objIdentifier);
		if (null != id) {
			MonitoredObjectConfig objConfig = ObjectConfigRegistry.getObject(id.longValue());
			// enable cache hooking
			ObjectMonitorService.getAgentOperations().getEventService().getMemoryTracker().applyConfiguration(objConfig.getCustomCacheConfiguration(), obj.getClass());
			// get name to set for this obj
			String className = MethodDataExtractor.extractName(obj,
					objConfig.getCustomCacheConfiguration().getCacheObject().getIdentifyingName());
			// When no name can be extracted, the class's simple name is used instead and a warning
			// is logged.
			if(StringUtils.isEmpty(className)) {
				className = obj.getClass().getSimpleName();
				MemoryStructureMonitor.getLogger().warn(strings[2]
						+ className + "");
			}

			// The extracted name serves as both the entry's name and its label. The entry carries
			// the configuration id found above.
			ObjectMonitorService.getMemoryMonitor().registerSnapshot(
					new MemoryCacheEntry(obj, className, className,
							strings[0], attributes, id,
							ApplicationDiagnosticDataType.MEMORY));
		}
	}

	
	private static final String[] strings = {
			decode("".toCharArray()), 
			decode("".toCharArray()),
			decode("".toCharArray()),
			decode("".toCharArray()) }
;

	// XOR-decodes an obfuscated string constant
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 81;
					break;
				case 1:
					key = 25;
					break;
				case 2:
					key = 86;
					break;
				case 3:
					key = 21;
					break;
				default:
					key = 124;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
