/*
 * Wraps one memory configuration and an array of instance tracker configurations with a timestamp,
 * as a serialized type whose three fields are numbered 2 to 4. An instance is built complete
 * through the three-argument constructor, or empty through the no-argument constructor and then
 * filled by the setters.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.SerializedField;
import com.fenvetra.ee.controller.api.dto.SerializedType;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.memory.InstanceTrackerConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.MemoryConfiguration;

/**
 * This class carries a
 * {@link com.fenvetra.ee.controller.api.dto.memory.MemoryConfiguration}
 * and
 * {@link com.fenvetra.ee.controller.api.dto.memory.InstanceTrackerConfiguration}
 * entries together with a timestamp.
 * 
 */
@SerializedType
public class MemoryConfigurationInfo implements SingularitySerializable {
    @NotSerialized
    private static final long serialVersionUID = 1L;

    @SerializedField(2)
    private long timestamp;
    @SerializedField(3)
    private MemoryConfiguration memoryConfiguration;
    @SerializedField(4)
    private InstanceTrackerConfiguration[] instanceTrackerConfigs;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the stored array itself, so changes a caller makes through it show up in this
     * object.
     */
    public InstanceTrackerConfiguration[] getInstanceTrackerConfigs() {
        return instanceTrackerConfigs;
    }

    public void setInstanceTrackerConfigs(InstanceTrackerConfiguration[] instanceTrackerConfigs) {
        this.instanceTrackerConfigs = instanceTrackerConfigs;
    }

    public MemoryConfiguration getMemoryConfiguration() {
        return memoryConfiguration;
    }

    public void setMemoryConfiguration(MemoryConfiguration memoryConfiguration) {
        this.memoryConfiguration = memoryConfiguration;
    }

    /**
     * Stores its arguments as given, without copying the array or checking for null.
     */
    public MemoryConfigurationInfo(long timestamp, MemoryConfiguration memoryConfiguration, InstanceTrackerConfiguration[] instanceTrackerConfigs) {
        this.timestamp = timestamp;
        this.memoryConfiguration = memoryConfiguration;
        this.instanceTrackerConfigs = instanceTrackerConfigs;
    }

    /**
     * Leaves timestamp at 0 and both configuration references null until the setters run.
     */
    public MemoryConfigurationInfo() {
    }
}
