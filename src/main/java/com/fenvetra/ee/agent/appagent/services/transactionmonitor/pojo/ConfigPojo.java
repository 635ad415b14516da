/*
 * Holds the current information point gatherer configs and asks the instrumentation context to
 * apply changes after every update. Each update replaces the whole list, so the last call wins.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The information points the controller defines: their gatherer configs, kept for the instrumentation they get.
 */
public class ConfigPojo {

    /**
     * CopyOnWriteArrayList, so a reader iterating the list sees a fixed snapshot while an update
     * runs.
     */
    private final List<InfoPointGathererConfig> infoPointGathererConfigs = new CopyOnWriteArrayList<InfoPointGathererConfig>();
    private final InstrumentationContext instrumentationContext;

    public ConfigPojo(InstrumentationContext instrumentationContext) {
        this.instrumentationContext = instrumentationContext;
    }

    public void updateInfoPointGathererConfigs(Collection<InfoPointGathererConfig> configs) {
        infoPointGathererConfigs.clear();
        // A null collection leaves the list empty, which removes every information point.
        if (configs != null) {
            infoPointGathererConfigs.addAll(new ArrayList<InfoPointGathererConfig>(configs));
        }
        // Runs on every update, including empty or unchanged input.
        instrumentationContext.applyChanges();
    }
}
