/*
 * Wraps a MethodInvocationDataGathererConfig as a BciConfigurable so it can be attached to an
 * interceptor binding. findConfig looks up the interceptor registered for a matched class id in
 * the transaction monitor's registry. It then returns the config of the first binding whose
 * configurable is one of these holders, or null when none is found.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public class WebServiceConfigHolder implements BciConfigurable {

    /**
     * Set only by the constructor and read through getConfig.
     */
    private MethodInvocationDataGathererConfig config;

    public WebServiceConfigHolder(MethodInvocationDataGathererConfig config) {
        this.config = config;
    }

    public MethodInvocationDataGathererConfig getConfig() {
        return config;
    }

    /**
     * a_matchedClass must identify an interceptor present in the registry, because its bindings
     * are read directly. When AgentFlags.configLookupFlag is set, only the first binding is
     * examined.
     */
    public static MethodInvocationDataGathererConfig findConfig(int a_matchedClass) {
        boolean flag = AgentFlags.configLookupFlag;
        InterceptorBinding[] bindings = TransactionMonitorService4.getInstance().getInstrumentationContext()
                .getInterceptorRegistry().getInterceptor(a_matchedClass).getBindings();
        for (InterceptorBinding binding : bindings) {
            BciConfigurable config = binding.getConfigurable();
            // Bindings whose configurable is some other BciConfigurable type are skipped.
            if (config instanceof WebServiceConfigHolder) {
                return ((WebServiceConfigHolder) config).getConfig();
            }
            if (flag) {
                break;
            }
        }
        if (AgentFlags.flagsEnabled) {
            AgentFlags.configLookupFlag = !flag;
        }
        return null;
    }
}
