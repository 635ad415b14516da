package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.spi.Scheduler;

/** A named agent service that is switched on and off at run time. */
public abstract class AbstractToggleService {

    protected final CommonServices commonServices;
    protected final Scheduler scheduler;
    protected final String name;
    protected final String displayName;
    protected volatile boolean enabled;

    protected AbstractToggleService(CommonServices commonServices, Scheduler scheduler, String name, String displayName) {
        this.commonServices = commonServices;
        this.scheduler = scheduler;
        this.name = name;
        this.displayName = displayName;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
