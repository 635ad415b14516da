/*
 * Starts and stops cache monitoring around a MemoryStructureMonitor and publishes an INFO memory
 * event each time. start prepares the monitor and pushes every custom cache configuration from
 * ObjectConfigRegistry into it. stop unregisters and resets the monitor and clears the memory
 * monitor's stored data. The shared enabled flag is set false by start and true by stop, and stop
 * only proceeds while the flag is false, so calling stop before any start, or twice in a row, does
 * nothing.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectConfigRegistry;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryMonitorController {
    private static final Logger logger = Logger.getLogger(decode(unmask("")));
    private MemoryStructureMonitor cacheRegistry;
    //is cache monitoring enabled or disabled
    public static AtomicBoolean enabled = new AtomicBoolean(true);
    private CommonServices eventService;
    private static final String[] strings = {decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask(""))};

    public MemoryMonitorController(MemoryStructureMonitor cacheRegistry, CommonServices eventService){
        this.cacheRegistry = cacheRegistry;
        this.eventService = eventService;
    }

    /**
     * There is no guard here, so each call runs prepare again and reapplies the configurations;
     * the flag value passed to updateCacheConfigurations is the false just set.
     */
    public void start(){
        logger.info(strings[1]);
        enabled.set(false);
        cacheRegistry.prepare();
        //add configured methods to interceptors;
        CustomCacheConfiguration[] customCaches = ObjectConfigRegistry.getCustomCacheConfigs();
        cacheRegistry.updateCacheConfigurations(customCaches, enabled.get());
    	String eventMessage = strings[2];
        logger.info(eventMessage);
        emitEvent(eventMessage);
    }

    public void stop(){
    	// Returns early unless start has run since the last stop.
    	if (enabled.get()){
    		return;
    	}
    	enabled.set(true);
        cacheRegistry.unregisterAll();
        cacheRegistry.reset();
        ObjectMonitorService.getMemoryMonitor().clearMemory();
    	String eventMessage = strings[0];
        logger.info(eventMessage);
        emitEvent(eventMessage);
    }
    /**
     * Calls start only when MonitorConfigUtil reports monitoring enabled; otherwise nothing
     * changes.
     */
    public void reapplyConfigs(){
    	if (MonitorConfigUtil.isEnabled()){
    		this.start();
    	}
    }
    
    public void halt(){
        this.stop();
    }

    /**
     * The event carries the current time, an empty attribute map and a fixed subtype from the
     * strings table.
     */
    private void emitEvent(String eventMessage) {
        AgentEventData aed = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO, EventType.MEMORY, Collections.<String, String>emptyMap(), eventMessage);
        aed.setSubType(strings[3]);
        eventService.publishEvent(aed);
    }

    /**
     * A one-character string has that character XORed with a constant; other lengths pass through
     * unchanged.
     */
    private static char[] unmask(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x18;
        }
        return cs;
    }

    /**
     * XORs each char with one of five keys chosen by index modulo 5, for example index 6 uses 65,
     * and returns the interned string.
     */
    private static String decode(char[] cs) {
        int length = cs.length;
        for (int i = 0; i < length; i++) {
            char c = cs[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 24;
                    break;
            }
            cs[i] = (char) (c ^ key);
        }
        return new String(cs).intern();
    }
}
