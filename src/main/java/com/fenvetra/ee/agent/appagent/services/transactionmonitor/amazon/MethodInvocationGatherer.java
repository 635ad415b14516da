/*
 * Immutable wrapper that carries a method invocation data gatherer configuration as a
 * BCI-configurable object, so it can be passed where the instrumentation engine expects one. It
 * only returns the configuration it was built with.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/** The data gatherer configuration of a binding: which value of the invocation is read. */
public class MethodInvocationGatherer implements BciConfigurable {

    private final MethodInvocationDataGathererConfig gathererConfig;

    public MethodInvocationGatherer(MethodInvocationDataGathererConfig gathererConfig) {
        this.gathererConfig = gathererConfig;
    }

    public MethodInvocationDataGathererConfig getGathererConfig() {
        return gathererConfig;
    }
}
