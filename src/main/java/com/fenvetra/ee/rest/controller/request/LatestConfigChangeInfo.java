/*
 * Pairs a timestamp with a config payload of any type T. Unlike the other two classes, it has no
 * no-arg constructor and no DtoClass or SerializedField annotations.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class LatestConfigChangeInfo<T> implements SingularitySerializable
{

    @NotSerialized
    private static final long serialVersionUID = 1L;

    private long timestamp;

    /**
     * Stored and returned as given, with no copy and no null check.
     */
    private T configObjects;

    public LatestConfigChangeInfo(long timestamp, T configObjects)
    {
        this.timestamp = timestamp;
        this.configObjects = configObjects;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public T getConfigObjects()
    {
        return configObjects;
    }

    public void setConfigObjects(T configObjects)
    {
        this.configObjects = configObjects;
    }

}
