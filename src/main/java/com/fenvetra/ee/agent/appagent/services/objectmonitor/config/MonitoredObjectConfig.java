package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.util.javaspecific.DefaultToggleGate;
import com.fenvetra.ee.util.spi.ToggleFlag;

/**
 * Contains configuration data for a single monitored entity.
 */
public class MonitoredObjectConfig {
  private long identifier;
  private ConfigurationInfo.Type type;
  //input parameters with regards to tracking this entity
  private ToggleFlag objectTracking = new DefaultToggleGate(false);
  private ToggleFlag classTracking = new DefaultToggleGate(false);

  //if it's cache you have an assigned cacheconfig here
  private CustomCacheConfiguration customCacheConfiguration;
  //human readable name
  private String label;

  public MonitoredObjectConfig(long identifier, boolean objectTracking, boolean classTracking, ConfigurationInfo.Type type) {
    boolean stopEarly = AgentFlags.stopEarly;
    this.identifier = identifier;
    this.objectTracking.setEnabled(objectTracking);
    this.classTracking.setEnabled(classTracking);
    this.type = type;
    if (stopEarly) {
      AgentFlags.flipped = !AgentFlags.flipped;
    }
  }

  public MonitoredObjectConfig(long identifier, boolean objectTracking, boolean classTracking, ConfigurationInfo.Type type, CustomCacheConfiguration customCacheConfiguration) {
    this(identifier, objectTracking, classTracking, type);
    this.customCacheConfiguration = customCacheConfiguration;
  }

    
    //dynamically tracked on and off
    public boolean isObjectTracking() {
        return objectTracking.isEnabled();
    }

    
    public boolean isClassTracking() {
        return classTracking.isEnabled();
    }

    
    public void setObjectTracking(boolean objectTracking) {
        this.objectTracking.setEnabled(objectTracking);
    }

    
    public void setClassTracking(boolean classTracking) {
        this.classTracking.setEnabled(classTracking);
    }

    /**
     * A unique ID for this entity.
     * @return configuration id
     */
    public long getIdentifier() {
        return identifier;
    }

    public ConfigurationInfo.Type getType() {
        return type;
    }

    public CustomCacheConfiguration getCustomCacheConfiguration() {
      return customCacheConfiguration;
    }

    /**
     * Optional label of this entity.
     * @return label
     */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
