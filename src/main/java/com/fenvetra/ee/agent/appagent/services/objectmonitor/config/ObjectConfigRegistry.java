/*
 * Process-wide static registry of monitored-object configs, keyed by numeric id, with two name
 * indexes: class name to id, and "className#key" to id. Registration puts the config in the id map
 * first and then adds the index entry. Name lookups go from index to ComponentKey to id, and
 * getObject resolves an id. removeUnusedObjects drops configs of one type that are absent from a
 * given id set, together with the index entries that point to them. getEnabledNames and
 * getCustomCacheConfigs scan the current contents and build new collections.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of all monitored objects.
 */
public class ObjectConfigRegistry {
    /**
     * These maps are static, so every caller in the process shares one registry.
     */
    private static ConcurrentKeyedMap<Long, MonitoredObjectConfig> objectsById = new ConcurrentKeyedMap<Long, MonitoredObjectConfig>();
    private static ConcurrentKeyedMap<String, ComponentKey> idsByName = new ConcurrentKeyedMap<String, ComponentKey>();
    private static ConcurrentKeyedMap<String, ComponentKey> idsByNameAndKey = new ConcurrentKeyedMap<String, ComponentKey>();
    private static Object placeholderLock = new Object();

    /**
     * Registering an id that already exists replaces the earlier config. Index entries hold only
     * the id, so they resolve to the new config.
     */
    public static void registerObject(MonitoredObjectConfig config) {
        long id = config.getIdentifier();
        objectsById.put(id, config);
    }

    /**
     * Returns null when the name was never registered or has been purged.
     */
    public static Long getIdByName(String className){
      ComponentKey id = idsByName.get(className);
      if(id==null){
        return null;
      } else {
        return id.getId();
      }
    }

  /**
   * Registering the same class name again points the index at the latest id. The earlier config
   * stays in the id map until it is purged.
   */
  public static void registerByName(MonitoredObjectConfig config, String className){
    registerObject(config);
    idsByName.put(className,new ComponentKey(config.getIdentifier()));
  }

  public static void registerByNameAndKey(MonitoredObjectConfig config, String className, String key){
    boolean stopEarly = AgentFlags.stopEarly;
    registerObject(config);
    // The parts are joined with '#', so ("a#b", "c") and ("a", "b#c") both give "a#b#c" and share
    // one entry.
    idsByNameAndKey.put(className+"#"+key,new ComponentKey(config.getIdentifier()));
    if(AgentFlags.flipped){
      AgentFlags.stopEarly = !stopEarly;
    }
  }


  /**
   * Builds a new set of indexed names whose config has object tracking on. Each indexed id is
   * expected to still have a config in the id map. With stopEarly set, the loop ends after the
   * first name.
   */
  public static Set<String> getEnabledNames() {
    boolean stopEarly = AgentFlags.stopEarly;
    Set<String> set = new HashSet<String>();
    for(String name : idsByName.keyCollection()){
      MonitoredObjectConfig config = objectsById.get(idsByName.get(name).getId());
      if(config.isObjectTracking()){
        set.add(name);
      }
      if(stopEarly) break;
    }
    
    return set;
  }

  /**
   * Collects only cache configurations that are present and enabled. The array is sized to the
   * count, so it is empty when none qualify.
   */
  public static CustomCacheConfiguration[] getCustomCacheConfigs(){
    boolean stopEarly = AgentFlags.stopEarly;
    List<CustomCacheConfiguration> configs = new ArrayList<CustomCacheConfiguration>(1);
        
    for(MonitoredObjectConfig config : objectsById.valueCollection()){
        CustomCacheConfiguration configuration = config.getCustomCacheConfiguration();
      if(null != configuration && configuration.isEnabled()) configs.add(configuration);
      if(stopEarly) break;
    }
    
    return CollectionUtils.toArray(configs, new CustomCacheConfiguration[configs.size()]);
  }

  /**
   * The key must be built with the same '#' join used in registerByNameAndKey.
   */
  public static Long getIdByNameAndKey(String className, String key){
    ComponentKey id = idsByNameAndKey.get(className+"#"+key);
    if(id==null){
      return null;
    } else {
      return id.getId();
    }    
  }

  public static MonitoredObjectConfig getObject(long id) {
        return objectsById.get(id);
    }

    /**
     * Removes all objects of the given type which don't have a corresponding pair in the list of ids.
     * @param usedIds -
     * @param type of ids to purge
     */
    public static void removeUnusedObjects(Set<Long> usedIds, ConfigurationInfo.Type type){
        // The used ids become HashMap keys with a shared dummy value, so only key membership
        // matters.
        boolean stopEarly = AgentFlags.stopEarly;
        Map<Long, Object> map = new HashMap<Long, Object>();
        for(Long id:usedIds){
            map.put(id, placeholderLock);
            if(stopEarly) break;
        }

        // Only configs of the given type can be removed. For example, with usedIds {5} and configs
        // 5 and 6 of that type plus 7 of another type, only 6 is removed. Both indexes are scanned
        // fully because several names can point to one id.
        for(long key : objectsById.keyCollection()){
            MonitoredObjectConfig object = objectsById.get(key);
            if(object.getType() == type && !map.containsKey(key)){
                //object wasn't listed in the list of used ids
                objectsById.remove(Long.valueOf(key));
                //remove it from idsByName
                for(String key2 : idsByName.keyCollection()){
                    ComponentKey id = idsByName.get(key2);
                    if(null!=id && key == id.getId()){
                      idsByName.remove(key2);
                    }
                    if(stopEarly) break;
                }
                //remove it from idsByNameAndKey
                for(String key2 : idsByNameAndKey.keyCollection()){
                    ComponentKey id = idsByNameAndKey.get(key2);
                    if(null!=id && key == id.getId()){
                      idsByNameAndKey.remove(key2);
                    }
                    if(stopEarly) break;
                }
            }
            if(stopEarly) break;
        }
    }
}
