/*
 * Carries a timestamp and a collection of InfoPointGathererConfig objects as a serializable DTO,
 * with the timestamp as field 2 and the collection as field 3.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.CollectionElement;
import com.fenvetra.ee.controller.api.dto.DtoClass;
import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.SerializedField;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Collection;

@DtoClass
public class InfoPointGathererConfigs implements SingularitySerializable
{


    @NotSerialized
    private static final long serialVersionUID = 1L;

    @SerializedField(2)
    private long timestamp;

    /**
     * The collection stays null under the no-arg constructor. The constructor and setter store the
     * given reference without copying it, and the getter returns that same reference, so a
     * caller's later changes to it show through.
     */
    @SerializedField(3)
    @CollectionElement(typeName = "InfoPointGathererConfig")
    private Collection<InfoPointGathererConfig> infoPointGathererConfigs = null;

    /**
     * Leaves the timestamp at 0 and the collection null until the setters fill them.
     */
    public InfoPointGathererConfigs()
    {
        // empty constructor
    }

    public InfoPointGathererConfigs(long timeStamp, Collection<InfoPointGathererConfig> configs)
    {
        this.timestamp = timeStamp;
        this.infoPointGathererConfigs = configs;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public Collection<InfoPointGathererConfig> getInfoPointGathererConfigs()
    {
        return infoPointGathererConfigs;
    }

    public void setInfoPointGathererConfigs(Collection<InfoPointGathererConfig> infoPointGathererConfigs)
    {
        this.infoPointGathererConfigs = infoPointGathererConfigs;
    }
}
