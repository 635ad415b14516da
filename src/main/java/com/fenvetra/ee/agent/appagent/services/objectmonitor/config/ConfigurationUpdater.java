/*
 * Tracks which memory and cache configuration the controller last sent, applies what arrives, and
 * reports those timestamps back on outgoing requests. onConfigurationReceived stores each
 * section's timestamp, then sends the memory configuration to the memory applier, instance tracker
 * configs to the tracker applier and cache configs to the structure monitor. applyTimestamps later
 * copies the two stored timestamps onto a request. The two timestamps are the only state shared
 * between these methods, and each stays at -1 until its first matching section arrives.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceTrackerApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitorController;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryStructureMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryConfigApplier;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.InstanceTrackerConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.MemoryConfiguration;
import com.fenvetra.ee.rest.controller.request.CacheConfigurationInfo;
import com.fenvetra.ee.rest.controller.request.MemoryConfigurationInfo;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A config updater responds to new config updates coming from the controller
 */
public class ConfigurationUpdater implements ConfigListener {
    private static final Logger log = Logger.getLogger(decode(toChars("")));

    private MemoryStructureMonitor runtimeConfig;
    private InstanceTrackerApplier instanceTrackers;
    private MemoryConfigApplier memoryConfigApplier;
    //-1 means we don't have a timestamp from the controller yet
    //this means we haven't received instance tracker configs since we started
    private long memoryTimestamp = -1;
    //-1 means we don't have a timestamp from the controller yet
    //this means we haven't received cache configs since we started
    private long cacheTimestamp = -1;
    
    /**
     * Trace texts, used by applyTimestamps: index 0 prefixes the cache timestamp, 1 prefixes the
     * memory timestamp, 2 marks a schedule change.
     */
    private static final String[] messages;
    static
    {
        messages = new String[]{
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
        };
    }

    /**
     * The three collaborators are stored without checks, so a null one fails only when
     * onConfigurationReceived reaches a section that uses it.
     */
    public ConfigurationUpdater(MemoryStructureMonitor runtimeConfig, InstanceTrackerApplier instanceTrackers, MemoryConfigApplier memoryConfigApplier) {
        this.runtimeConfig = runtimeConfig;
        this.instanceTrackers = instanceTrackers;
        this.memoryConfigApplier = memoryConfigApplier;
    }

    /**
     * Normally both request timestamps get the stored values; on a schedule change both are set to
     * -1, so the request reports that no configuration has been received.
     */
    public void applyTimestamps(RestRequest restRequest) {
      boolean scheduleChanged = restRequest.isScheduleChanged();

      if(scheduleChanged){
        if(log.isTraceEnabled()) log.trace(messages[2]);
        //reset both timestamps
        restRequest.setCacheConfigTimestamp(-1);
        restRequest.setMemoryConfigTimestamp(-1);
        // With AgentFlags.stopEarly set, the method does not return here, and the two lines at the
        // end overwrite the -1 values with the stored timestamps.
        if(!AgentFlags.stopEarly) return;
      }
      // The trace level is checked first so that the string concatenation only happens when the
      // message will be logged.
      if(log.isTraceEnabled()) log.trace(messages[0] + cacheTimestamp + "");
      if(log.isTraceEnabled()) log.trace(messages[1] + memoryTimestamp + "");
      restRequest.setCacheConfigTimestamp(cacheTimestamp);
      restRequest.setMemoryConfigTimestamp(memoryTimestamp);
    }


    /**
     * A section's timestamp is recorded whenever that section is present, even if its payload is
     * null or empty, so the next request reports that timestamp either way.
     */
    public void onConfigurationReceived(RestRequest configuration) {
        MemoryConfigurationInfo memInfo = configuration.getMemoryConfigurationInfo();
        if(null != memInfo){
            // The timestamp is stored before applying, so if an applier throws, the new timestamp
            // is already kept.
            memoryTimestamp = memInfo.getTimestamp();
            MemoryConfiguration memoryConfig = memInfo.getMemoryConfiguration();
            if(null != memoryConfig){
                memoryConfigApplier.applyConfiguration(memoryConfig);

            }
            InstanceTrackerConfiguration[] iTConfigs = memInfo.getInstanceTrackerConfigs();
            // An empty tracker array is skipped here, unlike cache configs, where only null is
            // skipped and an empty array is still passed on.
            if(null != iTConfigs && iTConfigs.length>0){
              instanceTrackers.applyConfigurations(iTConfigs);
            }
        }
        CacheConfigurationInfo cacheInfo = configuration.getCacheConfigurationInfo();
        if(null != cacheInfo){
            cacheTimestamp = cacheInfo.getTimestamp();
            CustomCacheConfiguration[] cacheConfigs = cacheInfo.getCustomCacheConfigs();
            if(null != cacheConfigs){
                // The current enabled state of the memory monitor is read at this moment and
                // passed along with the cache configs.
                runtimeConfig.updateCacheConfigurations(cacheConfigs, MemoryMonitorController.enabled.get());
            }
        }
    }

    //prepares an encoded string for decoding
    private static char[] toChars(String s) {
        // Only a one-character input is changed: its character is XORed with 0x28 before decode
        // runs. Decode then XORs it with 42 at index 0, so the net change is XOR 2. Longer inputs
        // pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x28;
        }
        return chars;
    }

    //decodes an encoded string with a rotating xor key
    private static String decode(char[] chars) {
        // The key repeats every five positions, chosen by i % 5. For example, index 7 gives 7 % 5
        // = 2, so the key is 96. The array is changed in place, and XOR is its own inverse.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
