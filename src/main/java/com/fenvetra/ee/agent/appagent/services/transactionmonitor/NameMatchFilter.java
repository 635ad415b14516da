package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** Lets through the classes whose Java name the string match accepts. */
class NameMatchFilter implements ClassFilter {
    final PojoMatchRegistrar owner;
    private final StringMatch nameMatch;

    public NameMatchFilter(PojoMatchRegistrar filterOwner, StringMatch nameMatch) {
        this.owner = filterOwner;
        this.nameMatch = nameMatch;
    }

    public boolean matches(ClassInstrumentationEvent classInstrumentationEvent) {
        return nameMatch.matchString(classInstrumentationEvent.getName());
    }
}
